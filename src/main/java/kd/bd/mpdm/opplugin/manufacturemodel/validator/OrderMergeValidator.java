/*
 * Checks whether the selected production work orders may be merged into one. The selected order
 * ids come from the operation option. Four batch lookups run once up front: approved issue, return
 * and supplement documents; routing operations; existing merge orders; and unapproved
 * component-list changes. A first pass over the entities adds per-order errors and gathers each
 * order's transaction type, production org, entrusting dept, bill type and status into sets. A
 * second pass adds an error to every order for each of those sets that holds more than one value.
 */
package kd.bd.mpdm.opplugin.manufacturemodel.validator;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.business.mftorder.OrderMergeHelper;
import kd.bd.mpdm.common.mftorder.utils.JsonUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class OrderMergeValidator extends AbstractValidator {
    private static final Log logger = LogFactory.getLog(OrderMergeValidator.class);

    @Override
    public void validate() {
        // The ids used for the batch lookups come from this option's JSON list, not from
        // dataEntities, so the lookups cover exactly what was selected; the HashSet drops repeated
        // ids.
        String billSelectRowList = getOption().getVariableValue("billSelectRowList");
        Set<Long> orderIds = new HashSet(JsonUtils.jsonToList(billSelectRowList));
        // 查询已经审核的生产领料单、退料单、补料单
        Set<Long> orderOutResult = OrderMergeHelper.queryOrderOut(orderIds);
        // 查询工单对应的工序信息
        Map<Long, List<DynamicObject>> orderTechResult = OrderMergeHelper.queryTechMap(orderIds);

        Set<Long> hasMergeOrders = OrderMergeHelper.queryMergeOrderOut(orderIds);

        // Each of these sets collects one attribute per order, and its size alone later decides
        // mismatch: one distinct value means all orders agree, more than one means they differ.
        Set<String> orderStatus = new HashSet<>(dataEntities.length);
        Set<Long> orderOrg = new HashSet<>(dataEntities.length);
        Set<Long> entrustdeptOrg = new HashSet<>(dataEntities.length);

        Set<Long> exisstockChange = OrderMergeHelper.queryStockChange(orderIds);
        Set<String> orderBillType = new HashSet<>(dataEntities.length);
        Set<Long> orderTrasaction = new HashSet<>(dataEntities.length);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            if (null == dataEntity || null == dataEntity.getDataEntity()) {
                continue;
            }
            DynamicObject orderBill = dataEntity.getDataEntity();
            // The key is parsed from its string form, so this works whatever numeric type the
            // primary key value holds.
            long pkValue = Long.parseLong(orderBill.getPkValue().toString());
            // 组件清单变更校验
            if (exisstockChange.contains(pkValue)) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("工单对应组件清单中存在未审核的组件清单变更单，无法合并。", "OrderMergeValidator_12", "bd-mpdm-opplugin"));
            }
            //校验是否已存在合并工单
            if (hasMergeOrders.size() > 0 && hasMergeOrders.contains(pkValue)) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("已存在合并工单，无法合并。", "OrderMergeValidator_0", "bd-mpdm-opplugin"));
            }
            //校验生产单的生产事务类型是否为内协加工
            DynamicObject transactiontype = orderBill.getDynamicObject("transactiontype");
            if (transactiontype != null && transactiontype.getBoolean("isinnerprocess")) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("生产事务类型为内协加工。", "OrderMergeValidator_1", "bd-mpdm-opplugin"));
            }

            //校验生产单的生产事务类型是否相同
            long transactiontypePk = transactiontype == null ? 0 : Long.parseLong(transactiontype.getPkValue().toString());
            orderTrasaction.add(transactiontypePk);
            //校验生产单生产组织是否相同
            long orgPk = orderBill.getDynamicObject("org") == null ? 0 : Long.parseLong(orderBill.getDynamicObject("org").getPkValue().toString());
            orderOrg.add(orgPk);

            //校验生产单委托组织是否相同
            long entrustdeptorgPk = orderBill.getDynamicObject("entrustdept") == null ? 0 : Long.parseLong(orderBill.getDynamicObject("entrustdept").getPkValue().toString());
            entrustdeptOrg.add(entrustdeptorgPk);
            //校验单据类型是否相同
            String billType = orderBill.getString("billtype");
            orderBillType.add(billType);

            //校验工单状态不能为作废、是否相同
            String billStatus = orderBill.getString("billstatus");
            // Status "D" is rejected outright; any other status is still gathered below, so mixed
            // non-voided statuses fail in the second pass.
            if (StringUtils.equals("D", billStatus)) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("生产工单已作废，只能合并暂存、提交、审核状态的工单。", "OrderMergeValidator_6", "bd-mpdm-opplugin"));
            }
            orderStatus.add(billStatus);

            //校验生产领料单、退料单、补料单
            Long orderId = Long.parseLong(orderBill.getPkValue().toString());
            // The same key as pkValue is parsed again here as a boxed Long, which is then used for
            // the lookups into orderOutResult and orderTechResult.
            if (orderOutResult.contains(orderId)) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("生产工单存在审核状态的生产领料单、生产退料单或者生产补料单，无法合并。", "OrderMergeValidator_8", "bd-mpdm-opplugin"));
            }
            //启用工序管理时校验工序状态
            if (transactiontype != null && transactiontype.getBoolean("isprocedure")) {
                List<DynamicObject> techBills = orderTechResult.get(orderId);
                if (techBills != null && techBills.size() > 0) {
                    for (DynamicObject techBill : techBills) {
                        // 没有工序分录的跳过
                        if (techBill.get("oprentryentity") == null) {
                            continue;
                        }
                        DynamicObjectCollection oprentryentitys = techBill.getDynamicObjectCollection("oprentryentity");
                        // The flag is reset for each routing bill, so an order gets one error per
                        // routing bill that has any operation outside A, B or C; two such bills
                        // give two messages.
                        boolean hasOtherOprStatus = false;
                        for (DynamicObject oprentryentity : oprentryentitys) {
                            String oprstatus = oprentryentity.getString("oprstatus");
                            //校验工序状态，必须为"创建"、"计划"或者"计划确认"
                            if (!StringUtils.equals("A", oprstatus) && !StringUtils.equals("B", oprstatus) && !StringUtils.equals("C", oprstatus)) {
                                hasOtherOprStatus = true;
                            }
                        }
                        if (hasOtherOprStatus) {
                            this.addErrorMessage(dataEntity, ResManager.loadKDString("事务类型启用工序管理，工序状态不为“创建”、“计划”或者“计划确认”时，无法合并。", "OrderMergeValidator_9", "bd-mpdm-opplugin"));
                        }
                    }
                }

            }
            // Every order entry must have task status "A" and business status "A"; each failing
            // entry adds its own message carrying its seq, so one order can collect several
            // errors.
            DynamicObjectCollection orderEntrys = orderBill.getDynamicObjectCollection("treeentryentity");
            for (DynamicObject orderEntry : orderEntrys) {
                int seq = orderEntry.getInt("seq");
                //校验任务状态必须为“未开工”
                String taskstatus = orderEntry.getString("taskstatus");
                if (!StringUtils.equals("A", taskstatus)) {
                    this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("第%1$s行分录任务状态不是未开工。", "OrderMergeValidator_10", "bd-mpdm-opplugin"), seq));
                }

                // 业务状态必须为“正常”
                String bizstatus = orderEntry.getString("bizstatus");
                if (!StringUtils.equals(bizstatus, "A")) {
                    this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("第%1$s行分录业务状态不正常。", "OrderMergeValidator_11", "bd-mpdm-opplugin"), seq));
                }
            }
        }

        // This pass runs only after all sets are filled; its conditions do not depend on the
        // entity, so when any attribute differs, the same error is added to every selected order,
        // not only the odd one out.
        for (ExtendedDataEntity dataEntity : dataEntities) {
            //校验生产事务类型
            if (orderTrasaction.size() > 1) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("生产事务类型不相同，无法生产合并工单。", "OrderMergeValidator_2", "bd-mpdm-opplugin"));
            }
            //校验生产组织是否相同
            if (orderOrg.size() > 1) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("生产组织不相同，无法生成合并工单。", "OrderMergeValidator_3", "bd-mpdm-opplugin"));
            }
            //校验单据类型
            if (orderBillType.size() > 1) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("单据类型不相同，无法生成合并工单。", "OrderMergeValidator_4", "bd-mpdm-opplugin"));
            }

            //校验工单状态
            if (orderStatus.size() > 1) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("状态不相同，无法生成合并工单。", "OrderMergeValidator_7", "bd-mpdm-opplugin"));
            }

            //校验委托组织
            if (entrustdeptOrg.size() > 1) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("委托组织不相同，无法生成合并工单。", "OrderMergeValidator_13", "bd-mpdm-opplugin"));
            }
        }


    }
}
