/*
 * Blocks deletion of orders that still have blocking downstream bills, or whose process plans have
 * left draft status "A". validate gathers every order id and fetches all downstream bills in one
 * BotpUtils call. For pom_mftorder it passes the pom_mftorder and om_mftorder targets to
 * getChildOrderIds; targets that have a parent order are then ignored, as are the bill types in
 * IGNOREBILLS. Any other target left on an order adds an error. The last loop of validate sets the
 * shared fields mfttechnicsEntityId and billName, and checkPushMfttechnicsStatus reads them, so it
 * must run after that loop.
 */
package kd.bd.mpdm.opplugin.manufacturemodel.validator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.common.utils.BotpUtils;
import kd.bos.algo.Algo;
import kd.bos.algo.AlgoContext;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 生产订单删除校验
 */
public class OrderDeleteOnPushVal extends AbstractValidator {

    /**
     * Process-plan entity queried by checkPushMfttechnicsStatus. It stays sfc_manftech unless
     * validate switches it for om_mftorder or pom_mroorder.
     */
    private String mfttechnicsEntityId = "sfc_manftech";
    /**
     * Bill name inserted into the process-plan status error. validate overwrites it with the
     * display name of the entity being validated.
     */
    private String billName = ResManager.loadKDString("生产工单", "OrderDeleteOnPushVal_1", "bd-mpdm-opplugin", new Object[0]);
    /**
     * Downstream bill types that never block deletion. They are stripped from each order's target
     * map before it is tested for remaining keys.
     */
    private static final Set<String> IGNOREBILLS = new HashSet<String>(16) {
        {
            add("pom_mftstock");
            add("sfc_manftech");
            add("om_mftstock");
            add("om_mfttechnics");
            add("pom_mrostock");
            add("sfc_mromanuftech");
            add("pom_mrotool");
            add("prop_mftstock");
            add("prop_manftech");
        }
    };

