/*
 * Collects, per order entry, the reasons it cannot be closed normally. It first queries each
 * inventory entity tied to the order entity for non-audited rows pointing at the entries, then
 * compares each entry's inbound total with its base quantity. Messages go into a map keyed by
 * entry id; an entry may gather several.
 */
package kd.bd.mpdm.common.mftorder.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.common.stockchange.utils.EntityNameUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 工单关闭（非强制关闭）前的检查
 */
public class OrderCloseTplUtils {

    /**
     * 工单分录不能正常关闭的原因：下游领料、补料、退料单（委外工单为委外领料、补料、退料单，分录 billentry.manuentryid
     * 为工单分录）未审核；合格、不合格、报废入库数量之和小于基本数量。modetype：1 生产、2 委外、7 检修、9 工程任务单。
     * 调用方只做检查（doClose 为 false）。没有原因的分录不在结果中。
     */
    public static Map<Long, List<String>> checkPushInfoAndClose(Set<Long> orderEntryIds, String modetype, boolean doClose, String flag) {
        Map<Long, List<String>> infoMap = new HashMap<>(16);
        // An empty set returns at once, so no query with an empty "in" list is issued.
        if (orderEntryIds.isEmpty()) {
            return infoMap;
        }
        // Any modetype other than 2, 7 or 9 falls back to the production order entity.
        String orderEntity = "2".equals(modetype) ? "om_mftorder" : "7".equals(modetype) ? "pom_mroorder"
                : "9".equals(modetype) ? "prop_mftorder" : "pom_mftorder";
        for (String invEntity : EntityNameUtils.getInvEntityNames(orderEntity)) {
            for (DynamicObject row : QueryServiceHelper.query(invEntity, "billno,billentry.manuentryid manuentryid", new QFilter[]{
                    new QFilter("billentry.manuentryid", "in", orderEntryIds), new QFilter("billstatus", "!=", "C")})) {
                // One message per non-audited inventory row, so an entry referenced by three such
                // bills gets three messages.
                infoMap.computeIfAbsent(row.getLong("manuentryid"), k -> new ArrayList<>()).add(String.format(ResManager.loadKDString(
                        "存在未审核的下游单据%1$s，不能关闭。", "OrderCloseTplUtils_0", "bd-mpdm-common", new Object[0]), row.getString("billno")));
            }
        }
        for (DynamicObject entry : QueryServiceHelper.query(orderEntity, "treeentryentity.id id," + MPDMMftGenStocksUtils.ENTRY_QTY_FIELDS,
                new QFilter[]{new QFilter("treeentryentity.id", "in", orderEntryIds)})) {
            // Example: baseqty 100 and qualified 60, unqualified 0, scrap 30 give 90 < 100, so the
            // entry gets the not-fully-stocked message; 100 or more gives none.
            if (MPDMMftGenStocksUtils.inQty(entry).compareTo(MPDMMftGenStocksUtils.qty(entry, "baseqty")) < 0) {
                infoMap.computeIfAbsent(entry.getLong("id"), k -> new ArrayList<>()).add(ResManager.loadKDString(
                        "入库数量小于生产数量，未全部入库。", "OrderCloseTplUtils_1", "bd-mpdm-common", new Object[0]));
            }
        }
        return infoMap;
    }
}
