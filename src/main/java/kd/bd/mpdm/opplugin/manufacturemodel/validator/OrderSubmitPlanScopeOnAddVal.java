/*
 * Checks that every entry of a manufacture or outsourcing order has a plan scope, but only for
 * four order entity keys and only when PlanScopeHelper reports plan scope as in use. For each bill
 * it collects the 1-based numbers of entries whose planscope is null. It adds one error message
 * per bill that lists those rows.
 */
package kd.bd.mpdm.opplugin.manufacturemodel.validator;

import java.util.ArrayList;
import java.util.List;

import kd.bd.mpdm.common.mftorder.utils.PlanScopeHelper;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 增加生产订单分录计划范围必录
 *
 */
public class OrderSubmitPlanScopeOnAddVal extends AbstractValidator {

    @Override
    public void validate() {

        // Any other entity key returns at once, so no bill of that entity gets an error.
        if(!"pom_mftorder".equals(this.entityKey)
                && !"om_mftorder".equals(this.entityKey)
                && !"pom_xmftorder".equals(this.entityKey)
                && !"om_xmftorder".equals(this.entityKey)){
            return;
        }
        boolean usePlanscope = PlanScopeHelper.isUsePlanscope();
        if (usePlanscope) {
            ExtendedDataEntity[] dataEntityArray = this.getDataEntities();
            for (ExtendedDataEntity dataEntity : dataEntityArray) {
                DynamicObject manubill = dataEntity.getDataEntity();
                List<Integer> entryrows = new ArrayList<>();
                DynamicObjectCollection dyCol = manubill.getDynamicObjectCollection("treeentryentity");
                for (int j = 0; j < dyCol.size(); j++) {
                    DynamicObject entry = dyCol.get(j);
                    Object planscope = entry.get("planscope");
                    if (planscope == null) {
                        // Rows are stored 1-based for the message. For example, null planscope at
                        // indexes 0 and 2 gives [1, 3].
                        entryrows.add(j + 1);
                    }
                }
                if (!entryrows.isEmpty()) {
                    // The list's toString puts the rows in brackets, e.g. "[1, 3]", inside the
                    // localized text.
                    this.addErrorMessage(dataEntity, String.format(
                            ResManager.loadKDString("第%s行分录计划范围必录。", "OrderSubmitPlanScopeOnAddVal_0", "bd-mpdm-opplugin"),
                            entryrows.toString()));
                }
            }
        }
    }
}
