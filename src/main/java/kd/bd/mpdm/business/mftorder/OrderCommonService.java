/*
 * Helpers for production order lookups: choosing one process route out of several candidates,
 * loading the whole orders that contain chosen entry rows, and resolving an entry row to its
 * main-product row. The three methods share no state, so they can be called in any order.
 */
package kd.bd.mpdm.business.mftorder;

import java.util.Comparator;
import java.util.Date;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 工单公共服务
 */
public class OrderCommonService {

    /**
     * 多条工艺路线时取工艺路线版本生效日期最晚的一条（无日期的排后，日期相同取主键大的）；没有时返回 null
     */
    public DynamicObject filterByorderBy(Map<Object, DynamicObject> processrouteMap) {
        if (processrouteMap == null || processrouteMap.isEmpty()) {
            return null;
        }
        // max keeps the route with the latest effective date. nullsFirst ranks undated routes
        // lowest, so any dated route beats them. Ties go to the larger primary key: two routes
        // with the same date and keys 5 and 9 give 9. The cast requires the primary key to be a
        // Long.
        return processrouteMap.values().stream().max(Comparator
                .comparing(OrderCommonService::effectDate, Comparator.nullsFirst(Comparator.naturalOrder()))
                .thenComparing(r -> (Long) r.getPkValue())).orElse(null);
    }

    private static Date effectDate(DynamicObject route) {
        Object date = route.get("routeversion.effectdate");
        // Any value that is not a Date, including null, counts as no date.
        return date instanceof Date ? (Date) date : null;
    }

    /**
     * 选中分录所在的工单（整单）；没有分录时为空数组
     */
    public static DynamicObject[] queryManuBills(Set<Long> entryIds, String orderEntity) {
        return BusinessDataServiceHelper.load(orderEntity, "id,billno,org,transactiontype,treeentryentity.id,treeentryentity.pid,"
                        + "treeentryentity.inwardept,treeentryentity.beginbookdate,treeentryentity.closebookdate,treeentryentity.startworktime",
                new QFilter[]{new QFilter("treeentryentity.id", "in", entryIds)});
    }

    /**
     * 分录的主产品行：子分录（pid 不为 0）为分录集合中主键等于其 pid 的行，否则或找不到时为分录本身
     */
    public static DynamicObject matchEntryInfo(DynamicObject entry, DynamicObjectCollection entries) {
        long pid = entry.getLong("pid");
        // A pid of 0 marks a top-level row. A child whose parent id is not found in entries falls
        // back to itself, so a non-null entry never yields null.
        return pid == 0L ? entry : entries.stream().filter(row -> row.getLong("id") == pid).findFirst().orElse(entry);
    }
}
