/*
 * Finds the plan record of a material in an organization, preferring an audited, enabled one.
 */
package kd.bd.mpdm.common.query.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 物料计划信息（mpdm_materialplan）查询
 */
public class MaterialPlanQueryHelper {

    /**
     * 组织下物料的计划信息，已审核可用的优先；没有时返回 null
     */
    public static DynamicObject getDataCacheByMaterial(DynamicObject material, DynamicObject org) {
        if (material == null || org == null) {
            return null;
        }
        DynamicObject found = null;
        for (DynamicObject plan : BusinessDataServiceHelper.load("mpdm_materialplan", "id,yield,status,enable", new QFilter[]{
                new QFilter("masterid", "=", material.getPkValue()).and("createorg", "=", org.getPkValue())})) {
            // The first plan with status C and enable set returns at once; otherwise the first
            // loaded is kept, e.g. a draft then an audited enabled plan yields the latter, two
            // drafts yield the first.
            if ("C".equals(plan.getString("status")) && plan.getBoolean("enable")) {
                return plan;
            }
            found = found == null ? plan : found;
        }
        return found;
    }
}
