/*
 * Blocks the update of production component lists whose order line came from a restructuring bill,
 * unless that line also traces to a schedule plan. It first gathers the order-line ids referenced
 * by the batch and runs one query on the production order's tree entries to read their source bill
 * types, sorting the ids into two sets. A second pass over the same entities checks each
 * production component list against those sets and records at most one error message per entity.
 */
package kd.bd.mpdm.opplugin.manufacturemodel;

import java.util.HashSet;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class StockUpdateGZValidator extends AbstractValidator {
    @Override
    public void validate() {

        Set<Long> orderEntryIds = new HashSet<>(10);
        Set<Long> orderEntryIdsBySplit = new HashSet<>(10);
        Set<Long> orderEntryIdsSourcePlan = new HashSet<>(10);
        // Default order type; it switches to om_mftorder once any entity is an om_mftstock, and
        // only pom_mftorder is queried below, so for such a batch both sets stay empty and no
        // error is raised.
        String  entityType = "pom_mftorder";
        for (ExtendedDataEntity extendedDataEntity : this.dataEntities) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            if ("om_mftstock".equals(dataEntity.getDataEntityType().getName())) {
                entityType = "om_mftorder";
            }
            DynamicObject orderentryf7 = dataEntity.getDynamicObject("orderentryid");
            if (null != orderentryf7) {
                orderEntryIds.add(orderentryf7.getLong("id"));
            }
        }
        if (!orderEntryIds.isEmpty()) {
            // One IN filter covers every referenced line, so the order is read once per batch
            // rather than once per entity.
            QFilter qf = new QFilter("treeentryentity.id", "in", orderEntryIds);
            if ("pom_mftorder".equals(entityType)) {
                try (DataSet dataSet = QueryServiceHelper.queryDataSet("StockSplitVal", entityType, "treeentryentity.id,treeentryentity.noextendbom,treeentryentity.sourcebilltype,treeentryentity.totalsplitqty,treeentryentity.srcsplitbillseq", qf.toArray(), null);) {
                    for (Row row : dataSet) {
                        Long orderEntryid = row.getLong("treeentryentity.id");
                        String sourceBillType = row.getString("treeentryentity.sourcebilltype");

                        // Each row carries a single source type, so a line lands in at most one of
                        // the two sets.
                        if (StringUtils.equals("pom_restructurbill", sourceBillType)) {
                            orderEntryIdsBySplit.add(orderEntryid);
                        }
                        if (StringUtils.equals("mps_scheduleplan", sourceBillType)) {
                            orderEntryIdsSourcePlan.add(orderEntryid);
                        }

                    }
                }
            }
        }
        for (int i=0;i<this.dataEntities.length;i++){
            StringBuilder err = new StringBuilder(300);
            DynamicObject  stock = this.dataEntities[i].getDataEntity();
            String entityName = stock.getDataEntityType().getName();
            //简单委外组件清单不做校验
            if ("om_componentlist".equals(entityName)) {
                // This returns from validate itself, so entities later in the batch are not
                // checked either.
                return;
            }
            if ("pom_mftstock".equals(entityName)) {
                DynamicObject orderentryf7 = stock.getDynamicObject("orderentryid");
                if (null != orderentryf7) {
                    long orderEntryid = orderentryf7.getLong("id");
                    if (orderEntryIdsBySplit.contains(orderEntryid) && !orderEntryIdsSourcePlan.contains(orderEntryid)) {
                        err.append(ResManager.loadKDString("改制产生的组件清单不允许更新组件清单", "StockUpdateGZValidator_0", "bd-mpdm-opplugin", new Object[0]));
                    }
                }
            }
            // Non-empty text means a check failed; the common "update failed" suffix is added
            // before reporting.
            if (!"".equals(err.toString())){
                err.append(",");
                err.append(ResManager.loadKDString("更新失败。", "StockUpdateGZValidator_1", "bd-mpdm-opplugin", new Object[0]));
                this.addErrorMessage(this.dataEntities[i],err.toString());
            }
        }
    }

}
