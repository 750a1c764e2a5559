/*
 * Reads one organization record by primary key through the single-object cached loader.
 */
package kd.bd.mpdm.common.query.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 组织（bos_org）查询
 */
public class OrgQueryHelper {

    /**
     * 按主键取组织；没有时返回 null
     */
    public static DynamicObject getDataCacheByID(Long orgId) {
        return BusinessDataServiceHelper.loadSingleFromCache(orgId, "bos_org");
    }
}
