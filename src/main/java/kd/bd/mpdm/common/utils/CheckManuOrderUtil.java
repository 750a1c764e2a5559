/*
 * Guards and side effects for running operations on an operation plan. checkManuOrderEntryStatus
 * reads one work order row's task or business status and returns a localized refusal message.
 * changeEntryStatus updates one operation row and saves the plan. Depending on whether any valid
 * operation is started afterwards, it moves the plan's work order row between not started and
 * started and records that row's id in a per-account distributed cache. updateManuStock copies
 * valid operation data onto component list rows. The only state the methods share is that cache,
 * which changeOrderEntry merges new ids into.
 */
package kd.bd.mpdm.common.utils;

import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;

import kd.bd.mpdm.common.mftorder.enums.ManuBillBizStatusEnum;
import kd.bd.mpdm.common.mftorder.enums.ManuBillTaskStatusEnum;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 工序计划执行工序时的工单行校验与状态回写
 */
public class CheckManuOrderUtil {

    /** 工单行任务状态为完工、作废、保留、异常时不允许执行工序 */
    private static final List<String> CLOSED_TASK_STATUS = Arrays.asList(ManuBillTaskStatusEnum.ENDWORK.getValue(), "E", "F", "J");

    /** 已开工、完工、关闭的工序状态 */
    private static final List<String> STARTED_OPR_STATUS = Arrays.asList("E", "F", "G");

    /**
     * 校验工序计划的工单行：checkTaskStatus 时任务状态不能为完工、作废、保留、异常，checkBizStatus 时业务状态须为正常。
     * 不满足时返回提示，满足或找不到工单行时为空
     */
    public static StringBuffer checkManuOrderEntryStatus(String orderEntity, String mode, String actionName, Object orderEntryId,
                                                         String orderName) {
        // An empty buffer means the row passed; text is appended only when the chosen check fails.
        StringBuffer error = new StringBuffer();
        // The row is found by its entry id alone; billno and seq come from that same row and fill
        // the message's second and third placeholders.
        DynamicObject entry = QueryServiceHelper.queryOne(orderEntity, "billno,treeentryentity.seq seq,"
                        + "treeentryentity.taskstatus taskstatus,treeentryentity.bizstatus bizstatus",
                new QFilter[]{new QFilter("treeentryentity.id", "=", orderEntryId)});
        // When no row matches there is nothing to check, so the empty buffer is returned rather
        // than an error.
        if (entry == null) {
            return error;
        }
        // Only the mode strings checkTaskStatus and checkBizStatus trigger a check, and any other
        // mode returns empty. Example: checkTaskStatus on a row whose taskstatus is the ENDWORK
        // value appends orderName, billno, seq and actionName in that order.
        if ("checkTaskStatus".equals(mode) && CLOSED_TASK_STATUS.contains(entry.getString("taskstatus"))) {
            error.append(String.format(ResManager.loadKDString("%1$s%2$s第%3$s行任务状态为完工、作废、保留或异常，不允许%4$s。",
                    "CheckManuOrderUtil_0", "bd-mpdm-common", new Object[0]), orderName, entry.getString("billno"),
                    entry.getString("seq"), actionName));
        } else if ("checkBizStatus".equals(mode) && !ManuBillBizStatusEnum.NORMAL.getValue().equals(entry.getString("bizstatus"))) {
            error.append(String.format(ResManager.loadKDString("%1$s%2$s第%3$s行业务状态不为正常，不允许%4$s。",
                    "CheckManuOrderUtil_1", "bd-mpdm-common", new Object[0]), orderName, entry.getString("billno"),
                    entry.getString("seq"), actionName));
        }
        return error;
    }

    /**
     * 修改工序计划中主键为 oprEntryId 的工序的状态并保存工序计划：作废、反作废（status 为空）设置作废标记；执行、反执行
     * 操作设为 status（执行至或反执行至的状态）。执行后工序计划有开工、完工或关闭的有效工序时未开工的工单行开工，反执行
     * 后没有时已开工的工单行退回未开工；这些工单行主键记入缓存 &lt;账套&gt;bd-mpdm-technicstplop 的 beginWorkOrderEntryIds /
     * unBeginWorkOrderEntryIds，由操作插件回写或删除开工记账日期。
     */
    public static void changeEntryStatus(String orderEntity, String status, boolean cancel, String operateKey, Object oprEntryId,
                                         DynamicObject plan, DynamicObjectCollection oprEntries, String orderName) {
        // The id may arrive as a Long, a String or another object; joining it to an empty string
        // and parsing accepts any of them whose text is a long number.
        long id = Long.parseLong(oprEntryId + "");
        // Only a row present in oprEntries is changed; when none matches, the method returns
        // before anything is saved.
        DynamicObject opr = oprEntries.stream().filter(row -> row.getLong("id") == id).findFirst().orElse(null);
        if (opr == null) {
            return;
        }
        // An empty status means invalidate or its reverse: cancel true sets the invalid flag and
        // false clears it, while oprstatus keeps its value.
        if (status.isEmpty()) {
            opr.set("oprinvalid", cancel);
        } else {
            opr.set("oprstatus", status);
        }
        opr.set("oprmodifytime", new Date());
        opr.set("oprmodifier", RequestContext.get().getCurrUserId());
        // The plan is saved before the started check below, which reads the same in-memory rows,
        // including the one just changed.
        SaveServiceHelper.update(plan);
        // This is computed after the change, so invalidating or reversing the last started row
        // makes it false.
        boolean started = oprEntries.stream().anyMatch(row -> !row.getBoolean("oprinvalid") && STARTED_OPR_STATUS.contains(row.getString("oprstatus")));
        // A back move needs an operation key starting with donothing_un and a non-empty status, so
        // un-invalidating (empty status) is never a back move.
        boolean back = operateKey.startsWith("donothing_un") && !status.isEmpty();
        // Example: executing an operation to a started status makes started true and back false,
        // so a not-started order row becomes started. Reversing it so that no valid row is started
        // gives the opposite pair, and the row returns to not started. The other two combinations
        // leave the order row alone.
        if (started && !back) {
            changeOrderEntry(orderEntity, plan, ManuBillTaskStatusEnum.NOBEGINWORK, ManuBillTaskStatusEnum.BEGINWORK, "beginWorkOrderEntryIds");
        } else if (!started && back) {
            changeOrderEntry(orderEntity, plan, ManuBillTaskStatusEnum.BEGINWORK, ManuBillTaskStatusEnum.NOBEGINWORK, "unBeginWorkOrderEntryIds");
        }
    }

