/*
 * Finds which order entry rows already have split records so split validation can reject them. The
 * split record entity is passed in, so the same query serves each order type.
 */
package kd.bd.mpdm.business.mftorder.validate;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 工单拆分校验
 */
public class OrderSplitValidateService {

    /**
     * 存在拆分记录的原单据分录：拆分记录（srcentryid 为原单据分录，billstatus 为拆分单状态）中
     * srcentryid 在给定分录内的分录 id；billStatuses 不为空时只取这些状态的拆分记录。
     */
    public static Set<Long> querySplitBillInSplitLogs(List<Object> orderEntryIds, List<String> billStatuses,
            String splitLogName) {
        Set<Long> entryIds = new HashSet<>(16);
        if (orderEntryIds == null || orderEntryIds.isEmpty()) {
            return entryIds;
        }
        QFilter filter = new QFilter("srcentryid", "in", orderEntryIds);
        // A null list means any status. An empty but non-null list is still added as a filter.
        if (billStatuses != null) {
            filter.and(new QFilter("billstatus", "in", billStatuses));
        }
        for (DynamicObject log : QueryServiceHelper.query(splitLogName, "srcentryid", new QFilter[]{filter})) {
            entryIds.add(log.getLong("srcentryid"));
        }
        return entryIds;
    }
}
