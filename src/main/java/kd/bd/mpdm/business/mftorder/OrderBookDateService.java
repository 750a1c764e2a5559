/*
 * Works out book dates for manufacturing order entries from business dates and open book dates.
 * makeupOrgDates maps each production org to its open date, the day after its accounting org's
 * close date. openBookDate takes the later of that date and the inward dept's date, and
 * queryBookDateWithCompare moves a business date up to it. modBookDate loads the bills for the
 * given entry ids, fills or clears the date field with this logic and saves them.
 * MftOrderModTimeUtils reuses openBookDate for its period checks.
 */
package kd.bd.mpdm.business.mftorder;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bd.mpdm.common.utils.AcctOrgCloseDateUtil;
import kd.bd.mpdm.common.utils.DateUtils;
import kd.bd.mpdm.common.utils.MpdmDyObjUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 工单分录的记账日期（开工记账日期 beginbookdate、关闭记账日期 closebookdate，只取日期）。生产组织的开账日期为其
 * 核算组织关账日期的次日，落在已关账期间的日期记到开账日期。也作为服务 "OrderBookDateService" 由名称调用（modBookDate）。
 */
public class OrderBookDateService {

    /** 生产组织与开账日期映射的键 */
    private static final String PRODUCT_ORG_DATES = "productOrgAndBookDateMap";

    /**
     * 组织日期映射："productOrgAndBookDateMap" 为单据生产组织 -> 开账日期（关账日期次日）；没有关账日期的组织不在其中
     */
    public static Map<String, Map<Long, Date>> makeupOrgDates(Set<Long> entryIds, DynamicObject[] manuBills) {
        Map<Long, Date> orgDates = new HashMap<>(16);
        for (DynamicObject bill : manuBills) {
            Long orgId = MpdmDyObjUtils.getDyObjId(bill.get("org"));
            // Each distinct org's close date is fetched once, and empty org ids are skipped.
            if (MpdmDyObjUtils.isNotEmptyId(orgId) && !orgDates.containsKey(orgId)) {
                Date closeDate = AcctOrgCloseDateUtil.getAcctOrgCloseDate(orgId);
                if (closeDate != null) {
                    // Example: a close date of 31 March 18:00 gives 1 April at day start.
                    orgDates.put(orgId, DateUtils.getShortDate(DateUtils.getAddDate(closeDate, 1)));
                }
            }
        }
        Map<String, Map<Long, Date>> bookdates = new HashMap<>(2);
        bookdates.put(PRODUCT_ORG_DATES, orgDates);
        return bookdates;
    }

    /**
     * 单据各分录主键 -> 修改前的记账日期
     */
    public static Map<Long, Date> orderEntryIdAndOldBookDateMap(DynamicObject[] bills, String dateField) {
        // Every entry of every bill is included; an empty field is stored as a null value rather
        // than left out.
        Map<Long, Date> bookDates = new HashMap<>(16);
        for (DynamicObject bill : bills) {
            for (DynamicObject entry : bill.getDynamicObjectCollection("treeentryentity")) {
                bookDates.put(entry.getLong("id"), entry.getDate(dateField));
            }
        }
        return bookDates;
    }

    /**
     * 业务日期对应的记账日期：业务日期当天，早于开账日期（生产组织与分录入库部门的开账日期中较晚的）时取开账日期；
     * 关闭记账日期不早于开工记账日期。修改时原记账日期已在关账期间的保持原值。业务日期为空时为 null。
     */
    public static Date queryBookDateWithCompare(DynamicObject manubill, DynamicObject entry, Map<Long, Date> productOrgAndBookDateMap,
                                                Map<Long, Date> maxInvOrgAndBookDateMap, Date bizDate, String dateField,
                                                boolean isModify, Date oldBookDate, boolean isForceClose) {
        if (bizDate == null) {
            return null;
        }
        Date openDate = openBookDate(manubill, entry, productOrgAndBookDateMap, maxInvOrgAndBookDateMap);
        // When modifying, an old book date that is already before the open date, and so inside a
        // closed period, is returned unchanged. Example: open date the 1st and old date the 28th
        // of the prior month keep the 28th whatever bizDate is.
        if (isModify && oldBookDate != null && openDate != null && oldBookDate.before(openDate)) {
            return oldBookDate;
        }
        Date bookDate = DateUtils.getShortDate(bizDate);
        // Example: a bizDate of the 20th at 15:30 with open date the 25th gives the 25th; a
        // bizDate of the 27th gives the 27th at day start.
        if (openDate != null && bookDate.before(openDate)) {
            bookDate = openDate;
        }
        Date beginBookDate = entry.getDate("beginbookdate");
        // Only for closebookdate is the result pushed to beginbookdate's day when that day is
        // later, so a close book date never comes before the begin date.
        if ("closebookdate".equals(dateField) && beginBookDate != null && beginBookDate.after(bookDate)) {
            bookDate = DateUtils.getShortDate(beginBookDate);
        }
        return bookDate;
    }

