/*
 * Deletes the downstream documents that point at rows of the orders being deleted, and lets only
 * orders with no failed downstream deletion go on with their own delete. beginOperationTransaction
 * keys the orders by primary key and hands them to delStock. delStock collects every row id,
 * queries the downstream entity (named by the "manustock" option variable) for documents whose
 * orderentryid matches, runs a nested "delete" on them, and maps each failed downstream id back to
 * its order row through the error infos. Each failed row gets its own row-level error, and the
 * surviving orders replace the operation's data entities.
 */
package kd.bd.mpdm.opplugin.manufacturemodel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidationErrorInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * @description: 生产订单删除结束操作插件
 **/
public class OrderDeleteEndOptOp extends AbstractOperationServicePlugIn {

    /**
     * 开始事务时的处理
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // <billId, mtfOrder>
        Map<Object, DynamicObject> orders = this.loadMtfOrders(e.getDataEntities());
        // 成功数据
        List<DynamicObject> successObjs = new ArrayList<>();
        // 此方法中，为删除下游投放单失败的单据行设置错误信息，其余单据放入成功数据
        this.delStock(orders, successObjs);
        // Orders with a failed row are left out of the array, so the rest of the delete skips
        // them; the order now follows HashMap iteration, not the input order.
        e.setDataEntities(successObjs.toArray(new DynamicObject[successObjs.size()]));
    }

    /**
     *  删除下游投放单并设置错误信息
     *  此方法结束后，successObjs中为没有删除失败行的单据，删除失败的行记录到操作结果的错误信息中
     *
     * @param orders 传入所有的单据
     * @param successObjs 成功单据
     */
    private void delStock(Map<Object, DynamicObject> orders, List<DynamicObject> successObjs) {
        // <orderEntryId,billId>
        Map<Object, Object> orderEntryIdtoBillIds = new HashMap<>(orders.size());
        // <manustockId,orderEntryId>
        Map<Object, Object> delStockIdtoOrderEntryIds = new HashMap<>(orders.size());
        // <orderEntryId,errormes>
        Map<Object, String> failOrderEntryIds = new HashMap<>(orders.size());

        // 找出所有的工单单据行id
        for (DynamicObject order : orders.values()) {
            DynamicObjectCollection entryCol = order.getDynamicObjectCollection("treeentryentity");
            for (DynamicObject entry : entryCol) {
                Object orderEntryId = entry.getPkValue();
                // The keys of this map are what the later "in" filter uses, one entry per row
                // across all orders.
                orderEntryIdtoBillIds.put(orderEntryId, order.getPkValue());
            }
        }
        // 如果没有行记录，则全部删除成功
        if (orderEntryIdtoBillIds.isEmpty()) {
            // With no rows, no downstream document can reference these orders, so every order goes
            // through.
            successObjs.addAll(orders.values());
            return;
        }

        // 找出下游材料投放单id
        String stockname = this.getOption().getVariableValue("manustock");
        QFilter stockqfilter = new QFilter("orderentryid", "in", orderEntryIdtoBillIds.keySet().toArray());
        QFilter[] delQfilters = new QFilter[] {stockqfilter};
        // A single query covers the rows of all orders; only id and orderentryid are read
        // afterwards.
        DataSet ds = QueryServiceHelper.queryDataSet("OrderDeleteEndOptOp.delStock", stockname,
            "id,billstatus,orderentryid", delQfilters, "");
        try {
            while (ds.hasNext()) {
                Row row = ds.next();
                // Each downstream id maps to one row id; several downstream documents may point at
                // the same row.
                delStockIdtoOrderEntryIds.put(row.get("id"), row.get("orderentryid"));
            }
        } finally {
            if (ds != null) {
                ds.close();
            }
        }

        // 没有投放单的,则不需要操作组件清单等单据
        if (delStockIdtoOrderEntryIds.isEmpty()) {
            successObjs.addAll(orders.values());
            return;
        }

        // The nested delete gets a fresh option, not this operation's option, with ishasright,
        // ignorewarn and ignoreinteraction set to "true".
        OperateOption option = OperateOption.create();
        option.setVariableValue("ishasright", "true");
        option.setVariableValue("ignorewarn", "true");
        option.setVariableValue("ignoreinteraction", "true");
        // One call deletes all downstream ids; which of them succeeded is read back from
        // getSuccessPkIds.
        OperationResult delResult =
            OperationServiceHelper.executeOperate("delete", stockname, delStockIdtoOrderEntryIds.keySet().toArray(),
                option);
        Set<Object> delSuccessIds = new HashSet<>(delResult.getSuccessPkIds());
        // 如果删除全部删除失败
        if (delSuccessIds.isEmpty()) {
            // When nothing was deleted, every downstream id is missing from the success set, so
            // every mapped row receives a message.
            this.setFailMes(delResult, delStockIdtoOrderEntryIds, failOrderEntryIds);
        } else {
            for (Entry<Object, Object> stockIdtoOrderEntryId : delStockIdtoOrderEntryIds.entrySet()) {
                Object stockId = stockIdtoOrderEntryId.getKey();
                Object orderEntryId = stockIdtoOrderEntryId.getValue();
                // 记录下删除失败的投放单
                if (!delSuccessIds.contains(stockId)) {
                    // If two downstream documents on the same row both fail, the message written
                    // last is the one kept.
                    failOrderEntryIds.put(orderEntryId, this.getErrorBystockId(stockId, delResult));
                }
            }
        }

        // 如果存在删除失败的订单记录
        if (!failOrderEntryIds.isEmpty()) {
            // 找出这些失败行，并设置到错误信息中
            for (DynamicObject order : orders.values()) {
                boolean hasFailedEntry = false;
                DynamicObjectCollection entryCol = order.getDynamicObjectCollection("treeentryentity");
                // i runs from 1 so the message shows a 1-based row number; buildErrMessage turns
                // it back into a 0-based rowIndex. For example, a failure on the third row gives i
                // = 3, the text "第3行", and rowIndex 2.
                for (int i = 1; i <= entryCol.size(); i++) {
                    Object orderEntryId = entryCol.get(i - 1).getPkValue();
                    String errMsg = failOrderEntryIds.get(orderEntryId);
                    if (errMsg != null) {
                        hasFailedEntry = true;
                        this.getOperationResult().addErrorInfo(this.buildErrMessage(order, errMsg, i));
                    }
                }
                // 如果该订单存在失败行，则认为该订单失败
                if (!hasFailedEntry) {
                    // An order is kept only when none of its rows failed; otherwise it carries
                    // only the errors added above.
                    successObjs.add(order);
                }
            }
        } else {
            successObjs.addAll(orders.values());
        }
    }

