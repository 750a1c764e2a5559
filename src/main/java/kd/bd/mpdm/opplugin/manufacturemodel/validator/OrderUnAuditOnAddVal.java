/*
 * Decides whether each selected order may be unaudited. validate first gathers all bill keys and
 * runs three batch lookups. getHasTargetOrderIds follows downstream links of the pom_mftstock
 * bills tied to the orders. getHasEightTargetOrderIds follows the orders' own links, ignoring the
 * types in BILLTYPES. getIdAndErrorMsg finds non-draft component lists and process plans for
 * orders whose transaction type does not create them on audit. Each bill is then checked once:
 * every entry must be in plan or plan-confirmed status, and only then are the lookup results
 * turned into messages, which can stack on one bill.
 */
package kd.bd.mpdm.opplugin.manufacturemodel.validator;

import com.google.common.collect.ImmutableSet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bd.mpdm.common.mftorder.enums.ManuBillPlanStatusEnum;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.entity.botp.runtime.BFRowLinkDownNode;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.botp.ConvertMetaServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 生产-委外订单、生产订单在下游单据（生产工单、生产组件清单、生产工序计划、委外组件清单、委外工序计划）存在性校验
 * 增加工序计划是否生成下游单据校验
 */
public class OrderUnAuditOnAddVal extends AbstractValidator {
    @Override
    public void validate() {
        // One list is reused for every bill and cleared before each scan; without the clear, rows
        // from an earlier bill would leak into the next message.
        List<Integer> notPlanRows = new ArrayList<>();
        // 解析出单据id
        Set<String> orderIds = new HashSet<>(this.dataEntities.length);
        // Keys are kept as strings in a set, so duplicate bills collapse. The helpers parse them
        // back to Long, so a non-numeric key would throw NumberFormatException there.
        for (int i = 0; i < dataEntities.length; i++) {
            DynamicObject manufactureBill = this.dataEntities[i].getDataEntity();
            orderIds.add(manufactureBill.getPkValue().toString());
        }
        // 取出当前下推链路是否有目标单据
        Set<Long> hasTargetOrderIds = this.getHasTargetOrderIds(orderIds);
        // 获取已生产过8的目标单据
        Set<Long> hasEightTargetOrderIds = this.getHasEightTargetOrderIds(orderIds);
        // 获取单据id和提示语的map
        Map<Long, String> idAndErrorMsg = this.getIdAndErrorMsg(orderIds);
        // All three lookups finish before this loop, so the per-bill checks below only read the
        // prepared sets and map and run no further queries.
        for (int i = 0; i < dataEntities.length; i++) {
            DynamicObject manufactureBill = this.dataEntities[i].getDataEntity();
            Object orderid = manufactureBill.getPkValue();

            // 解析单据得到分录
            DynamicObjectCollection dyCol = manufactureBill.getDynamicObjectCollection("treeentryentity");
            // 校验分录生成计划状态是“计划”或“计划确认”
            notPlanRows.clear();
            for (int j = 0; j < dyCol.size(); j++) {
                DynamicObject entry = dyCol.get(j);
                String planstatus = (String) entry.get("planstatus");
                // A null status or any value other than the two allowed ones fails this test. For
                // example, statuses [plan, null, plan-confirmed] give notPlanRows [2].
                if(!ManuBillPlanStatusEnum.PLANSURE.getValue().equals(planstatus) &&
                        !ManuBillPlanStatusEnum.PLAN.getValue().equals(planstatus)){
                    notPlanRows.add(j + 1);
                }

            }
            if (!notPlanRows.isEmpty()){
                // Row numbers are joined with the Chinese enumeration comma, so rows 2 and 5
                // appear as "2、5" in the message.
                StringJoiner stringJoiner = new StringJoiner("、");
                notPlanRows.forEach(t -> stringJoiner.add(String.valueOf(t)));
                addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString(
                                "第%1$s行分录不是“计划”或“计划确认”状态。", "OrderUnAuditOnAddVal_11",
                                "bd-mpdm-opplugin"), stringJoiner));
                // A bill with a failing entry gets only the status message; the downstream checks
                // are skipped for it.
                continue;
            }

