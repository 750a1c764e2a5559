/*
 * Decides whether component lists may be updated from their orders. It collects the order-line
 * ids, maps each list's primary key as a string to its entity, and reports every list that
 * OrderOpUtils.getStockLock returns. It then runs one query on the matching order type to find
 * lines flagged noextendbom. A per-entity pass builds one combined message from the order-status
 * and transaction-type checks, the downstream-bill tracker and the noextendbom set, while
 * collecting ids of lists the tracker did not flag. Those ids are finally looked up in a table
 * chosen by the list type, and each hit gets a separate error.
 */
package kd.bd.mpdm.opplugin.manufacturemodel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bd.mpdm.common.mftorder.utils.OrderOpUtils;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;

public class StockUpdateOnAddVal extends AbstractValidator {

    private static final Log logger = LogFactory.getLog(StockUpdateOnAddVal.class);

    @Override
    public void validate() {
        //更新的标准：工单的业务状态必须为 "A" 正常，且组件清单不存在下游单据。
        Set<Long> orderEntryIds = new HashSet<>(10);
        Set<Long> orderEntryIdsNoExBom = new HashSet<>(10);
        // Keys are strings because getStockLock takes and returns string ids; the lookup below
        // depends on both using the same String.valueOf form of the primary key.
        Map<String,ExtendedDataEntity> stockIds = new HashMap<>(16);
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
            stockIds.put(String.valueOf(dataEntity.getPkValue()),extendedDataEntity);
        }
        // Locked lists get an error but are not skipped, so the later checks can add further
        // messages for them.
        List<String> stockLockIdList= OrderOpUtils.getStockLock(new ArrayList<>(stockIds.keySet()));
        if (!stockLockIdList.isEmpty()){
            for(String stockId:stockLockIdList){
                DynamicObject dataEntity=stockIds.get(stockId).getDataEntity();
                this.addErrorMessage(stockIds.get(stockId),String.format(ResManager.loadKDString("组件清单[%1$s]正在被编辑或操作。", "StockUpdateOnAddVal_12", "", new Object[0]), dataEntity.getString("billno")));
            }
        }

        if (orderEntryIds.size() > 0) {
            QFilter qf = new QFilter("treeentryentity.id", "in", orderEntryIds);
            if ("pom_mftorder".equals(entityType)) {
                // The pom query also reads totalsplitqty; in both branches only id and noextendbom
                // are used.
                try (DataSet dataSet = QueryServiceHelper.queryDataSet("StockSplitVal", entityType, "treeentryentity.id,treeentryentity.noextendbom,treeentryentity.sourcebilltype,treeentryentity.totalsplitqty,treeentryentity.srcsplitbillseq", qf.toArray(), null);) {
                    for (Row row : dataSet) {
                        Long orderEntryid = row.getLong("treeentryentity.id");
                        Boolean noextendbom = row.getBoolean("treeentryentity.noextendbom");
                        if (noextendbom) {
                            orderEntryIdsNoExBom.add(orderEntryid);
                        }
                    }
                }
            } else if ("om_mftorder".equals(entityType)) {
                try (DataSet dataSet = QueryServiceHelper.queryDataSet("StockSplitVal", entityType, "treeentryentity.id,treeentryentity.noextendbom,treeentryentity.sourcebilltype,treeentryentity.srcsplitbillseq", qf.toArray(), null);) {
                    for (Row row : dataSet) {
                        Long orderEntryid = row.getLong("treeentryentity.id");
                        Boolean noextendbom = row.getBoolean("treeentryentity.noextendbom");
                        if (noextendbom) {
                            orderEntryIdsNoExBom.add(orderEntryid);
                        }
                    }
                }
            }
        }
        // After the loop this holds the type of the last entity processed. The batch-level table
        // check below picks its table from it, so the batch is expected to be one type.
        String entityName= null;
        Set<Long> stockid = new HashSet<>(16);
        for (int i=0;i<this.dataEntities.length;i++){
        StringBuilder err = new StringBuilder(300);
        DynamicObject  stock = this.dataEntities[i].getDataEntity();
        entityName = stock.getDataEntityType().getName();
        //简单委外组件清单不做校验
        if ("om_componentlist".equals(entityName)) {
            logger.info("是简单委外组件清单。");
            // Returning here ends validate, so later entities and the batch-level table check are
            // skipped.
            return;
        }
        this.validMftOrder(stock, err);
        boolean isPush = false;
        // The tracker is asked only when the order checks passed. Example: a list whose order line
        // is not status A gets the status error, isPush stays false, and its id still goes into
        // the table lookup below.
        if("".equals(err.toString()) && BFTrackerServiceHelper.isPush(entityName,(Long) stock.getPkValue())){
            err.append(ResManager.loadKDString("存在下游单据", "StockUpdateOnAddVal_0", "bd-mpdm-opplugin", new Object[0]));
            isPush = true;
        }
        //过滤掉存在下游单据的组件清单
        if (!isPush){
            stockid.add(stock.getLong("id"));
        }

        // pom_mrostock lists skip the noextendbom check.
        if ("pom_mftstock".equals(entityName) || "om_mftstock".equals(entityName)) {
            DynamicObject orderentryf7 = stock.getDynamicObject("orderentryid");
            if (null != orderentryf7) {
                long orderEntryid = orderentryf7.getLong("id");
                 if (orderEntryIdsNoExBom.contains(orderEntryid)) {
                    err.append(ResManager.loadKDString("生产工单行的“不展开BOM”为是", "StockUpdateOnAddVal_15", "bd-mpdm-opplugin", new Object[0]));
                 }
            }
        }
        if (!"".equals(err.toString())){
            // Full-width comma separates the collected reasons from the "update failed" suffix.
            err.append("，");
            err.append(ResManager.loadKDString("更新失败。", "StockUpdateOnAddVal_1", "bd-mpdm-opplugin", new Object[0]));
            this.addErrorMessage(this.dataEntities[i],err.toString());
        }
        }

