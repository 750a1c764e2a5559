package kd.bd.mpdm.common.utils;

import java.util.Collections;
import java.util.Date;

import kd.bd.mpdm.common.service.GetAcctCloseDate;

/**
 * 生产组织对应核算组织的关账日期
 */
public class AcctOrgCloseDateUtil {

    /**
     * The close date of the accounting org of the production org, or null when it has none.
     */
    public static Date getAcctOrgCloseDate(Long orgId) {
        Long acctOrgId = AcctOrgUtil.getAcctOrgByMftOrg(orgId);
        return GetAcctCloseDate.getAcctOrgCloseDate(Collections.singleton(acctOrgId)).get(acctOrgId);
    }
}
