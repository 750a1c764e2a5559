/*
 * Decides whether operation plans may be synchronised with their routing. A first pass gathers the
 * work order entry ids the plans point to and queries one work order entity for them. It sorts the
 * ids into three sets: entries that came from a split, entries that do not expand the BOM, and
 * entries sourced from a schedule plan. A second pass checks each plan's status, its operation
 * split quantities, those sets and the merge records, and it can add several errors to one plan.
 */
package kd.bd.mpdm.opplugin.manuftech.validator;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.Set;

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
 * 工序计划同步工艺路线校验器
 */

public class ManuftechSyncValidator extends AbstractValidator {
    @Override
    public void validate()
    {
        Set<Long> orderEntryIds = new HashSet<>(10);
        // Defaults to the production work order. The entity name of a plan in the batch can switch
        // it, and the last such plan decides which single entity is queried for all ids.
        String entityType="pom_mftorder";
        Set<Long> orderEntryIdsBySplit   = new HashSet<>(10);
        Set<Long> orderEntryIdsNoExBom   = new HashSet<>(10);
        Set<Long> orderEntryIdsSourcePlan   = new HashSet<>(10);

        for (ExtendedDataEntity extendedDataEntity : this.dataEntities){
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            if("om_mfttechnics".equals(dataEntity.getDataEntityType().getName()))
            {
                entityType="om_mftorder";
            }else if("prop_manftech".equals(dataEntity.getDataEntityType().getName())){
                entityType="prop_mftorder";
            }
            // Plans without a linked work order entry add no id here.
            DynamicObject orderentryf7 = dataEntity.getDynamicObject("mftentryseq");
            if(null!=orderentryf7){
                orderEntryIds.add(orderentryf7.getLong("id"));
            }
        }

        if(orderEntryIds.size()>0){
            // 条件：按工单分录 ID 查询
            QFilter qf = new QFilter(
                    "treeentryentity.id",
                    "in",
                    orderEntryIds
            );
            try (DataSet dataSet = QueryServiceHelper.queryDataSet("ManuftechSyncValidator",entityType, "treeentryentity.id,treeentryentity.noextendbom,treeentryentity.sourcebilltype,treeentryentity.srcsplitbillnumber", qf.toArray(), null)) {
                for (Row row : dataSet) {
                    String srcsplitbillnumber=row.getString("treeentryentity.srcsplitbillnumber");
                    Long orderEntryid=row.getLong("treeentryentity.id");
                    // A non-empty split bill number marks the entry as produced by a split.
                    if(StringUtils.isNotEmpty(srcsplitbillnumber))
                    {
                        orderEntryIdsBySplit.add(orderEntryid);
                    }
                    Boolean noextendbom =  row.getBoolean("treeentryentity.noextendbom");
                    if(noextendbom)
                    {
                        orderEntryIdsNoExBom.add(orderEntryid);
                    }
                    String sourceBillType=row.getString("treeentryentity.sourcebilltype");
                    // Entries sourced from mps_scheduleplan are exempt from the split rule below.
                    if(StringUtils.equals("mps_scheduleplan",sourceBillType))
                    {
                        orderEntryIdsSourcePlan.add(orderEntryid);
                    }
                }
            }
        }

        // 校验单据
        for (int i = 0; i < this.dataEntities.length; i++) {
            DynamicObject obj = this.dataEntities[i].getDataEntity();
            // 校验单据状态
            if ((!"A".equals(obj.get("billstatus")))) {
                // Only bills in status A may be synchronised.
                addErrorMessage(this.dataEntities[i], ResManager.loadKDString("单据状态不为暂存。", "ManuftechSyncValidator_0", "bd-mpdm-opplugin", new Object[0]));
            }
            //校验是否已进行拆分
            DynamicObjectCollection oprentryentitys = obj.getDynamicObjectCollection("oprentryentity");
            for (DynamicObject oprentry : oprentryentitys) {
                // One message per plan is enough, so the scan stops at the first operation with a
                // split quantity above zero.
                if (oprentry.getBigDecimal("oprtotalsplitqty").compareTo(BigDecimal.ZERO) > 0) {
                    addErrorMessage(this.dataEntities[i], ResManager.loadKDString("执行过工序拆分的工序计划不允许同步工艺路线。", "ManuftechSyncValidator_1", "bd-mpdm-opplugin", new Object[0]));
                    break;
                }
            }

            //校验是否为拆分产生的数据
            DynamicObject orderentryf7 = obj.getDynamicObject("mftentryseq");
            // A missing entry gives id 0, which matches none of the queried sets. An entry marked
            // as not expanding the BOM gets only that message, even if it also came from a split.
            long orderEntryid = orderentryf7 == null ? 0L : orderentryf7.getLong("id");
            // 不展开BOM的校验优先
            if(orderEntryIdsNoExBom.contains(orderEntryid))
            {
                addErrorMessage(this.dataEntities[i], ResManager.loadKDString("生产工单行的“不展开BOM”为是，不允许同步工艺路线。", "ManuftechSyncValidator_4", "bd-mpdm-opplugin", new Object[0]));
            }else if (null != orderentryf7 && orderEntryIdsBySplit.contains(orderentryf7.getLong("id")) && !orderEntryIdsSourcePlan.contains(orderEntryid)) {
                // Reached only for split entries not sourced from a schedule plan; a split entry
                // whose source type is mps_scheduleplan passes.
                addErrorMessage(this.dataEntities[i], ResManager.loadKDString("拆分产生的工序计划不允许同步工艺路线。", "ManuftechSyncValidator_2", "bd-mpdm-opplugin", new Object[0]));
            }


            //校验是否为合并产生的数据
            long orderid;
            // A null or blank manufactureorderid gives 0, which skips the merge lookup.
            if (obj.get("manufactureorderid") != null && !StringUtils.equals("",obj.getString("manufactureorderid").trim())) {
                orderid = Long.parseLong(obj.getString("manufactureorderid"));
            } else {
                orderid = 0L;
            }
            if (0L != orderid) {
                QFilter qFilter = new QFilter("mergeorderid", "=", orderid);
                // A plan whose work order appears as mergeorderid in any pom_ordermerge record
                // counts as produced by a merge.
                boolean exists = QueryServiceHelper.exists("pom_ordermerge", qFilter.toArray());
                if (exists) {
                    addErrorMessage(this.dataEntities[i], ResManager.loadKDString("合并工单产生的工序计划不允许同步工艺路线。", "ManuftechSyncValidator_3", "bd-mpdm-opplugin", new Object[0]));
                }
            }
        }
    }
}