        // Maintenance lists are left out of the table lookup, and the table is chosen from the
        // last entity's type.
        if(!stockid.isEmpty()&& !"pom_mrostock".equals(entityName)){
            Set<Long> hasStockChangeId = new HashSet<>(16);
            SqlBuilder sql = new SqlBuilder();
            Set<String> stockIdStrs = stockid.stream().map(k -> k.toString()).collect(Collectors.toSet());
            if (StringUtils.equals("pom_mftstock",entityName)) {
                sql.appendIn("select fstockid from t_pom_xmanustockentry_b where fstockid",stockIdStrs.toArray());
            }
            else if (StringUtils.equals("om_mftstock",entityName)){
                sql.appendIn("select fstockid from t_om_xmftstockentry_a where fstockid",stockIdStrs.toArray());
            }
            // Runs as raw SQL through the scm route.
            try (DataSet dataSets = DB.queryDataSet(this.getClass().getName()+"validate", DBRoute.of("scm"), sql)) {
                while (dataSets.hasNext()) {
                    // fstockid is read as a string and parsed back to long so it matches
                    // stock.getLong("id") below.
                    hasStockChangeId.add(Long.parseLong(dataSets.next().getString("fstockid")));
                }
            }
            if(!hasStockChangeId.isEmpty()){
                // This error is added as its own message, so a list can carry both this and the
                // combined message above.
                for (int i=0;i<this.dataEntities.length;i++){
                    StringBuilder err = new StringBuilder(100);
                    DynamicObject stock = this.dataEntities[i].getDataEntity();
                    if(hasStockChangeId.contains(stock.getLong("id"))){
                        err.append(ResManager.loadKDString("下游单据存在，更新失败。", "StockUpdateOnAddVal_11", "bd-mpdm-opplugin", new Object []{}));
                        this.addErrorMessage(this.dataEntities[i],err.toString());
                    }
                }
            }
        }

    }

    /**
     * Joins reasons with a full-width comma and no leading separator; appending "A" then "B" to an
     * empty builder gives "A，B".
     */
    private void addError(StringBuilder err, String errorStr) {
        if ("".equals(err.toString())) {
            err.append(errorStr);
        } else {
            err.append("，");
            err.append(errorStr);
        }
    }

    /**
     * Appends order-level reasons to err. A missing order line leaves bizstatus empty, which fails
     * the "A" test. pom_mrostock lists are checked on the transaction type's expandstock, all
     * other lists on stockmaterials, each required to be "A".
     */
    private void validMftOrder(DynamicObject stock, StringBuilder err) {

        String entityName = stock.getDataEntityType().getName();
        DynamicObject orderEntry =stock.getDynamicObject("orderentryid");
        DynamicObject transactionType =stock.getDynamicObject("transactiontypeid");
        String stockmaterials = transactionType.getString("stockmaterials");//用料清单须为“按BOM展开”
        String bizstatus = "";
        if (orderEntry != null) {
            bizstatus = orderEntry.getString("bizstatus");//工单的业务状态必须为 正常
        }
        if (!"A".equals(bizstatus)) {
            this.addError(err, ResManager.loadKDString("工单的业务状态不为“正常”", "StockUpdateOnAddVal_8", "bd-mpdm-opplugin", new Object[0]));
        }
        if (entityName.equals("pom_mrostock")) {
            if (!"A".equals(transactionType.getString("expandstock"))){
                this.addError(err, ResManager.loadKDString("组件清单展开不为工卡", "StockUpdateOnAddVal_10", "bd-mpdm-opplugin", new Object[0]));
            }
        } else {
            if (!"A".equals(stockmaterials)) {
                this.addError(err, ResManager.loadKDString("用料清单不为“按BOM展开”", "StockUpdateOnAddVal_9", "bd-mpdm-opplugin", new Object[0]));
            }
        }
    }


}
