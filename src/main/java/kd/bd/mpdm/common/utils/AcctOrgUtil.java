package kd.bd.mpdm.common.utils;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

/**
 * The accounting organization of a production organization.
 */
public class AcctOrgUtil {

    /**
     * The organization itself when it is an accounting organization (fisaccounting); else the first
     * accounting organization (view "10") it belongs to (view "04"); else its company; else itself.
     */
    public static Long getAcctOrgByMftOrg(Long mftOrgId) {
        DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache(mftOrgId, "bos_org", "fisaccounting");
        if (org == null || org.getBoolean("fisaccounting")) {
            return mftOrgId;
        }
        List<Long> fromOrgs = OrgUnitServiceHelper.getFromOrgs("04", mftOrgId, "10");
        if (!fromOrgs.isEmpty()) {
            return fromOrgs.get(0);
        }
        Map<String, Object> company = OrgUnitServiceHelper.getCompanyByOrg(mftOrgId, false, true);
        return company != null && company.get("id") != null ? (Long) company.get("id") : mftOrgId;
    }
}