    /**
     * 记账日期是否在关账期间内：记账日期不晚于关账日期（按天）；任一为空时为否
     */
    public static boolean isIntertemporal(Date bookDate, Date closeDate) {
        // Dates are compared by day, so a book date on the close date's day counts as inside.
        // Example: close on the 31st with book on the 31st at 18:00 gives true.
        return bookDate != null && closeDate != null && !DateUtils.getShortDate(bookDate).after(DateUtils.getShortDate(closeDate));
    }

    /**
     * 回写（beginwork：为空的日期取开工时间或当前时间的记账日期）或删除（unbeginwork）工单分录的记账日期
     */
    public static void modBookDate(Set<?> orderEntryIds, String dateField, String orderEntity, String action) {
        // Ids of any type are parsed through their text, so Long, Integer or String ids all work;
        // text that is not a number throws NumberFormatException.
        Set<Long> ids = orderEntryIds.stream().map(id -> Long.parseLong(String.valueOf(id))).collect(Collectors.toSet());
        DynamicObject[] bills = OrderCommonService.queryManuBills(ids, orderEntity);
        // Only production org dates are used. The inward dept map passed below is empty, so
        // openBookDate falls back to the org date.
        Map<Long, Date> orgDates = makeupOrgDates(ids, bills).get(PRODUCT_ORG_DATES);
        for (DynamicObject bill : bills) {
            for (DynamicObject entry : bill.getDynamicObjectCollection("treeentryentity")) {
                // Entries of the loaded bills that were not requested stay as they are, though
                // their bill is still saved.
                if (!ids.contains(entry.getLong("id"))) {
                    continue;
                }
                // unbeginwork clears the field whatever it holds; any other action value changes
                // nothing.
                if ("unbeginwork".equals(action)) {
                    entry.set(dateField, null);
                } else if ("beginwork".equals(action) && entry.getDate(dateField) == null) {
                    // beginwork fills only empty dates. It uses startworktime, or the current time
                    // when that is missing, as the business date, with no modify or old date.
                    Date start = entry.getDate("startworktime");
                    entry.set(dateField, queryBookDateWithCompare(bill, entry, orgDates, new HashMap<>(1),
                            start != null ? start : new Date(), dateField, false, null, false));
                }
            }
        }
        // All loaded bills are saved in one call, including bills with no changed entry.
        SaveServiceHelper.update(bills);
    }

    /** 开账日期：生产组织与分录入库部门的开账日期中较晚的，都没有时为 null */
    static Date openBookDate(DynamicObject manubill, DynamicObject entry, Map<Long, Date> productOrgAndBookDateMap,
                             Map<Long, Date> maxInvOrgAndBookDateMap) {
        Date orgDate = productOrgAndBookDateMap == null ? null : productOrgAndBookDateMap.get(MpdmDyObjUtils.getDyObjId(manubill.get("org")));
        Date invDate = maxInvOrgAndBookDateMap == null ? null : maxInvOrgAndBookDateMap.get(MpdmDyObjUtils.getDyObjId(entry.get("inwardept")));
        // || binds looser than &&, so invDate is returned when orgDate is null or invDate is
        // later. Example: org 1st and inv 5th give the 5th; org 5th and inv 1st give the 5th; both
        // null give null.
        return orgDate == null || invDate != null && invDate.after(orgDate) ? invDate : orgDate;
    }
}
