/*
 * Handles component lists (stock) for production orders on save, by one of two paths.
 * OrderOpUtils.isGenStockByEvent picks the path from the manustock option and the number of
 * orders. When it returns false, beforeExecuteOperationTransaction fills the three shared
 * collections through beforeExeData, and endOperationTransaction passes them to updateStock and
 * then handleStock. When it returns true, both of those hooks return early and
 * afterExecuteOperationTransaction sends the order numbers to sendEventGenStock instead. For
 * pom_mftorder, orders whose entries come from a source bill that already has a merge order are
 * first removed from the valid set.
 */
package kd.bd.mpdm.opplugin.manufacturemodel;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bd.mpdm.business.mftorder.OrderMergeHelper;
import kd.bd.mpdm.common.mftorder.utils.OrderOpUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * @Description 生产订单保存操作后事件
 */
public class OrderSaveAfterExeOp extends AbstractOperationServicePlugIn {

    private static final Log logger = LogFactory.getLog(OrderSaveAfterExeOp.class);

    // 存储保存组件清单
    private List<DynamicObject> savedataEntities = new ArrayList<>();
    // 存储更新组件清单
    private List<DynamicObject> updatedataEntities = new ArrayList<>();
    // 存储删除组建清单ID
    private Set<Long> deleteStockIds = new HashSet<>();

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        // Only the pom_mftorder entity goes through the merge-order filter; other entity types go
        // straight to the stock handling below.
        if (StringUtils.equals("pom_mftorder", this.billEntityType.getName())) {
            Set<String> mergeOrderNos = new HashSet<>(16);

            List<ExtendedDataEntity> validExtDataEntities = e.getValidExtDataEntities();
            for (ExtendedDataEntity validExtDataEntity : validExtDataEntities) {
                DynamicObject manubill = validExtDataEntity.getDataEntity();

                DynamicObjectCollection orderEntrys = manubill.getDynamicObjectCollection("treeentryentity");
                for (DynamicObject orderEntry : orderEntrys) {
                    // Entries with no source bill number take no part in the merge check. The set
                    // keeps each number once, however many entries share it.
                    if (orderEntry.get("sourcebillnumber") != null) {
                        mergeOrderNos.add(orderEntry.getString("sourcebillnumber"));
                    }
                }
            }

            Set<String> existsMergeOrderNos = OrderMergeHelper.queryMergeOrder(mergeOrderNos);

            // 来源单据已存在合并订单的单据不参与本次处理
            List<ExtendedDataEntity> removeData = new ArrayList<>(10);
            for (ExtendedDataEntity validExtDataEntity : validExtDataEntities) {
                DynamicObject manubill = validExtDataEntity.getDataEntity();
                DynamicObjectCollection orderEntrys = manubill.getDynamicObjectCollection("treeentryentity");
                for (DynamicObject orderEntry : orderEntrys) {

                    if (orderEntry.get("sourcebillnumber") != null
                            && existsMergeOrderNos.contains(orderEntry.getString("sourcebillnumber"))) {
                        removeData.add(validExtDataEntity);
                        // One matching entry is enough to drop the order. Breaking here keeps the
                        // same order from being added to removeData twice.
                        break;
                    }
                }
            }
            if (removeData.size() > 0) {
                e.getValidExtDataEntities().removeAll(removeData);
            }

            validExtDataEntities = e.getValidExtDataEntities();
            // If every valid order was removed, they are put back and the method returns without
            // calling beforeExeData. For example, if orders A and B both point at source bills
            // that have merge orders, both are restored and the shared collections are not filled
            // on this call.
            if (validExtDataEntities == null || validExtDataEntities.size() < 1) {
                e.getValidExtDataEntities().addAll(removeData);
                return;
            }
        }

        String stockname = getOption().getVariableValue("manustock");
        OperationResult op = this.getOperationResult();

        //根据配置和单据数量判断是否通过事件生成组件清单
        int length = e.getDataEntities().length;
        // When the event path is chosen, the collections are left untouched here and
        // afterExecuteOperationTransaction does the work.
        if (OrderOpUtils.isGenStockByEvent(stockname, length)){
            return;
        }
        Long startdate = System.currentTimeMillis();
        logger.info("生成组件清单：开始");
        OrderOpUtils.beforeExeData(e, this.savedataEntities, this.updatedataEntities, this.deleteStockIds, logger, stockname, op);
        logger.info("生成组件清单：结束，耗时：" + (System.currentTimeMillis() - startdate));
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        String stockname = getOption().getVariableValue("manustock");

        //根据配置和单据数量判断是否通过事件生成组件清单
        int length = e.getDataEntities().length;
        if (OrderOpUtils.isGenStockByEvent(stockname, length)){
            return;
        }

        // Reads the collections that beforeExecuteOperationTransaction filled, so that hook must
        // run first in the same operation. The matching skip test keeps both hooks on the same
        // path.
        OrderOpUtils.updateStock(e, this.savedataEntities, this.updatedataEntities);
        Long startdate = System.currentTimeMillis();
        logger.info("保存更新组件清单：开始");
        OrderOpUtils.handleStock(stockname, this.savedataEntities, this.updatedataEntities, this.deleteStockIds, logger);
        logger.info("保存更新组件清单：结束，耗时：" + (System.currentTimeMillis() - startdate));
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);

        //根据配置和单据数量判断是否通过事件生成组件清单
        String stockname = getOption().getVariableValue("manustock");
        int length = e.getDataEntities().length;
        // Runs only on the event path, which is the opposite of the two hooks above.
        if (!OrderOpUtils.isGenStockByEvent(stockname, length)){
            return;
        }

        Set<String> billNos = new HashSet<>(16);
        DynamicObject[] bills = e.getDataEntities();
        // Bill numbers go into a set, so a repeated number is sent once. With no bills, an empty
        // set is still sent.
        if (bills != null && bills.length > 0){
            for (DynamicObject bill : bills) {
                billNos.add(bill.getString("billno"));
            }
        }
        // 发送事件生成组件清单
        OrderOpUtils.sendEventGenStock(billNos);
    }
}
