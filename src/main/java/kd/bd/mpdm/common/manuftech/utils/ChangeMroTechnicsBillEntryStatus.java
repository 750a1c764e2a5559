/*
 * Carries a maintenance order status change down to the operation rows of its maintenance process
 * plans, which are loaded by order entry id and saved back.
 */
package kd.bd.mpdm.common.manuftech.utils;

import java.util.Date;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 检修工单状态变化时同步检修工序计划（sfc_mromanuftech）的工序状态
 */
public class ChangeMroTechnicsBillEntryStatus {

    /**
     * 工单分录（mftentryseq）的检修工序计划：未作废的工序（oprentryentity）状态改为 oprStatus，记修改时间与修改人；
     * 没有检修工序计划时不做处理
     */
    public static void changeGroEntryEntityStatusByOrderEntryId(Set<Long> orderEntryIds, String oprStatus, Date now, long userId) {
        DynamicObject[] plans = BusinessDataServiceHelper.load("sfc_mromanuftech", "id,oprentryentity",
                new QFilter[]{new QFilter("mftentryseq", "in", orderEntryIds)});
        for (DynamicObject plan : plans) {
            for (DynamicObject opr : plan.getDynamicObjectCollection("oprentryentity")) {
                // Invalidated operations keep their status, modify time and modifier unchanged.
                if (!opr.getBoolean("oprinvalid")) {
                    opr.set("oprstatus", oprStatus);
                    opr.set("oprmodifytime", now);
                    opr.set("oprmodifier", userId);
                }
            }
        }
        // When no plan matched, nothing is written.
        if (plans.length > 0) {
            SaveServiceHelper.update(plans);
        }
    }
}
