/*
 * Recomputes the used and work-in-progress quantities on every row of the component lists tied to
 * the given order entries, then saves the lists in one batch.
 */
package kd.bd.mpdm.common.mftorder.utils;

import java.util.List;

import kd.bd.mpdm.common.stockchange.utils.EntityNameUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 组件清单数量计算
 */
public class StockCulUtils {

    /**
     * 按工单分录重算其组件清单各分录的累计使用数量（useqty）和在制数量（wipqty）并保存
     */
    public static void batchCulUseQtyByOrderEntryId(List<Long> orderEntryIds, String orderEntity) {
        // Null or empty input returns at once, so no query with an empty in-list is run.
        if (orderEntryIds == null || orderEntryIds.isEmpty()) {
            return;
        }
        // Column 0 to column 1 maps the order entity to its component list entity, e.g.
        // om_mftorder gives om_mftstock.
        DynamicObject[] stocks = BusinessDataServiceHelper.load(EntityNameUtils.getEntityName(0, 1, orderEntity),
                "orderentryid,transactiontypeid,stockentry", new QFilter[]{new QFilter("orderentryid", "in", orderEntryIds)});
        for (DynamicObject stock : stocks) {
            Object orderEntryId = stock.getDynamicObject("orderentryid").getPkValue();
            for (DynamicObject row : stock.getDynamicObjectCollection("stockentry")) {
                row.set("useqty", MPDMMftGenStocksUtils.aculUseQty(row, orderEntryId, stock.getDynamicObject("transactiontypeid"), orderEntity));
                row.set("wipqty", MPDMMftGenStocksUtils.aculWIPQty(row));
            }
        }
        // Nothing is saved when no component list matched.
        if (stocks.length > 0) {
            SaveServiceHelper.save(stocks);
        }
    }
}