            //已针对保存方案生成下游单据,则不可反审核
            if (hasTargetOrderIds.contains(Long.parseLong(orderid.toString()))) {
                // No continue follows, so the same bill can also receive the message from
                // checkPushBills.
                this.addErrorMessage(dataEntities[i], ResManager.loadKDString("对应的组件清单已生成下游单据，不允许反审核。",
                        "OrderUnAuditOnAddVal_1", "bd-mpdm-opplugin"));
            }
            // 获取错误提示
            String checkPushBillResult = this.checkPushBills(manufactureBill, hasEightTargetOrderIds, idAndErrorMsg);
            // checkPushBills returns null when the map has no entry for the order. isNotBlank
            // treats null and empty alike, so no message is added then.
            if (StringUtils.isNotBlank(checkPushBillResult)) {
                this.addErrorMessage(dataEntities[i], checkPushBillResult);
            }
        }
    }

    /**
     * 判断是否产生过8下推
     *
     * @param orderIds
     * @return
     */
    private Set<Long> getHasEightTargetOrderIds(Set<String> orderIds) {
        // The link tracker takes an array of Long ids for the current entity key, so the string
        // keys are parsed back.
        List<Long> orderids = orderIds.stream().map(v -> Long.parseLong(v)).collect(Collectors.toList());
        Set<Long> hasEightTargetOrderIds = new HashSet<>(orderIds.size());
        // Only orders present in the returned map can be flagged; an order absent from it counts
        // as having no downstream bill here.
        Map<Long, BFRowLinkDownNode> idAndLinkDownNode = BFTrackerServiceHelper
                .loadBillLinkDownNodes(getEntityKey(), orderids.toArray(new Long[0]), false);
        // The cache is shared by all orders in this call, so each main table id is resolved to an
        // entity number at most once per validation, unless that number is null.
        Map<Long, String> typeCache = new HashMap<>();
        for (Map.Entry<Long, BFRowLinkDownNode> entry : idAndLinkDownNode.entrySet()) {
            Long id = entry.getKey();
            BFRowLinkDownNode bf = entry.getValue();
            Set<Object> targetBillIds = new HashSet<>();
            Map<BFRowId, BFRowLinkDownNode> tNodes = bf.getTNodes();
            // dealForEight walks the whole downstream tree. The order is flagged when any node at
            // any depth is outside BILLTYPES.
            dealForEight(targetBillIds, tNodes, typeCache);
            // 目标单据id不为空则为已产生下游单据
            if (!targetBillIds.isEmpty()) {
                hasEightTargetOrderIds.add(id);
            }
        }
        return hasEightTargetOrderIds;
    }

    /**
     * Entity numbers of downstream bills that do not count in dealForEight. Besides the eight
     * types filtered in checkIsNormalBillPush, it also holds the two process manufacturing types.
     */
    private static final Set<String> BILLTYPES = ImmutableSet.of("pom_mftstock",
            "sfc_manftech", "om_mftstock", "om_mfttechnics",
            "pom_mrostock",
            "sfc_mromanuftech",
            "pom_mrotool",
            "pom_mroeleccontrol",
            // 流程制造-用料清单
            "prop_mftstock",
            //流程制造-工序计划
            "prop_manftech" );

    /**
     * 是否有8的下推节点
     *
     * @param targetBillIds
     * @param tNodes
     * @param typeCache
     */
    private void dealForEight(Set<Object> targetBillIds, Map<BFRowId, BFRowLinkDownNode> tNodes,
                              Map<Long, String> typeCache) {
        // Recursion stops at leaves, whose child map is null or empty.
        if (tNodes == null || tNodes.size() <= 0) {
            return;
        }
        // 递归判断根据多次下推的单据是否有8的节点,工序计划刚生成的下游单据是8
        for (Map.Entry<BFRowId, BFRowLinkDownNode> entry : tNodes.entrySet()) {
            BFRowId bfRowId = entry.getKey();
            // 获取单据格式号
            String billType = findType(bfRowId, typeCache);
            // A node of a listed type is not recorded, but its children are still visited. For
            // example, order → pom_mftstock → X records X's bill id when X's type is not listed.
            if (!BILLTYPES.contains(billType)) {
                targetBillIds.add(bfRowId.getBillId());
            }
            dealForEight(targetBillIds, entry.getValue().getTNodes(), typeCache);
        }
    }

    /**
     * Maps a row id to the entity number of its main table and memoizes it by table id. A null row
     * id is looked up as table 0.
     */
    private static String findType(BFRowId rowId, Map<Long, String> typeCache) {
        long tableId = 0L;
        if (rowId != null) {
            tableId = rowId.getMainTableId();
        }
        String type = null;
        // Only a non-null cached value is reused, so a table whose entity number is null is loaded
        // again on each call.
        if (typeCache.get(tableId) != null) {
            type = typeCache.get(tableId);
        } else {
            TableDefine tableDefine = ConvertMetaServiceHelper.loadTableDefine(tableId);
            type = tableDefine.getEntityNumber();
            typeCache.put(tableId, type);
        }
        return type;
    }
    /**
     * Returns the orders whose pom_mftstock bills have any downstream bill of any type. The query
     * always targets pom_mftstock, whatever this validator's entity key is.
     */
    private Set<Long> getHasTargetOrderIds(Set<String> orderIds) {
        Set<Long> hasTargetOrderIds = new HashSet<>(orderIds.size());
        String algoKey = this.getClass().getName() + ".getHasTargetOrderIds";
        // 保存方案，存在工序计划，需要以组件清单分录是否生成下游单据判断
        Map<Long, Long> idAndOrderid = new HashMap<>();
        try (DataSet dataset = QueryServiceHelper.queryDataSet(algoKey, "pom_mftstock", "id,orderid",
                new QFilter("orderid", "in", orderIds).toArray(), null)) {
            for (Row row : dataset) {
                // Keyed by component list id, so an order with several component lists appears
                // several times as a value, e.g. {101→1, 102→1}.
                idAndOrderid.put(row.getLong("id"), row.getLong("orderid"));
            }
        }
        Map<Long, BFRowLinkDownNode> idAndLinkDownNode = BFTrackerServiceHelper
                .loadBillLinkDownNodes("pom_mftstock", idAndOrderid.keySet().toArray((new Long[0])), false);
        for (Map.Entry<Long, BFRowLinkDownNode> entry : idAndLinkDownNode.entrySet()) {
            Long id = entry.getKey();
            Long orderid = idAndOrderid.get(id);
            // Once an order is flagged, its remaining component lists are skipped and their trees
            // are not walked.
            if (hasTargetOrderIds(hasTargetOrderIds, orderid)) {
                continue;
            }
            BFRowLinkDownNode bf = entry.getValue();
            Set<Object> targetBillIds = new HashSet<>();
            Map<BFRowId, BFRowLinkDownNode> tNodes = bf.getTNodes();
                // Unlike dealForEight, deal records every descendant bill id, so any downstream
                // bill flags the order.
                deal(targetBillIds, tNodes);
            // 目标单据id不为空则为已产生下游单据
            if (!targetBillIds.isEmpty()) {
                hasTargetOrderIds.add(orderid);
            }
        }
        return hasTargetOrderIds;
    }

    private boolean hasTargetOrderIds(Set<Long> hasTargetOrderIds, Long orderid) {
        return hasTargetOrderIds.contains(orderid);
    }

    private void deal(Set<Object> targetBillIds, Map<BFRowId, BFRowLinkDownNode> tNodes) {
        if (tNodes == null || tNodes.size() <= 0) {
            return;
        }
        // 递归判断根据多次下推的单据是否有目标单据
        for (Map.Entry<BFRowId, BFRowLinkDownNode> entry : tNodes.entrySet()) {
            // Each child is recorded before its subtree is visited, so the set is non-empty
            // whenever the top-level map has any entry; the recursion only adds more ids.
            targetBillIds.add(entry.getKey().getBillId());
            deal(targetBillIds, entry.getValue().getTNodes());
        }
    }

    /**
     * 获取反审核的错误提示
     *
     * @param manufactureBill
     * @param hasEightTargetOrderIds
     * @param idAndErrorMsg
     * @return
     */
    private String checkPushBills(DynamicObject manufactureBill, Set<Long> hasEightTargetOrderIds,
                                  Map<Long, String> idAndErrorMsg) {
        String result = "";
        Long pkValueId = Long.parseLong(manufactureBill.getPkValue().toString());
        //若有生成过下游单据则直接报错
        if (hasEightTargetOrderIds.contains(pkValueId)) {
            // An order flagged by getHasEightTargetOrderIds gets this message, and the map's
            // message for it is then not used.
            result = ResManager.loadKDString("存在下游单据，不能反审核。", "OrderUnAuditOnAddVal_2",
                    "bd-mpdm-opplugin");
        } else {
            // Null when getIdAndErrorMsg recorded nothing for this order.
            result = idAndErrorMsg.get(pkValueId);
        }
        return result;
    }

    /**
     * 检验业务单据的下推单据是否是标准生产/委外组件清单
     *
     * @param manufactureBill
     * @return
     */
    private boolean checkIsNormalBillPush(DynamicObject manufactureBill) {
        // Asks the tracker for the target bills of this bill, grouped by entity number, and drops
        // the eight listed standard types. It returns true when any other type remains. A null
        // bill or a null map gives false.
        boolean result = false;
        if (null != manufactureBill) {
            Map<String, HashSet<Long>> map = BFTrackerServiceHelper.findTargetBills(getEntityKey(),
                    new Long[] {manufactureBill.getLong("id")});
            if (null != map) {
                // removeIf on the key set removes the matching entries from the returned map
                // itself.
                map.keySet().removeIf(key -> StringUtils.equals("pom_mftstock", key)
                        || StringUtils.equals("sfc_manftech", key)
                        || StringUtils.equals("om_mftstock", key)
                        || StringUtils.equals("om_mfttechnics", key)
                        || StringUtils.equals("pom_mrostock", key)
                        || StringUtils.equals("sfc_mromanuftech", key)
                        || StringUtils.equals("pom_mrotool", key)
                        || StringUtils.equals("pom_mroeleccontrol", key));

                if (map.size() > 0) {
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * 获取单据和对应id的提示语，一个单据只有一个提示语
     * @param orderIds
     * @return
     */
    private Map<Long, String> getIdAndErrorMsg(Set<String> orderIds) {
        // Builds at most one message per order id. Orders are first split by the two transaction
        // type flags. Only orders whose flag is false are matched against non-draft component
        // lists and process plans.
        Map<Long, String> idAndErrorMsg = new HashMap<>(orderIds.size());
        List<Long> orderids = orderIds.stream().map(v -> Long.parseLong(v)).collect(Collectors.toList());
        Set<String> isNotAuditStockIds = new HashSet<>();
        Set<String> isNotAuditTechnis = new HashSet<>();
        String algoKey = this.getClass().getName() + ".getIdAndErrorMsg";
        // 通过单据id取出审核生成组件清单、审核生成工序计划
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(algoKey, this.getEntityKey(),
                "id,transactiontype.isauditstock isauditstock,transactiontype.isaudittechnis isaudittechnis",
                new QFilter("id", "in", orderids).toArray(), null)) {
            for (Row row : dataSet) {
                String id = row.getString("id");
                // An order lands in both sets when both flags are false.
                if (!row.getBoolean("isauditstock")) {
                    isNotAuditStockIds.add(id);
                }
                if (!row.getBoolean("isaudittechnis")) {
                    isNotAuditTechnis.add(id);
                }
            }
        }
        List<QFilter> qFilters = new ArrayList<>();
        // Bills with status A are excluded; the message calls the remaining ones non-draft.
        qFilters.add(new QFilter("billstatus", "!=", "A"));
        qFilters.add(new QFilter("orderid", "in", isNotAuditStockIds));
        String billId = "pom_mftstock";
        String billName = ResManager.loadKDString("生产工单", "OrderUnAuditOnAddVal_3", "bd-mpdm-opplugin");
        String stockBillName = ResManager.loadKDString("生产组件清单", "OrderUnAuditOnAddVal_4", "bd-mpdm-opplugin");
        // The defaults serve pom and any other entity key. Only om_mftorder and prop_mftorder
        // switch the queried entity and the names.
        if (StringUtils.equals("om_mftorder", this.getEntityKey())) {
            billName = ResManager.loadKDString("委外工单", "OrderUnAuditOnAddVal_5", "bd-mpdm-opplugin");
            stockBillName = ResManager.loadKDString("委外组件清单", "OrderUnAuditOnAddVal_6", "bd-mpdm-opplugin");
            billId = "om_mftstock";
        } else if(StringUtils.equals("prop_mftorder", this.getEntityKey())){
            billName = ResManager.loadKDString("流程生产工单", "OrderUnAuditOnAddVal_8", "bd-mpdm-opplugin");
            stockBillName = ResManager.loadKDString("流程用料清单", "OrderUnAuditOnAddVal_9", "bd-mpdm-opplugin");
            billId = "prop_mftstock";
        }
        // 是否存在组件清单
        try (DataSet stockDataSet = QueryServiceHelper.queryDataSet(algoKey, billId, "orderid", qFilters.toArray(new QFilter[0]),
                null)) {
            for (Row row : stockDataSet) {
                // Several component lists for one order write the same text, so repeated puts
                // leave the value unchanged.
                idAndErrorMsg.put(row.getLong("orderid"),
                        String.format(
                                ResManager.loadKDString("对应的%1$s存在非暂存状态，%2$s反审核失败。", "OrderUnAuditOnAddVal_7",
                                        "bd-mpdm-opplugin"),
                                stockBillName, billName));
            }
        }
        // The list is reused for the process plan query. Without the clear, the component list
        // conditions would also apply.
        qFilters.clear();
        qFilters.add(new QFilter("billstatus", "!=", "A"));
        qFilters.add(new QFilter("manufactureorderid", "in", isNotAuditTechnis));
        billId = "sfc_manftech";
        billName = ResManager.loadKDString("生产工单", "OrderUnAuditOnAddVal_3", "bd-mpdm-opplugin");
        if (StringUtils.equals("om_mftorder", this.getEntityKey())) {
            billName = ResManager.loadKDString("委外工单", "OrderUnAuditOnAddVal_5", "bd-mpdm-opplugin");
            billId = "om_mfttechnics";
        } else if(StringUtils.equals("prop_mftorder", this.getEntityKey())){
            billName = ResManager.loadKDString("流程生产工单", "OrderUnAuditOnAddVal_8", "bd-mpdm-opplugin");
            billId = "prop_manftech";
        }
        // 是否存在工序计划
        try (DataSet technisDataSet = QueryServiceHelper.queryDataSet(algoKey, billId, "manufactureorderid", qFilters.toArray(new QFilter[0]),
                null)) {
            for (Row row : technisDataSet) {
                // This loop runs after the component list loop, so when an order matches both
                // queries the process plan message replaces the component list one.
                idAndErrorMsg.put(row.getLong("manufactureorderid"),
                        String.format(
                                ResManager.loadKDString("对应的工序计划存在非暂存状态，%1$s反审核失败。", "OrderUnAuditOnAddVal_12",
                                        "bd-mpdm-opplugin"),
                                billName));
            }
        }
        return idAndErrorMsg;
    }

    /**
     * 检验工单生成的下游单据
     *
     * @param manufactureBill
     * @return
     */
    private String checkIsParticularBillPush(DynamicObject manufactureBill) {
        // Per-bill form of the checks in getIdAndErrorMsg. It reads the flags from the bill's own
        // transaction type and runs one exists query per check. It returns the first message
        // found, component list before process plan, or an empty string.
        String result = "";
        if (null != manufactureBill) {
            DynamicObject transactiontype = manufactureBill.getDynamicObject("transactiontype");
            // With no transaction type both flags stay true, so neither query runs and the result
            // is empty.
            boolean isauditstock = true;
            boolean isaudittechnis = true;
            if (null != transactiontype) {
                isauditstock = transactiontype.getBoolean("isauditstock");
                isaudittechnis = transactiontype.getBoolean("isaudittechnis");
            }
            // 审核不生成组件清单时校验组件清单状态
            if (!isauditstock) {
                List<QFilter> qFilterList = new ArrayList<>();
                QFilter qFilter = new QFilter("billstatus", "!=", "A");
                qFilterList.add(qFilter);
                // The key is matched against orderid as a string.
                QFilter orderIdFilter = new QFilter("orderid", "=", manufactureBill.getPkValue().toString());
                qFilterList.add(orderIdFilter);
                String billId = "pom_mftstock";
                String billName = ResManager.loadKDString("生产工单", "OrderUnAuditOnAddVal_3", "bd-mpdm-opplugin");
                String stockBillName = ResManager.loadKDString("生产组件清单", "OrderUnAuditOnAddVal_4", "bd-mpdm-opplugin");
                if (StringUtils.equals("om_mftorder", this.getEntityKey())) {
                    billName = ResManager.loadKDString("委外工单", "OrderUnAuditOnAddVal_5", "bd-mpdm-opplugin");
                    stockBillName = ResManager.loadKDString("委外组件清单", "OrderUnAuditOnAddVal_6", "bd-mpdm-opplugin");
                    billId = "om_mftstock";
                } else if(StringUtils.equals("prop_mftorder", this.getEntityKey())){
                    billName = ResManager.loadKDString("流程生产工单", "OrderUnAuditOnAddVal_8", "bd-mpdm-opplugin");
                    stockBillName = ResManager.loadKDString("流程用料清单", "OrderUnAuditOnAddVal_9", "bd-mpdm-opplugin");
                    billId = "prop_mftstock";
                }
                // exists only reports whether a match is present; no rows are loaded.
                boolean isExist = QueryServiceHelper.exists(billId, qFilterList.toArray(new QFilter[qFilterList.size()]));
                if (isExist) {
                    // Returning here means the process plan check is not reached once a non-draft
                    // component list is found.
                    return String.format(ResManager.loadKDString("对应的%1$s存在非暂存状态，%2$s反审核失败。",
                            "OrderUnAuditOnAddVal_7", "bd-mpdm-opplugin"), stockBillName, billName);
                }
            }
            if (!isaudittechnis) {
                List<QFilter> qFilterList = new ArrayList<>();
                QFilter qFilter = new QFilter("billstatus", "!=", "A");
                qFilterList.add(qFilter);
                QFilter manufactureOrderFilter = new QFilter("manufactureorderid", "=",
                        manufactureBill.getPkValue().toString());
                qFilterList.add(manufactureOrderFilter);
                String billId = "sfc_manftech";
                String billName = ResManager.loadKDString("生产工单", "OrderUnAuditOnAddVal_3", "bd-mpdm-opplugin");
                if (StringUtils.equals("om_mftorder", this.getEntityKey())) {
                    billName = ResManager.loadKDString("委外工单", "OrderUnAuditOnAddVal_5", "bd-mpdm-opplugin");
                    billId = "om_mfttechnics";
                } else if(StringUtils.equals("prop_mftorder", this.getEntityKey())){
                    billName = ResManager.loadKDString("流程生产工单", "OrderUnAuditOnAddVal_8", "bd-mpdm-opplugin");
                    billId = "prop_manftech";
                }
                boolean isExist = QueryServiceHelper.exists(billId, qFilterList.toArray(new QFilter[qFilterList.size()]));
                if (isExist) {
                    return String.format(ResManager.loadKDString("对应的工序计划存在非暂存状态，%1$s反审核失败。",
                            "OrderUnAuditOnAddVal_12", "bd-mpdm-opplugin"), billName);
                }
            }
        }
        return result;
    }
}
