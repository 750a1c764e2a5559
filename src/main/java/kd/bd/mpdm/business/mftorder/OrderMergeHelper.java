/*
 * Checks made before production orders are merged. They find which source bill numbers or order
 * ids already feed a merge record, which orders have audited inventory bills against their entry
 * rows, and which have unaudited component list change bills. They also return each order's
 * process plans. Every method runs its own queries and returns a new collection. The id-based
 * checks first map entry rows or component lists back to order ids, so their results are given per
 * order.
 */
package kd.bd.mpdm.business.mftorder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.common.stockchange.utils.EntityNameUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 合并工单查询。合并记录为 pom_ordermerge：表头 mergeorderid 为合并后的工单，分录 entryentity 的
 * srcorderid、srcbillno 为参与合并的来源工单。
 */
public class OrderMergeHelper {

    /**
     * 已存在的订单集合：给定的来源单据编号中已是合并记录来源的编号
     */
    public static Set<String> queryMergeOrder(Set<String> sourceBillNumbers) {
        Set<String> found = new HashSet<>(16);
        // Null or empty input returns an empty set without running a query.
        if (sourceBillNumbers == null || sourceBillNumbers.isEmpty()) {
            return found;
        }
        for (DynamicObject row : QueryServiceHelper.query("pom_ordermerge", "entryentity.srcbillno srcbillno",
                new QFilter[]{new QFilter("entryentity.srcbillno", "in", sourceBillNumbers)})) {
            // A bill number can appear in several merge records, but the set keeps it only once.
            found.add(row.getString("srcbillno"));
        }
        return found;
    }

    /**
     * 查询已经审核的生产领料单、退料单、补料单：其分录 manuentryid 为这些工单分录的工单
     */
    public static Set<Long> queryOrderOut(Set<Long> orderIds) {
        Set<Long> found = new HashSet<>(16);
        Map<Long, Long> entryOrders = new HashMap<>(16);
        // The inventory bills reference entry rows, not orders, so this entry id -> order id map
        // turns each hit back into its order.
        for (DynamicObject row : QueryServiceHelper.query("pom_mftorder", "id,treeentryentity.id entryid",
                new QFilter[]{new QFilter("id", "in", orderIds)})) {
            entryOrders.put(row.getLong("entryid"), row.getLong("id"));
        }
        // Orders with no entry rows leave nothing to match, so the inventory bill queries are
        // skipped.
        if (entryOrders.isEmpty()) {
            return found;
        }
        // Each entity that EntityNameUtils returns for pom_mftorder is queried in turn with the
        // same conditions. Hits from all of them go into one set.
        for (String bill : EntityNameUtils.getInvEntityNames("pom_mftorder")) {
            QFilter filter = new QFilter("billentry.manuentryid", "in", entryOrders.keySet());
            // billstatus C restricts matches to audited bills.
            filter.and(new QFilter("billstatus", "=", "C"));
            for (DynamicObject row : QueryServiceHelper.query(bill, "billentry.manuentryid manuentryid",
                    new QFilter[]{filter})) {
                // Turns the matched entry id back into its order id.
                Long orderId = entryOrders.get(row.getLong("manuentryid"));
                if (orderId != null) {
                    found.add(orderId);
                }
            }
        }
        return found;
    }

    /**
     * 查询工单对应的工序信息：工单 id -> 其工序计划
     */
    public static Map<Long, List<DynamicObject>> queryTechMap(Set<Long> orderIds) {
        Map<Long, List<DynamicObject>> techMap = new HashMap<>(16);
        for (DynamicObject tech : BusinessDataServiceHelper.load("sfc_manftech",
                "manufactureorderid,oprentryentity,oprentryentity.oprstatus",
                new QFilter[]{new QFilter("manufactureorderid", "in", orderIds)})) {
            // An order can have several process plans, and each is appended to its order's list.
            // An order with no plan gets no key, so callers must treat a missing key as having no
            // plans.
            techMap.computeIfAbsent(tech.getLong("manufactureorderid"), k -> new ArrayList<>(4)).add(tech);
        }
        return techMap;
    }

    /**
     * 校验是否已存在合并工单：已是合并记录来源的工单 id
     */
    public static Set<Long> queryMergeOrderOut(Set<Long> orderIds) {
        Set<Long> found = new HashSet<>(16);
        for (DynamicObject row : QueryServiceHelper.query("pom_ordermerge", "entryentity.srcorderid srcorderid",
                new QFilter[]{new QFilter("entryentity.srcorderid", "in", orderIds)})) {
            // The same source order in several merge records is kept once.
            found.add(row.getLong("srcorderid"));
        }
        return found;
    }

    /**
     * 组件清单变更校验：组件清单存在未审核组件清单变更单（分录 stockno 为组件清单编号）的工单 id
     */
    public static Set<Long> queryStockChange(Set<Long> orderIds) {
        Set<Long> found = new HashSet<>(16);
        Map<String, Long> stockOrders = new HashMap<>(16);
        for (DynamicObject row : QueryServiceHelper.query("pom_mftstock", "billno,orderid",
                new QFilter[]{new QFilter("orderid", "in", orderIds)})) {
            // Keyed by the component list bill number because change bills reference lists through
            // stockno. A repeated billno keeps the last order id read.
            stockOrders.put(row.getString("billno"), row.getLong("orderid"));
        }
        if (stockOrders.isEmpty()) {
            return found;
        }
        QFilter filter = new QFilter("stockentry.stockno", "in", stockOrders.keySet());
        // Any status other than C counts as a change bill that is not yet audited.
        filter.and(new QFilter("billstatus", "!=", "C"));
        for (DynamicObject row : QueryServiceHelper.query("pom_xmftstock", "stockentry.stockno stockno",
                new QFilter[]{filter})) {
            Long orderId = stockOrders.get(row.getString("stockno"));
            if (orderId != null) {
                found.add(orderId);
            }
        }
        return found;
    }
}
