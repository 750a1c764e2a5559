/*
 * When orders are invalidated, sets billstatus to "D" on two downstream entity types, whose names
 * EntityNameUtils derives from the current entity name, wherever they match the orders' row ids.
 * onPreparePropertys makes sure the row ids are loaded. beginOperationTransaction gathers those
 * ids and calls invalidBill once per downstream type, and each call loads, changes and saves the
 * matching documents inside the operation transaction.
 */
package kd.bd.mpdm.opplugin.manufacturemodel;

import java.util.HashSet;
import java.util.Set;

import kd.bd.mpdm.common.stockchange.utils.EntityNameUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * @description: 生产订单作废插件，可继承
 **/
public class OrderInvalidOp extends AbstractOperationServicePlugIn {

    /**
     * 提前加载字段
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Row ids are the only order data read below, so they must be loaded.
        e.getFieldKeys().add("treeentryentity.id");
    }

    /**
     * 开始事务操作时的处理
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        Set<Long> orderEntryIdSet = new HashSet<>(16);
        // 当前作废的单据名称
        String orderName = billEntityType.getName();
        // 材料投放单
        String stockName = EntityNameUtils.getEntityName(0, 1, orderName);
        // 生产准备单
        String manftechName = EntityNameUtils.getEntityName(0, 2, orderName);
        for (DynamicObject order : e.getDataEntities()) {
            DynamicObjectCollection entryCol = order.getDynamicObjectCollection("treeentryentity");
            for (DynamicObject entry : entryCol) {
                // The cast assumes row primary keys are Long values.
                orderEntryIdSet.add((Long)entry.getPkValue());
            }
        }

        // 作废投放单
        invalidBill(stockName, "orderentryid", orderEntryIdSet);
        // 作废生产准备单
        invalidBill(manftechName, "mftentryseq", orderEntryIdSet);
    }

    /**
     * 作废
     *
     * @param stockName 作废数据名称
     * @param fieldName 过滤数据字段名称
     * @param orderEntryIdSet 工单分录id
     */
    private void invalidBill(String stockName, String fieldName, Set<Long> orderEntryIdSet) {
        // 找出下游单据
        QFilter stockqfilter = new QFilter(fieldName, "in", orderEntryIdSet);
        QFilter[] delQfilters = new QFilter[] {stockqfilter};
        // Only id, billstatus and billno are loaded, matched on orderentryid for one type and
        // mftentryseq for the other.
        DynamicObject[] stocks = BusinessDataServiceHelper.load(stockName, "id,billstatus,billno", delQfilters);
        for (DynamicObject stock : stocks) {
            // The status is written straight onto the loaded objects; no invalidate operation is
            // run on the downstream documents.
            stock.set("billstatus", "D");
        }
        // Save runs even when no documents matched, in which case the array is empty.
        SaveServiceHelper.save(stocks);
    }
}
