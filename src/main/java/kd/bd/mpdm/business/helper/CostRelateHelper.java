/*
 * Maps each production org to the begin date of its accounting org's cost start period, running
 * one acct_startperiod query per org, with the accounting org taken from
 * AcctOrgUtil.getAcctOrgByMftOrg.
 */
package kd.bd.mpdm.business.helper;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.common.utils.AcctOrgUtil;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 成本相关：核算组织的成本启用期间（acct_startperiod：org 核算组织，begindate 期间开始日期）
 */
public class CostRelateHelper {

    /**
     * 生产组织 -> 其核算组织成本启用期间的开始日期；没有的组织不在结果中
     */
    public static Map<Long, Date> getCostSubOneDateMap(Set<Long> productionOrgIds) {
        Map<Long, Date> dates = new HashMap<>(16);
        for (Long orgId : productionOrgIds) {
            DynamicObject period = QueryServiceHelper.queryOne("acct_startperiod", "begindate",
                    new QFilter[]{new QFilter("org", "=", AcctOrgUtil.getAcctOrgByMftOrg(orgId))});
            // Orgs with no period record or a null begindate are left out of the map rather than
            // mapped to null, so callers must handle a missing key.
            if (period != null && period.getDate("begindate") != null) {
                dates.put(orgId, period.getDate("begindate"));
            }
        }
        return dates;
    }
}
