package kd.bd.mpdm.common.service;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 核算组织的关账日期：im_closeaccount 记录（org 核算组织，closedate 关账日期）
 */
public class GetAcctCloseDate {

    /**
     * The latest close date of each accounting org; an org without one has no key.
     */
    public static Map<Long, Date> getAcctOrgCloseDate(Set<Long> acctOrgIds) {
        Map<Long, Date> closeDates = new HashMap<>(16);
        for (DynamicObject close : QueryServiceHelper.query("im_closeaccount", "org,closedate",
                new QFilter[]{new QFilter("org", "in", acctOrgIds)})) {
            Date closeDate = close.getDate("closedate");
            if (closeDate != null) {
                closeDates.merge(close.getLong("org"), closeDate, (a, b) -> a.after(b) ? a : b);
            }
        }
        return closeDates;
    }
}
