/*
 * Checks product-type links on each order entry. An entry with producttype "C" must have pid 0, so
 * pid > 0 is an error. Every other entry must have a non-null, non-zero pid. When the option
 * variable isInvokeByXorderAudit is "true", the second rule is skipped while the first still
 * applies.
 */
package kd.bd.mpdm.opplugin.manufacturemodel.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 生产订单主产品校验
 */
public class OrderEntryMainProVal extends AbstractValidator {

    @Override
    public void validate() {
        // Read as a string with a default of "false", so only the exact text "true" skips the
        // second rule.
        String invokeByXorderAudit = this.getOption().getVariableValue("isInvokeByXorderAudit", "false");
        for (int i = 0; i <this.dataEntities.length; i++) {
            DynamicObject manufactureBill = this.dataEntities[i].getDataEntity();
            // 获取生产订单分录
            DynamicObjectCollection dyCol = manufactureBill.getDynamicObjectCollection("treeentryentity");
            for (DynamicObject dym : dyCol) {
                // 如果分录产品类型为C,则分录父ID必须是0，禁止父订单
                if (StringUtils.equals("C", dym.getString("producttype")) && dym.getLong("pid") > 0L) {
                    this.addErrorMessage(this.dataEntities[i],
                            String.format(ResManager.loadKDString("第%s行分录“产品类型”不允许为主产品。",
                            "OrderEntryMainProVal_0", "bd-mpdm-opplugin", new Object[0]), dym.getInt("seq")));
                }

                // Placed after the first check, so type "C" entries with a parent are still
                // reported during that audit.
                if (StringUtils.equals("true", invokeByXorderAudit)) {
                    continue;
                }

                // 产品类型不为C的分录必须关联主产品
                if (!StringUtils.equals("C", dym.getString("producttype"))
                        && (null == dym.get("pid") || dym.getLong("pid") == 0L)) {
                    this.addErrorMessage(this.dataEntities[i],
                            String.format(ResManager.loadKDString("第%s行分录“产品类型”不是主产品，需要关联主产品。",
                                    "OrderEntryMainProVal_1", "bd-mpdm-opplugin", new Object[0]), dym.getInt("seq")));
                }

            }
        }
    }

}
