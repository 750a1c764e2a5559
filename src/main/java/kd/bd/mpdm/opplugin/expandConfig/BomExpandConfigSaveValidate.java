/*
 * Validates BOM expand config entries on save and submit. For each data entity it takes the
 * "entryentity" rows and runs three checks from BomExpandConfigValBusiness: duplicate type,
 * duplicate priority and config type. Each check that returns a non-empty message adds it as an
 * error on that entity, so one entity can collect up to three errors.
 */
package kd.bd.mpdm.opplugin.expandConfig;

import kd.bd.mpdm.business.bomExpandConfig.BomExpandConfigValBusiness;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * BOM展开配置保存、提交时校验分录信息
 *
 * @Description: BOM展开配置 校验器
 */
public class BomExpandConfigSaveValidate extends AbstractValidator {

    public void validate() {
        String operate = this.getOperateKey();
        // Other operation keys pass without any check.
        if ("submit".equals(operate) || "save".equals(operate)) {
            ExtendedDataEntity[] objs = this.getDataEntities();
            for (ExtendedDataEntity obj : objs) {
                DynamicObject dObject = obj.getDataEntity();
                if (dObject == null) {
                    // This returns rather than skipping, so entities after one with no data are
                    // not checked.
                    return;
                }
                DynamicObjectCollection entryCol = dObject.getDynamicObjectCollection("entryentity");
                entryVal(entryCol, obj);
            }
        }
    }

    /**
     * @Description 分录校验
     * @param  entryCol
     * @param obj
     */
    private void entryVal(DynamicObjectCollection entryCol, ExtendedDataEntity obj) {
        BomExpandConfigValBusiness bomExpandConfigValBusiness = new BomExpandConfigValBusiness();
        // 类型重复校验
        String repeatMsg = bomExpandConfigValBusiness.bomTypeRepeatVal(entryCol);
        // A null or empty message means the check passed.
        if (repeatMsg != null && !"".equals(repeatMsg)) {
            this.addErrorMessage(obj, repeatMsg);
        }
        // 优先级重复校验
        String errorMsg = bomExpandConfigValBusiness.bomTypePriorityRepeatVal(entryCol);
        if (errorMsg != null && !"".equals(errorMsg)) {
            this.addErrorMessage(obj, errorMsg);
        }
        // 配置类型校验
        String configTypeErrMsg = bomExpandConfigValBusiness.cpnfigTypeVal(entryCol);
        if (configTypeErrMsg != null && !"".equals(configTypeErrMsg)) {
            this.addErrorMessage(obj, configTypeErrMsg);
        }
    }
}
