/*
 * Finds the operation report rows that refer to given operation plan rows, using one query over
 * the report's sumentry rows.
 */
package kd.bd.mpdm.common.utils;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 工序汇报查询
 */
public class ReportUtil {

    /**
     * 汇报了这些工序（工序计划工序主键的文本）的工序汇报（reportEntity）分录：分录主键 -> 所汇报工序主键的文本
     */
    public static Map<Long, String> getProcessReportByOprEntryId(Set<String> oprEntryIds, String reportEntity) {
        Map<Long, String> reports = new HashMap<>(16);
        // An empty set returns at once without a query.
        if (oprEntryIds.isEmpty()) {
            return reports;
        }
        for (DynamicObject row : QueryServiceHelper.query(reportEntity, "sumentry.id id,sumentry.oprentryid oprentryid",
                new QFilter[]{new QFilter("sumentry.oprentryid", "in", oprEntryIds)})) {
            // The map is keyed by report row id, so several report rows for one operation each
            // keep their own entry.
            reports.put(row.getLong("id"), row.getString("oprentryid"));
        }
        return reports;
    }
}
