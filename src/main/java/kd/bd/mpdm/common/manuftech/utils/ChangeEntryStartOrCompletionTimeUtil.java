/*
 * Records or clears the actual start and finish times on the chosen operation rows of process
 * plans, depending on the operation key.
 */
package kd.bd.mpdm.common.manuftech.utils;

import java.util.Date;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 工序执行时记录工序的实际开工时间（oprbegintime）、实际完工时间（oprfinishtime）
 */
public class ChangeEntryStartOrCompletionTimeUtil {

    /**
     * 选中的工序（oprentryentity 主键在 oprEntryIds 内）：开工记开工时间，完工记完工时间；退回已下达
     * （donothing_unrelease）清空开工时间，退回已开工（donothing_unstart）清空完工时间；其他操作不变。只改内存中的工序计划。
     */
    public static void changeEntryStartOrCompletionTime(Date now, String operateKey, Set<Long> oprEntryIds, DynamicObject[] plans) {
        // Start and its undo key both act on oprbegintime, and finish and its undo key act on
        // oprfinishtime. Any other key gives null, and the method returns without touching the
        // plans.
        String field = "donothing_start".equals(operateKey) || "donothing_unrelease".equals(operateKey) ? "oprbegintime"
                : "donothing_finish".equals(operateKey) || "donothing_unstart".equals(operateKey) ? "oprfinishtime" : null;
        if (field == null) {
            return;
        }
        // The donothing_un prefix marks the undo keys, which clear the field. For example,
        // donothing_unstart sets oprfinishtime to null.
        Date time = operateKey.startsWith("donothing_un") ? null : now;
        for (DynamicObject plan : plans) {
            for (DynamicObject opr : plan.getDynamicObjectCollection("oprentryentity")) {
                if (oprEntryIds.contains(opr.getLong("id"))) {
                    opr.set(field, time);
                }
            }
        }
    }
}
