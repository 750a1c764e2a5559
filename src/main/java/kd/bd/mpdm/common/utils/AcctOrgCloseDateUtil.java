package kd.bd.mpdm.common.utils;

import java.util.Collections;
import java.util.Date;

import kd.bd.mpdm.common.service.GetAcctCloseDate;

/**
 * The inventory close date of a production organization's accounting organization.
 */
public class AcctOrgCloseDateUtil {

    /**
     * The close date of the accounting organization of this production organization, or null.
     */
    public static Date getAcctOrgCloseDate(Long orgId) {
        Long acctOrgId = AcctOrgUtil.getAcctOrgByMftOrg(orgId);
        return GetAcctCloseDate.getAcctOrgCloseDate(Collections.singleton(acctOrgId)).get(acctOrgId);
    }
}
