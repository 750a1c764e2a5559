package kd.bos.stub.sfc;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Stand-in for the manufacturing application's operation-plan service (mmc/sfc
 * MftOrderTechnicsService): un-releases the operations of a plan on the store. A released
 * operation (status D) goes back to confirmed (C); a started, finished or closed one (E, F, G)
 * cannot go back; voided operations (oprinvalid) are left alone.
 */
public class MftOrderTechnicsService {

    private static final List<String> DONE = List.of("E", "F", "G");

    /** The reasons the plan cannot be un-released, one per started, finished or closed operation. */
    public List<String> autoDoUnReleaseVal(DynamicObject plan) {
        List<String> errors = new ArrayList<>();
        for (DynamicObject opr : plan.getDynamicObjectCollection("oprentryentity")) {
            if (!opr.getBoolean("oprinvalid") && DONE.contains(opr.getString("oprstatus"))) {
                errors.add(String.format("工序计划%1$s的工序%2$s不能反下达，工序计划的工序状态不能存在下达、开工、完工、关闭状态。",
                        plan.getString("billno"), opr.getString("oprno")));
            }
        }
        return errors;
    }

    /** Un-releases the plan's released operations and saves the plan, unless a check fails. */
    public List<String> autoDoUnReleaseOp(DynamicObject plan) {
        List<String> errors = autoDoUnReleaseVal(plan);
        if (errors.isEmpty()) {
            for (DynamicObject opr : plan.getDynamicObjectCollection("oprentryentity")) {
                if (!opr.getBoolean("oprinvalid") && "D".equals(opr.getString("oprstatus"))) {
                    opr.set("oprstatus", "C");
                }
            }
            SaveServiceHelper.update(plan);
        }
        return errors;
    }
}
