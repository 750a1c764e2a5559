/*
 * Refuses unaudit of a process report that is itself a charge-off bill or has any charged-off
 * summary entry, unless the operation option isSysCall reads as true.
 */
package kd.bd.mpdm.opplugin.manuftech.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

import org.apache.commons.lang3.BooleanUtils;

/**
 * @Description 工序汇报单反审核校验
 */
public class ProcessReportUnAuditValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : this.dataEntities){
            DynamicObject dataEntityBill = dataEntity.getDataEntity();
            boolean caBill=dataEntityBill.getBoolean("ischargeoff");
            boolean alreadyCa=Boolean.FALSE;
            DynamicObjectCollection objCols = dataEntityBill.getDynamicObjectCollection("sumentry");
            for (DynamicObject sumentry : objCols) {
                // Combines the entries with OR, so one charged-off entry is enough; an empty entry
                // collection leaves it false.
                alreadyCa = alreadyCa || sumentry.getBoolean("ischargeoffed");
            }
            String isSysCall = getOption().getVariableValue("isSysCall","");
            // BooleanUtils.toBoolean treats strings such as "true", "yes" or "on" as true and the
            // default empty string as false, so only a system call skips this check.
            boolean result=!BooleanUtils.toBoolean(isSysCall)&&(caBill||alreadyCa);
            if (result){
                this.addMessage(dataEntity, ResManager.loadKDString("冲销单据和已被冲销单据不支持反审核。", "ProcessReportUnAuditValidator_0", "bd-mpdm-opplugin", new Object[0]));
            }
        }
    }
}
