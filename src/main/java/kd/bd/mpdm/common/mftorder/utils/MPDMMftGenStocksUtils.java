package kd.bd.mpdm.common.mftorder.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.param.AppParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * Shared helpers of orders and their component lists.
 */
public class MPDMMftGenStocksUtils {

    /** The application ids: production, outsourcing ("om_" entities), process ("prop_" entities). */
    private static final String POM_APPID = "pom";
    private static final String OM_APPID = "1/OY+A2+47UY";
    private static final String PROP_APPID = "4+6BUQ6OXI8F";

    /**
     * The parameters of the application the entity belongs to, for the organization; never null.
     */
    public static Map<String, Object> getPmAppParameterMap(Long orgId, String entityNumber) {
        String appId = entityNumber.startsWith("om_") ? OM_APPID
                : entityNumber.startsWith("prop_") ? PROP_APPID : POM_APPID;
        return SystemParamServiceHelper.loadAppParameterFromCache(new AppParam(appId, orgId, 0L));
    }

    /**
     * The used quantity of a component-list row: the order line's inbound quantity (qualified,
     * unqualified and scrap) in proportion to the line's base quantity, times the demand quantity;
     * for a fixed quantity ("B") the whole demand once anything came in. At most issued + fed -
     * returned, never below 0.
     */
    public static BigDecimal aculUseQty(DynamicObject stockEntry, Object orderEntryId, DynamicObject transactionType,
                                        String orderEntity) {
        DynamicObject entry = QueryServiceHelper.queryOne(orderEntity, ENTRY_QTY_FIELDS,
                new QFilter[]{new QFilter("treeentryentity.id", "=", orderEntryId)});
        BigDecimal useQty = BigDecimal.ZERO;
        if (entry != null) {
            BigDecimal inQty = inQty(entry);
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
     * The work-in-process quantity: issued + fed - returned - used, never below 0.
     */
    public static BigDecimal aculWIPQty(DynamicObject stockEntry) {
        return qty(stockEntry, "actissueqty").add(qty(stockEntry, "feedingqty")).subtract(qty(stockEntry, "rejectedqty"))
                .subtract(qty(stockEntry, "useqty")).max(BigDecimal.ZERO);
    }

    /** The order entry's base quantity and its inbound quantities (qualified, unqualified, scrap), as query fields. */
    static final String ENTRY_QTY_FIELDS = "treeentryentity.baseqty baseqty,treeentryentity.quainwaqty quainwaqty,"
            + "treeentryentity.unquainwaqty unquainwaqty,treeentryentity.scrinwaqty scrinwaqty";

    /** The inbound quantity of an order entry row queried with ENTRY_QTY_FIELDS. */
    static BigDecimal inQty(DynamicObject entry) {
        return qty(entry, "quainwaqty").add(qty(entry, "unquainwaqty")).add(qty(entry, "scrinwaqty"));
    }

    /** The number in the field, zero when it is empty. */
    static BigDecimal qty(DynamicObject obj, String key) {
        BigDecimal value = obj.getBigDecimal(key);
        return value == null ? BigDecimal.ZERO : value;
    }

    /**
     * The rate from one unit to another of a material: 1 for the same unit, the unit conversion's
     * numerator / denominator otherwise; 0 when a value is missing or there is no conversion.
     */
    public static BigDecimal getUnitRateConvert(Long materialId, Long fromUnitId, Long toUnitId) {
        if (materialId == null || fromUnitId == null || toUnitId == null) {
            return BigDecimal.ZERO;
        }
        if (fromUnitId.equals(toUnitId)) {
            return BigDecimal.ONE;
        }
        DynamicObject conv = BaseDataServiceHelper.getMUConv(materialId, fromUnitId, toUnitId);
        if (conv == null || qty(conv, "denominator").signum() == 0) {
            return BigDecimal.ZERO;
        }
        return qty(conv, "numerator").divide(qty(conv, "denominator"), 10, RoundingMode.HALF_UP).stripTrailingZeros();
    }
}
