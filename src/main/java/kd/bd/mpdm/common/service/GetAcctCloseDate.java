/*
 * Collects the close date of each given accounting organization in one query into a map of org id
 * to date.
 */
package kd.bd.mpdm.common.service;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 核算组织关账日期：每个核算组织一条 acct_closedate 记录（org 核算组织，closedate 关账日期）。
 */
public class GetAcctCloseDate {

    /**
     * 核算组织的关账日期；没有关账日期的组织不在结果中
     */
    public static Map<Long, Date> getAcctOrgCloseDate(Set<Long> acctOrgIds) {
        Map<Long, Date> closeDates = new HashMap<>(16);
        for (DynamicObject row : QueryServiceHelper.query("acct_closedate", "org,closedate",
                new QFilter[]{new QFilter("org", "in", acctOrgIds)})) {
            // Rows without a close date are skipped, so an absent key means no close date; a
            // second row for one org overwrites the first.
            if (row.getDate("closedate") != null) {
                closeDates.put(row.getLong("org"), row.getDate("closedate"));
            }
        }
        return closeDates;
    }
}
