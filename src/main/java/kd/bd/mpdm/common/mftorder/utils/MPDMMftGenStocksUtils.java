package kd.bd.mpdm.common.mftorder.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 组件清单数量计算
 */
public class MPDMMftGenStocksUtils {

    /**
     * 累计使用数量：工单分录已入库数量（合格、不合格、报废入库）折算的用量，变动用量按 需求数量 / 分录基本数量，
     * 固定用量（B）有入库即为需求数量；不超过 实发 + 投料 - 退料，不小于 0。
     */
    public static BigDecimal aculUseQty(DynamicObject stockEntry, Object orderEntryId, DynamicObject transactionType,
                                        String orderEntity) {
        DynamicObject entry = QueryServiceHelper.queryOne(orderEntity, "treeentryentity.baseqty baseqty,"
                        + "treeentryentity.quainwaqty quainwaqty,treeentryentity.unquainwaqty unquainwaqty,"
                        + "treeentryentity.scrinwaqty scrinwaqty",
                new QFilter[]{new QFilter("treeentryentity.id", "=", orderEntryId)});
        BigDecimal useQty = BigDecimal.ZERO;
        if (entry != null) {
            BigDecimal inQty = qty(entry, "quainwaqty").add(qty(entry, "unquainwaqty")).add(qty(entry, "scrinwaqty"));
            BigDecimal demandQty = qty(stockEntry, "demandqty");
            if ("B".equals(stockEntry.getString("qtytype"))) {
                useQty = inQty.signum() > 0 ? demandQty : BigDecimal.ZERO;
            } else if (qty(entry, "baseqty").signum() != 0) {
                useQty = inQty.multiply(demandQty).divide(qty(entry, "baseqty"), 10, RoundingMode.HALF_UP).stripTrailingZeros();
            }
        }
        BigDecimal issued = qty(stockEntry, "actissueqty").add(qty(stockEntry, "feedingqty")).subtract(qty(stockEntry, "rejectedqty"));
        return useQty.min(issued).max(BigDecimal.ZERO);
    }

    /**
     * 在制数量 = 实发 + 投料 - 退料 - 使用数量，不小于 0
     */
    public static BigDecimal aculWIPQty(DynamicObject stockEntry) {
        return qty(stockEntry, "actissueqty").add(qty(stockEntry, "feedingqty")).subtract(qty(stockEntry, "rejectedqty"))
                .subtract(qty(stockEntry, "useqty")).max(BigDecimal.ZERO);
    }

    private static BigDecimal qty(DynamicObject obj, String key) {
        Object value = obj.get(key);
        return value instanceof BigDecimal ? (BigDecimal) value : value == null ? BigDecimal.ZERO : new BigDecimal(value.toString());
    }
}