    /**
     * 找出所有工单
     *
     * @param dataEntities 所有生产工单
     * @return 所有工单Map<id, DynamicObject>
     */
    private Map<Object, DynamicObject> loadMtfOrders(DynamicObject[] dataEntities) {
        // Null or empty input yields an empty map, and the operation then ends up with an empty
        // entity array.
        if (dataEntities == null || dataEntities.length == 0) {
            return new HashMap<>(0);
        }
        Map<Object, DynamicObject> orders = new HashMap<>(dataEntities.length);
        for (DynamicObject dataEntity : dataEntities) {
            // Orders are keyed by primary key, so a duplicate key keeps the entity that comes
            // last.
            orders.put(dataEntity.getPkValue(), dataEntity);
        }
        return orders;
    }

    /**
     * 设置删除材料投放单，删除失败的错误信息
     *
     * @param delResult 单据操作结果
     * @param delStockIdtoOrderEntryIds 需要操作的投放单和工单id对应关系
     * @param failOrderEntryIds 需要操作的工单行和错误信息数据
     */
    private void setFailMes(OperationResult delResult, Map<Object, Object> delStockIdtoOrderEntryIds,
        Map<Object, String> failOrderEntryIds) {
        Set<Object> delSuccessIds = new HashSet<>(delResult.getSuccessPkIds());
        for (Entry<Object, Object> stockIdtoOrderEntryId : delStockIdtoOrderEntryIds.entrySet()) {
            Object stockId = stockIdtoOrderEntryId.getKey();
            Object orderEntryId = stockIdtoOrderEntryId.getValue();
            // Every downstream id that is absent from the success set marks its order row as
            // failed, with that document's message.
            if (!delSuccessIds.contains(stockId)) {
                failOrderEntryIds.put(orderEntryId, this.getErrorBystockId(stockId, delResult));
            }
        }
    }

    /**
     * 找出该投放单的错误信息
     *
     * @param stockId 投放单id
     * @param delResult 单据操作结果
     * @return 单据错误信息
     */
    private String getErrorBystockId(Object stockId, OperationResult delResult) {
        for (IOperateInfo errInfo : delResult.getAllErrorOrValidateInfo()) {
            // Ids are compared as strings, so the match does not depend on the boxed numeric type
            // of either value. The first matching info wins.
            if (errInfo.getPkValue().toString().equals(stockId.toString())) {
                return errInfo.getMessage();
            }
        }
        // When no error info names this id, the message is empty and the row error ends with an
        // empty detail.
        return "";
    }

    /**
     * 创建一个操作失败结果
     *
     * @param order 生产工单
     * @param err 节点错误信息
     * @param i 序列号
     * @return 操作结果
     */
    private OperateErrorInfo buildErrMessage(DynamicObject order, String err, int i) {
        Object pkId = order.getPkValue();
        int dataIndex = 0;
        int rowIndex = i - 1;
        ErrorLevel errorLevel = ErrorLevel.Error;
        // The localized template is filled with the order's bill number, the 1-based row number
        // and the downstream error text.
        String msg =
            String.format(
                ResManager.loadKDString("工单（编号：%1$s）的第%2$s行分录，组件清单自动删除失败：%3$s",
                    "OrderDeleteEndOptOp_0", "bd-mpdm-opplugin", new Object[] {}),
                order.getString("billno"), i, err);
        // The error is tied to the order's primary key with dataIndex 0, the 0-based rowIndex and
        // error level Error, under the localized title "删除".
        return new ValidationErrorInfo("", pkId, dataIndex, rowIndex, "OrderDeleteEndOptOp_delStock_Fail",
            ResManager.loadKDString("删除", "OrderDeleteEndOptOp_1", "bd-mpdm-opplugin", new Object[] {}), msg, errorLevel);
    }

}
