/*
 * Stops an unaudit or delete of order bills when any of their tree entries has a split record.
 * validate first gathers the entry keys of every bill in the batch and asks
 * OrderSplitValidateService, in one call, which of them appear in the split log of the split model
 * chosen by the entity key. It then walks the bills again and attaches at most one error to each
 * bill that owns such an entry. On unaudit only split records in status "C" are searched; on
 * delete the status list is passed as null.
 */
package kd.bd.mpdm.opplugin.manufacturemodel.validator;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bd.mpdm.business.mftorder.splitmodel.SplitModel;
import kd.bd.mpdm.business.mftorder.validate.OrderSplitValidateService;
import kd.bd.mpdm.business.ordersplit.OrderSplitFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * Description 当单据操作前执行验证逻辑，如果验证失败，则终止操作。
 * kd.bd.mpdm.opplugin.manufacturemodel.validator
 * OrderUnAuditOnSplitVal
 * 反审核时如果存在拆分记录就添加错误
 */
public class OrderUnAuditOnSplitVal extends AbstractValidator {
    @Override
    public void validate() {
        // 获取操作
        String operateKey = getOperateKey();
        String operateKeyName = getOperationName();
        // 取单据分录id
        List<Object> orderEntryIds = new ArrayList<>(10);
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            if (null == dataEntity) {
                continue;
            }
            DynamicObject orderBill = dataEntity.getDataEntity();
            if (null == orderBill) {
                continue;
            }
            DynamicObjectCollection orderEntrys = orderBill.getDynamicObjectCollection("treeentryentity");
            for (DynamicObject orderEntry : orderEntrys) {
                if (null == orderEntry) {
                    continue;
                }
                orderEntryIds.add(orderEntry.getPkValue());
            }
        }
        String auditInfo = ResManager.loadKDString("审核状态时", "OrderUnAuditOnSplitVal_1", "bd-mpdm-opplugin");
        List<String> orderStatusList = new ArrayList<>(10);
        // "C" is the single status passed to the query; auditInfo is the matching phrase inserted
        // into the error text.
        orderStatusList.add("C");
        // 删除时不限制拆分单据的状态
        if ("delete".equals(operateKey)) {
            // With auditInfo blank, the second placeholder of the message is empty, so the text
            // reads as the order name followed directly by the split notice.
            orderStatusList = null;
            auditInfo = "";
        }
        // 查询存在拆分记录的原单据分录
        SplitModel splitModel = OrderSplitFactory.getSplitModel(this.getEntityKey());
        // The log table name comes from the split model, so the same validator serves every entity
        // key the factory can resolve.
        Set<Long> splitBillEntrysInSplitLogs = OrderSplitValidateService.querySplitBillInSplitLogs(orderEntryIds,
                orderStatusList, splitModel.getSplitLogName());
        // 每张单据只要有一行分录存在拆分记录就报错一次
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            if (null == dataEntity) {
                continue;
            }
            DynamicObject orderBill = dataEntity.getDataEntity();
            if (null == orderBill) {
                continue;
            }

            DynamicObjectCollection orderEntrys = orderBill.getDynamicObjectCollection("treeentryentity");
            for (DynamicObject orderEntry : orderEntrys) {
                if (null == orderEntry) {
                    continue;
                }
                // The query returns Long ids, so the entry id is read as a long for the membership
                // test.
                if (!splitBillEntrysInSplitLogs.contains(orderEntry.getLong("id"))) {
                    continue;
                }
                // Placeholders are filled with the split model's order name, the status phrase and
                // the display name of the running operation.
                String info = String.format(ResManager.loadKDString("%1$s%2$s存在拆分，不允许%3$s。",
                        "OrderUnAuditOnSplitVal_2", "bd-mpdm-opplugin"), splitModel.getMforderName(), auditInfo,
                        operateKeyName);
                addErrorMessage(dataEntity, info);
                break;
            }
        }
    }

}