    /** 工序计划的工单行任务状态为 from 时改为 to（开工记开工时间，反开工清空），保存工单并记入缓存 */
    private static void changeOrderEntry(String orderEntity, DynamicObject plan, ManuBillTaskStatusEnum from, ManuBillTaskStatusEnum to,
                                         String cacheKey) {
        // The order row is taken from the plan's mftentryseq reference.
        Object entryId = plan.getDynamicObject("mftentryseq") == null ? null : plan.getDynamicObject("mftentryseq").getPkValue();
        // The filter selects whole bills that contain the row, so the row is matched again inside
        // each bill's tree entries.
        for (DynamicObject order : BusinessDataServiceHelper.load(orderEntity, "id,treeentryentity",
                new QFilter[]{new QFilter("treeentryentity.id", "=", entryId)})) {
            for (DynamicObject entry : order.getDynamicObjectCollection("treeentryentity")) {
                // Only a row still in the from status changes, so repeating the call does not
                // restamp the start time or add to the cache.
                if (entry.getPkValue().equals(entryId) && from.getValue().equals(entry.getString("taskstatus"))) {
                    entry.set("taskstatus", to.getValue());
                    // A move to BEGINWORK stamps the current time; a move to any other status
                    // clears it.
                    entry.set("startworktime", to == ManuBillTaskStatusEnum.BEGINWORK ? new Date() : null);
                    // The order is saved before the cache write, so an id is recorded only after
                    // its save call has returned.
                    SaveServiceHelper.update(order);
                    // The cache region name is the current account id followed by
                    // bd-mpdm-technicstplop, which keeps accounts apart.
                    DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory()
                            .getDistributeSessionlessCache(RequestContext.get().getAccountId() + "bd-mpdm-technicstplop");
                    String ids = (String) cache.get(cacheKey);
                    // The cached value is JSON array text; missing or empty text starts a fresh
                    // set, and the set drops ids already listed.
                    Set<Object> idSet = ids == null || ids.isEmpty() ? new HashSet<>() : new HashSet<>(JSON.parseArray(ids));
                    idSet.add(entryId);
                    cache.put(cacheKey, JSON.toJSONString(idSet));
                }
            }
        }
    }

    /**
     * 工序计划审核时更新组件清单（stockEntity）：工单行在 orderEntryIds 内的组件清单，分录按工序序列、工序号对应工序计划
     * 的有效工序，没有工序号的分录对应第一道有效工序，带入工序序列、工序号、工作中心、加工类型与工序说明
     */
    public static void updateManuStock(String stockEntity, Map<Long, DynamicObject> planByOrderEntryId, Set<Long> orderEntryIds) {
        // An empty id set returns at once, without running an in filter that has no values.
        if (orderEntryIds.isEmpty()) {
            return;
        }
        DynamicObject[] stocks = BusinessDataServiceHelper.load(stockEntity, "id,orderentryid,stockentry",
                new QFilter[]{new QFilter("orderentryid", "in", orderEntryIds)});
        for (DynamicObject stock : stocks) {
            // Component lists whose order row has no plan in the map get an empty operation list
            // and are left unchanged, though they are still saved below.
            DynamicObject plan = planByOrderEntryId.get(MpdmDyObjUtils.getDyObjId(stock.get("orderentryid")));
            List<DynamicObject> oprs = plan == null ? List.of() : plan.getDynamicObjectCollection("oprentryentity").stream()
                    .filter(opr -> !opr.getBoolean("oprinvalid")).collect(Collectors.toList());
            // When the plan has no valid operation, the rows are skipped, so oprs.get(0) below is
            // reached only with a non-empty list.
            for (DynamicObject row : oprs.isEmpty() ? List.<DynamicObject>of() : stock.getDynamicObjectCollection("stockentry")) {
                String oprNo = row.getString("oprno");
                // A row must match both sequence and operation number. Example: a row with
                // processseq 1 and oprno 20 takes the valid operation with oprparent 1 and oprno
                // 20. A row with no oprno takes the first valid operation, and a row whose oprno
                // matches nothing keeps its values.
                DynamicObject opr = oprs.stream().filter(o -> Objects.equals(o.getString("oprparent"), row.getString("processseq"))
                        && Objects.equals(o.getString("oprno"), oprNo)).findFirst()
                        .orElse(oprNo == null || oprNo.isEmpty() ? oprs.get(0) : null);
                if (opr != null) {
                    row.set("processseq", opr.get("oprparent"));
                    row.set("oprno", opr.get("oprno"));
                    row.set("oprworkcenter", opr.get("oprworkcenter"));
                    row.set("machiningtype", opr.get("machiningtype"));
                    row.set("operationdesc", opr.get("oprdescription"));
                }
            }
        }
        // All loaded component lists are saved in one call after every row has been updated.
        SaveServiceHelper.update(stocks);
    }
}
