package kd.bd.mpdm.common.utils;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

/**
 * 核算组织
 */
public class AcctOrgUtil {

    /**
     * The accounting org of a production org: the org itself when it is an accounting org (bos_org
     * fisaccounting), else the first accounting org ("10") related to it as a stock org ("04"),
     * else its company, else the org itself.
     */
    public static Long getAcctOrgByMftOrg(Long mftOrgId) {
        DynamicObject org = QueryServiceHelper.queryOne("bos_org", "fisaccounting", new QFilter[]{new QFilter("id", "=", mftOrgId)});
        if (org != null && org.getBoolean("fisaccounting")) {
            return mftOrgId;
        }
        List<Long> acctOrgs = OrgUnitServiceHelper.getFromOrgs("04", mftOrgId, "10");
        if (!acctOrgs.isEmpty()) {
            return acctOrgs.get(0);
        }
        Map<String, Object> company = OrgUnitServiceHelper.getCompanyByOrg(mftOrgId, false, true);
        if (company != null && company.get("id") != null) {
            return (Long) company.get("id");
        }
        return mftOrgId;
    }
}
