/*
 * Asks the planning business service, with no arguments, whether plan scope is enabled; its reply
 * is unboxed, so it must be a non-null Boolean.
 */
package kd.bd.mpdm.common.mftorder.utils;

import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * 计划范围
 */
public class PlanScopeHelper {

    /**
     * 是否启用计划范围，由计划服务 IPlanScopeService 判断
     */
    public static boolean isUsePlanscope() {
        return (Boolean) DispatchServiceHelper.invokeBizService("mpscmm", "msplan", "IPlanScopeService",
                "isEnablePlanScope", new Object[0]);
    }
}