    @Override
    public void validate() {
        Set<Long> targetOrders = new HashSet<>(16);
        Set<Long> targetOmOrders = new HashSet<>(16);
        Map<Long, Map<String, HashSet<Long>>> maps = new HashMap<>(16);
        List<Long> orderBillIds = new ArrayList<>(16);
        for (ExtendedDataEntity dataEntity : this.getDataEntities()) {
            DynamicObject orderBill = dataEntity.getDataEntity();
            // The pk is read through toString, so a pk whose text is not a long throws
            // NumberFormatException.
            long orderBillId = Long.parseLong(orderBill.getPkValue().toString());
            orderBillIds.add(orderBillId);
        }
        // One batch lookup for all orders. The result maps order id to target entity key to the
        // set of target bill ids; an order with no targets has no entry.
        maps = BotpUtils.findTargetBillsBatch(getEntityKey(), orderBillIds.toArray(new Long[1]));
        for (ExtendedDataEntity dataEntity : this.getDataEntities()) {
            DynamicObject orderBill = dataEntity.getDataEntity();
            long orderBillId = Long.parseLong(orderBill.getPkValue().toString());
            Map<String, HashSet<Long>> map = maps.get(orderBillId);
            if (map != null) {
                Set<String> targetEntitys = map.keySet();
                // Child-order targets are gathered only when validating pom_mftorder. For any
                // other entity childOrderIds stays empty, so every non-ignored target blocks
                // deletion.
                if (StringUtils.equals("pom_mftorder", getEntityKey())
                        && (targetEntitys.contains("pom_mftorder") || targetEntitys.contains("om_mftorder"))) {
                    HashSet<Long> pom_mftorder = map.get("pom_mftorder");
                    if (pom_mftorder != null && pom_mftorder.size() > 0) {
                        targetOrders.addAll(map.get("pom_mftorder"));
                    }
                    HashSet<Long> om_mftorder = map.get("om_mftorder");
                    if (om_mftorder != null && om_mftorder.size() > 0) {
                        targetOmOrders.addAll(map.get("om_mftorder"));
                    }
                }
            }
        }
        Set<Long> childOrderIds = new HashSet<>(16);
        // Fills childOrderIds with those gathered targets whose parentorderid is above zero.
        this.getChildOrderIds(targetOrders, targetOmOrders, childOrderIds);

        for (ExtendedDataEntity dataEntity : this.getDataEntities()) {
            // The name comes from the entity's own type, so the later status message shows the
            // bill type actually being deleted.
            billName = dataEntity.getDataEntity().getDataEntityType().getDisplayName().getLocaleValue();
            if (StringUtils.equals("om_mftorder", getEntityKey())) {
                mfttechnicsEntityId = "om_mfttechnics";
            }
            if (StringUtils.equals("pom_mroorder", getEntityKey())) {
                mfttechnicsEntityId = "sfc_mromanuftech";
            }

            DynamicObject orderBill = dataEntity.getDataEntity();
            Long orderBillId = Long.parseLong(orderBill.getPkValue().toString());
            Map<String, HashSet<Long>> map = maps.get(orderBillId);

            if (null != map && map.size() > 0) {
                // This edits the map held inside maps. Only this method reads that map, so
                // dropping ignored keys affects nothing else.
                map.keySet().removeIf(key -> IGNOREBILLS.contains(key));
                if (childOrderIds.size() > 0) {
                    // An empty fallback set keeps the removeIf below free of nulls. An absent key
                    // then counts as empty and its remove is a no-op.
                    HashSet<Long> targetOrderids = map.get("pom_mftorder") == null ? new HashSet<>(1)
                            : map.get("pom_mftorder");
                    HashSet<Long> targetOmOrderids = map.get("om_mftorder") == null ? new HashSet<>(1)
                            : map.get("om_mftorder");
                    // Example: an order targets pom_mftorder {10, 11} and 10 is a child order.
                    // {11} remains, so the key stays and the order is rejected. If both were
                    // children, the key would be dropped.
                    targetOrderids.removeIf(key -> childOrderIds.contains(key));
                    targetOmOrderids.removeIf(key -> childOrderIds.contains(key));
                    if (targetOrderids.size() < 1) {
                        map.remove("pom_mftorder");
                    }
                    if (targetOmOrderids.size() < 1) {
                        map.remove("om_mftorder");
                    }
                }
                // Whatever key survives the ignore list and the child-order pruning counts as a
                // blocking downstream bill.
                if (map.size() > 0) {
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("存在下游单据，不能删除。", "OrderDeleteOnPushVal_0", "bd-mpdm-opplugin", new Object[0]));
                }
            }
        }
        this.checkPushMfttechnicsStatus();
    }

    /**
     * 获取所有子订单
     */
    private void getChildOrderIds(Set<Long> targetOrders, Set<Long> targetOmOrders, Set<Long> childOrderIds) {
        // try-with-resources closes the AlgoContext, and the DataSets built inside it, even if a
        // query throws.
        try (AlgoContext algo = Algo.newContext()) {
            DataSet dataSet = null;
            DataSet omDataSet = null;
            DataSet allDataSet = null;
            if (targetOrders.size() > 0) {
                QFilter qFilter = new QFilter("id", "in", targetOrders);
                // Only id, billno and parentorderid are read. The same three fields are selected
                // for om_mftorder, so the two sets line up for union.
                dataSet = QueryServiceHelper.queryDataSet(OrderDeleteOnPushVal.class.getName() + "validate",
                        "pom_mftorder", "id,billno,parentorderid", qFilter.toArray(), null);
            }
            if (targetOmOrders.size() > 0) {
                QFilter qFilter = new QFilter("id", "in", targetOmOrders);
                omDataSet = QueryServiceHelper.queryDataSet(OrderDeleteOnPushVal.class.getName() + "validate",
                        "om_mftorder", "id,billno,parentorderid", qFilter.toArray(), null);
            }
            if (dataSet != null && omDataSet != null) {
                // If only one of the two target sets was non-empty, only that query ran and its
                // DataSet is used alone.
                allDataSet = dataSet.union(omDataSet);
            } else if (dataSet != null) {
                allDataSet = dataSet;
            } else if (omDataSet != null) {
                allDataSet = omDataSet;
            }
            if (allDataSet != null) {
                Map<String, Object> params = new HashMap<String, Object>(16);
                // parentid is bound to 0, so the filter keeps rows with parentorderid > 0, that
                // is, orders that have a parent order.
                params.put("parentid", 0L);
                allDataSet = allDataSet.filter("parentorderid > parentid", params);
                for (Row row : allDataSet) {
                    childOrderIds.add(row.getLong("id"));
                }
            }
        }
    }

    /**
     * Uses mfttechnicsEntityId and billName as left by validate. Rejects each order referenced by
     * a process plan whose billstatus is not "A".
     */
    private void checkPushMfttechnicsStatus() {
        // 参数
        List<String> manufactureOrderIds = new ArrayList<>(10);
        for (ExtendedDataEntity extendedDataEntity : this.getDataEntities()) {
            // Ids are compared as strings, both in the query filter and in the matching loop
            // below.
            manufactureOrderIds.add(extendedDataEntity.getBillPkId().toString());
        }
        // 下推单据工序计划:1.状态不为暂存；2.生产订单在此次删除的列表中
        List<QFilter> qFilterList = new ArrayList<>();
        QFilter qFilter = new QFilter("billstatus", "!=", "A");
        qFilterList.add(qFilter);
        QFilter orderIdFilter = new QFilter("manufactureorderid", "in", manufactureOrderIds);
        qFilterList.add(orderIdFilter);
        // Only manufactureorderid is fetched. A single non-draft plan is enough to reject its
        // order.
        DynamicObjectCollection query = QueryServiceHelper.query(mfttechnicsEntityId,
                "manufactureorderid",
                qFilterList.toArray(new QFilter[qFilterList.size()]));

        // 若删除生产订单正在被生成的工序计划引用则不允许删除
        Set<String> reportedOrderIds = new HashSet<>(16);
        if (null != query && query.size() > 0) {
            for (DynamicObject dynamicObject : query) {
                String manufactureorderid = dynamicObject.getString("manufactureorderid");
                // Several plans can reference the same order. reportedOrderIds makes sure each
                // order gets only one message.
                if (reportedOrderIds.contains(manufactureorderid)) {
                    continue;
                }
                // Matches the plan's order id back to its data entity by string equality, so the
                // error is attached to that entity.
                for (ExtendedDataEntity extendedDataEntity : this.getDataEntities()) {
                    String orderId = extendedDataEntity.getBillPkId().toString();
                    if (StringUtils.equals(manufactureorderid, orderId)) {
                        reportedOrderIds.add(orderId);
                        this.addErrorMessage(extendedDataEntity,
                                String.format(ResManager.loadKDString("对应的工序计划存在非暂存状态，%1$s删除失败。",
                                        "OrderDeleteOnPushVal_5", "bd-mpdm-opplugin", new Object[0]),
                                        billName));
                    }
                }
            }
        }
    }

}
