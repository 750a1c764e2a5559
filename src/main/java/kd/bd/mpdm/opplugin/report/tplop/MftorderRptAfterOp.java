/*
 * An operation plugin for three report bills (the keys of entityMap) that ties their audit and
 * unaudit to automatic backflush through the scmc/im business services. On audit,
 * beforeExecuteOperationTransaction runs autoBackFlush for entries whose order transaction type
 * blocks audit on backflush error, and drops the bills whose result carries the failure text.
 * afterExecuteOperationTransaction then runs it for the non-blocking types, reports the returned
 * messages, and asks the service to update backflush status for every summary entry. autoBackFlush
 * maps each report entry to its order and transaction type with one query, builds one parameter
 * map per qualifying entry, and makes one batch call. On unaudit, every summary entry's
 * backflushstatus is set to "D" inside the transaction.
 */
package kd.bd.mpdm.opplugin.report.tplop;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.common.query.helper.TransactionTypeQueryHelper;
import kd.bd.mpdm.opplugin.report.validator.ReportUnBackFlushValidator;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * description: 生产订单报工操作生效后更新相关数据
 *
 */
public class MftorderRptAfterOp extends AbstractOperationServicePlugIn {
    private static final Log logger = LogFactory.getLog(MftorderRptAfterOp.class);
    public static final String POM_MFTORDERREPORT = "pom_mftorderreport";
    public static final String KEY_MFTORDER = "pom_mftorder";

    /**
     * The keys are the bill entities this plugin acts on. Only membership is checked.
     */
    public static Map<String, String> entityMap = new HashMap<String, String>();

    static {
        // Each key maps to itself, so only containsKey matters; every hook below does nothing for
        // any other bill entity.
        entityMap.put("sfc_processreportbill", "sfc_processreportbill");
        entityMap.put(POM_MFTORDERREPORT, POM_MFTORDERREPORT);
        entityMap.put("prop_mftorderreport", "prop_mftorderreport");
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Loads the summary entries and the listed entry fields so that the audit and unaudit
        // handlers can read them and write backflushstatus.
        e.getFieldKeys().add("sumentry");
        e.getFieldKeys().add("sumentry.seq");
        e.getFieldKeys().add("sumentry.processseq");
        e.getFieldKeys().add("sumentry.oprno");
        e.getFieldKeys().add("sumentry.backflushstatus");
    }

    /**
     * description: 操作发生前涉及的校验器注册
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // The validator is added only for the three bill entities in entityMap and applies to
        // every operation, not just audit.
        String entityName = this.billEntityType.getName();
        if (entityMap.containsKey(entityName)) {
            e.addValidator(new ReportUnBackFlushValidator());
        }
    }

    /**
     * description: 执行操作事务前置处理
     */
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        String operationKey = e.getOperationKey();
        String entityName = this.billEntityType.getName();
        // Only audit does this pre-transaction backflush; for other operation keys the valid
        // entity list is left untouched.
        if (entityMap.containsKey(entityName) && StringUtils.equals("audit", operationKey)) {
            //自动倒冲失败的数据，不执行审核
            List<ExtendedDataEntity> failedDataEntitys = new ArrayList<>(10);

            List<ExtendedDataEntity> validExtDataEntities = e.getValidExtDataEntities();
            List<ExtendedDataEntity> successDataEntitys = new ArrayList<>(10);
            // Keyed by primary key so that the bill ids in the service result can be mapped back
            // to their extended entities.
            Map<Object, ExtendedDataEntity> dataEntityMap = new HashMap<>(16);
            for (ExtendedDataEntity dataEntity : e.getValidExtDataEntities()) {
                DynamicObject obj = dataEntity.getDataEntity();
                dataEntityMap.put(obj.getPkValue(), dataEntity);
            }
            // The flags select blocking mode: only entries whose transaction type has backflusherr
            // true are sent, the call is transactional, and a service exception is rethrown and
            // stops the audit.
            Map<Long, String> res = this.autoBackFlush(entityName, e.getDataEntities(), true, true);
            for (Map.Entry<Long, String> entry : res.entrySet()) {
                Long key = entry.getKey();
                String value = entry.getValue();
                // A bill fails only when its message contains the localized text under key
                // MftorderRptAfterOp_0. A bill with any other non-empty message still proceeds to
                // audit.
                if (value.indexOf(ResManager.loadKDString("倒冲失败", "MftorderRptAfterOp_0", "bd-mpdm-opplugin", new Object[0])) != -1) {
                    failedDataEntitys.add(dataEntityMap.get(key));
                    OperateErrorInfo errorInfo = new OperateErrorInfo("AutoBackFlushOp", ErrorLevel.Error, key);
                    // strip removes leading and trailing brackets, so "[msg]" becomes "msg".
                    errorInfo.setMessage(StringUtils.strip(value,"[]"));
                    errorInfo.setTitle(ResManager.loadKDString("倒冲","MftorderRptAfterOp_1",
                            "bd-mpdm-opplugin",new Object[0]));
                    this.getOperationResult().getAllErrorInfo().add(errorInfo);
                }
            }
            //为避免循环中array的删除不受控制，先把需要删除的记录保存到新的删除的集合中
            validExtDataEntities.removeAll(failedDataEntitys);

            // successDataEntitys holds the survivors separately, so clearing the valid list below
            // cannot lose them.
            for (ExtendedDataEntity validExtDataEntitie : validExtDataEntities) {
                successDataEntitys.add(validExtDataEntitie);
            }

            // When every bill failed, the whole operation is cancelled rather than run with an
            // empty list.
            if (validExtDataEntities.isEmpty()) {
                e.cancel = true;
            } else {
                e.getValidExtDataEntities().clear();
                e.getValidExtDataEntities().addAll(successDataEntitys);
            }
        }
    }

    /**
     * description: 执行操作事务后处理
     */
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        String operateKey = e.getOperationKey();
        //执行审核操作后
        String entityName = this.billEntityType.getName();
        logger.info("自动倒冲--entityName---" + entityName);
        // This second pass sends only entries whose transaction type has backflusherr false,
        // non-transactionally, so an error here is reported but never undoes the audit.
        if (entityMap.containsKey(entityName) && StringUtils.equals("audit", operateKey)) {
            Map<Long, String> res = this.autoBackFlush(entityName, e.getDataEntities(), false, false);
            for (Map.Entry<Long, String> entry : res.entrySet()) {
                long key = entry.getKey();
                String value = entry.getValue();
                // Unlike the pre-transaction pass, any non-empty message counts as an error here,
                // whatever its text.
                if (!"".equals(value)) {
                    OperateErrorInfo errorInfo = new OperateErrorInfo("AutoBackFlushOp", ErrorLevel.Error, key);
                    errorInfo.setMessage(StringUtils.strip(value,"[]"));
                    errorInfo.setTitle(ResManager.loadKDString("自动倒冲","MftorderRptAfterOp_2",
                            "bd-mpdm-opplugin",new Object[0]));
                    this.operationResult.addErrorInfo(errorInfo);
                    // With more than one bill in the result, each bill with a message is also
                    // marked successful; with a single bill only the error is recorded. For
                    // example, two bills that both return messages get two errors and two success
                    // ids.
                    if (res.size() > 1) {
                        this.operationResult.addSuccessPkId(key);
                    }
                }
            }
            // Ids of every summary entry are collected, whatever their matertype or whether a
            // backflush parameter was built for them.
            List<Object> orderReportBillEntryIds = new ArrayList<>(16);
            for (DynamicObject dataEntity : e.getDataEntities()) {
                DynamicObjectCollection coll = dataEntity.getDynamicObjectCollection("sumentry");
                coll.forEach(entryObj -> {
                    orderReportBillEntryIds.add(entryObj.getLong("id"));
                });
            }
            logger.info("自动倒冲--MdcBackFlushUpdateBFStatusService---" + orderReportBillEntryIds);
            // The status service is called only when at least one entry exists, passing the entry
            // ids and the bill entity name.
            if (!orderReportBillEntryIds.isEmpty()) {
                DispatchServiceHelper.invokeBizService("scmc", "im",
                        "MdcBackFlushUpdateBFStatusService", "updateBFStatusByEntryId",
                        new Object[]{orderReportBillEntryIds, entityName});
            }
        }
    }

    /**
     * description: 操作开始事务前置处理
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // The base class runs first; the status reset then happens inside the unaudit transaction,
        // so it is saved along with the bill.
        super.beginOperationTransaction(e);
        if (entityMap.containsKey(this.billEntityType.getName()) && StringUtils.equals("unaudit", e.getOperationKey())) {
            for (DynamicObject dataEntity : e.getDataEntities()) {
                DynamicObjectCollection coll = dataEntity.getDynamicObjectCollection("sumentry");
                coll.forEach(entryObj -> {
                    entryObj.set("backflushstatus", "D");
                });
            }
        }
    }

    /**
     * description: 自动倒冲操作
     *
     * @param entityName 标识自动倒冲的来源分录标识
     * @param dataArray sfc_processreportbill 或者 pom_mftorderreport
     * @param bferrFlag true 自动倒冲失败阻断审核	false 自动倒冲失败不阻断审核
     * @param transa true 事务性调用	false 非事务性调用
     */
    private Map<Long, String> autoBackFlush(String entityName, DynamicObject[] dataArray, boolean bferrFlag, boolean transa) {
        //  自动倒冲所需的基础数据
        List<Map<String, Object>> bfParam = new ArrayList<>(10);
        //  用于取生产订单的交易类型和是否倒冲
        Set<Long> mftEntryIds = new HashSet<>(16);
        // Defaults serve sfc_processreportbill and pom_mftorderreport; only prop_mftorderreport
        // switches the order entity, the stock entity and the botpid value passed to the service.
        String orderEntity = "pom_mftorder";
        String stockname = "pom_mftstock";
        String botpid = "932404158450050048";
        if (StringUtils.equals(entityName, "prop_mftorderreport")) {
            orderEntity = "prop_mftorder";
            stockname = "prop_mftstock";
            botpid = "1999940382770658304";
        }
        logger.info("自动倒冲---entityName--" + entityName + "--orderEntity---" + orderEntity);
        for (DynamicObject mftReptBill : dataArray) {
            DynamicObjectCollection mftReptEntrys = mftReptBill.getDynamicObjectCollection("sumentry");
            for (DynamicObject mftReptEntry : mftReptEntrys) {
                // An entry with no order link keeps id 0, which is still added to the set.
                long mftEntryId = 0;
                // The two order-report entities hold the order entry id in the long field
                // mftentryid; sfc_processreportbill holds it as the referenced object
                // manufactureentryid.
                if (StringUtils.equals(entityName, POM_MFTORDERREPORT) || StringUtils.equals(entityName, "prop_mftorderreport")) {
                    mftEntryId = mftReptEntry.getLong("mftentryid");
                } else if (mftReptEntry.getDynamicObject("manufactureentryid") != null) {
                    mftEntryId = mftReptEntry.getDynamicObject("manufactureentryid").getLong("id");
                }
                mftEntryIds.add(mftEntryId);
            }
        }

        Map<Long, DynamicObject> mftOrderIdAndTransactiontypeMap = new HashMap<>(16);
        Map<Long, Long> mftOrderEntryIdAndMftOrderIdMap = new HashMap<>(16);
        // With no entry ids, no query runs, both maps stay empty and no parameters are built
        // below.
        if (!mftEntryIds.isEmpty()) {
            QFilter qFilter = new QFilter("treeentryentity.id", "in", mftEntryIds);
            //  查询报工单涉及的生产订单的交易类型
            Map<Long, DynamicObject> transCacheMap = new HashMap<>(16);
            // Returns one row per matching order entry, with the entry id, order id and
            // transaction type id under the aliases read below.
            try (DataSet ds = QueryServiceHelper.queryDataSet("mmc-MftorderRptAfterOp-autoBackFlush", orderEntity,
                    "treeentryentity.id mftEntryID ,id,transactiontype transactiontypeID",
                    new QFilter[]{qFilter}, "")) {
                while (ds.hasNext()) {
                    Row dsRow = ds.next();
                    Long mftEntryID = dsRow.getLong("mftEntryID");
                    Long transactiontypeID = dsRow.getLong("transactiontypeID");
                    Long orderID = dsRow.getLong("id");
                    //  生产订单分录Id与生产订单Id对应关系
                    mftOrderEntryIdAndMftOrderIdMap.put(mftEntryID, orderID);
                    //  交易类型与生产订单Id对应关系
                    DynamicObject transType = transCacheMap.get(transactiontypeID);
                    if (transType == null) {
                        transType = TransactionTypeQueryHelper.getDataCacheByID(transactiontypeID);
                        transCacheMap.put(transactiontypeID, transType);
                    }
                    // Several entries of one order write the same order id here; since they share
                    // the order's transaction type, the overwrite changes nothing.
                    mftOrderIdAndTransactiontypeMap.put(orderID, transType);
                }
            }
        }

        //  生成自动倒冲参数
        for (DynamicObject mftReptBill : dataArray) {
            DynamicObjectCollection mftReptEntrys = mftReptBill.getDynamicObjectCollection("sumentry");
            for (DynamicObject mftReptEntry : mftReptEntrys) {
                String matertype = mftReptEntry.getString("matertype");
                BigDecimal completqty = mftReptEntry.getBigDecimal("completqty");
                // Only entries with matertype "C" and a completed quantity above zero are
                // backflushed; an entry with completqty 0 or -5 is skipped.
                if (!StringUtils.equals("C", matertype) || completqty.compareTo(BigDecimal.ZERO) <= 0) {
                    continue;
                }
                long orderEntryIdInRptEntry = 0L;
                if (StringUtils.equals(entityName, POM_MFTORDERREPORT) || StringUtils.equals(entityName, "prop_mftorderreport")) {
                    orderEntryIdInRptEntry = mftReptEntry.getLong("mftentryid");
                } else if (mftReptEntry.getDynamicObject("manufactureentryid") != null) {
                    orderEntryIdInRptEntry = mftReptEntry.getDynamicObject("manufactureentryid").getLong("id");
                }

                // An entry whose order entry was not found gets a null orderId and so a null
                // transaction type, and is skipped.
                if (MapUtils.isNotEmpty(mftOrderEntryIdAndMftOrderIdMap)) {
                    Long orderId = mftOrderEntryIdAndMftOrderIdMap.get(orderEntryIdInRptEntry);
                    DynamicObject transactiontype = mftOrderIdAndTransactiontypeMap.get(orderId);
                    if (null != transactiontype) {
                        boolean isbackflush = transactiontype.getBoolean("isbackflush");
                        boolean bferr = transactiontype.getBoolean("backflusherr");
                        // Boolean.compare returns 0 only when bferr equals bferrFlag, so the
                        // pre-transaction call (true) and the post-transaction call (false) split
                        // the entries by the type's backflusherr, and each entry is sent in at
                        // most one of them. The type must also have isbackflush set.
                        if (isbackflush && (0 == Boolean.compare(bferrFlag, bferr))) {
                            //  判断倒冲逻辑
                            Map<String, Object> tempMap = new HashMap<>(12);
                            tempMap.put("id", mftReptBill.getPkValue());
                            tempMap.put("billentity", entityName);
                            tempMap.put("billno", mftReptBill.getString("billno"));
                            tempMap.put("operationkey", "audit");
                            tempMap.put("bferr", bferr);
                            tempMap.put("biztime", mftReptBill.getDate("reportdate"));
                            tempMap.put("ordername", orderEntity);
                            tempMap.put("orderentry", "treeentryentity");
                            tempMap.put("stockname", stockname);
                            tempMap.put("targetname", "im_mdc_mftproorder");
                            tempMap.put("botpid", botpid);
                            Map<String, Object> innerMap = new HashMap<>(5);
                            innerMap.put("entryid", mftReptEntry.getPkValue());
                            innerMap.put("seq", mftReptEntry.getInt("seq"));
                            innerMap.put("orderid", orderId);
                            innerMap.put("orderentryid", orderEntryIdInRptEntry);
                            // The base quantity field name differs by bill: completbsqty for the
                            // two order-report entities, completbaseqty for sfc_processreportbill,
                            // which alone also passes processseq and oprno.
                            if (StringUtils.equals(entityName, POM_MFTORDERREPORT) || StringUtils.equals(entityName, "prop_mftorderreport")) {
                                //  根据报工单父单据判断
                                innerMap.put("baseqty", mftReptEntry.getBigDecimal("completbsqty"));
                            } else {
                                innerMap.put("baseqty", mftReptEntry.getBigDecimal("completbaseqty"));
                                tempMap.put("processseq", mftReptEntry.getString("processseq"));
                                tempMap.put("oprno", mftReptEntry.getString("oprno"));
                            }
                            Map<String, Object> billEntryMap = new HashMap<>(1);
                            // billentry holds exactly one entry, keyed by the entry primary key as
                            // a string.
                            billEntryMap.put(mftReptEntry.getPkValue().toString(), innerMap);
                            tempMap.put("billentry", billEntryMap);
                            bfParam.add(tempMap);
                        }
                    }
                }
            }
        }
        //调用自动倒冲业务服务
        Map<Long, String> res = new HashMap<>(16);
        // With nothing to backflush, an empty map is returned and the service is not called, so
        // neither caller records anything.
        if (null == bfParam || bfParam.isEmpty()) {
            return res;
        }
        try {
            // The service result is cast to a map from bill id to message. The handlers treat an
            // empty string as no message and match the failure text inside the rest.
            res = (Map<Long, String>) DispatchServiceHelper.invokeBizService("scmc", "im",
                    "MdcCheckMftorderService", "batchAutoBackFlush", new Object[]{bfParam, transa});
        } catch (KDBizException ex) {
            // In blocking mode the service exception is rethrown as a KDBizException with error
            // code "MdcCheckMftorderService", aborting the audit. Otherwise its message is added
            // as an Info-level entry and the empty map is returned.
            if (bferrFlag) {
                throw new KDBizException(new ErrorCode("MdcCheckMftorderService",
                        ex.getMessage() != null ? ex.getMessage() : ex.toString()),
                        new Object[]{ex});
            }
            OperateErrorInfo errorInfo = new OperateErrorInfo();
            errorInfo.setLevel(ErrorLevel.Info);
            errorInfo.setMessage(ex.getMessage() != null ? ex.getMessage() : ex.toString());
            errorInfo.setTitle(ResManager.loadKDString("自动倒冲","MftorderRptAfterOp_2",
                    "bd-mpdm-opplugin",new Object[0]));
            this.operationResult.addErrorInfo(errorInfo);
        }
        return res;
    }

    /**
     * Appends the mftentryid of each entry with matertype "C" to the caller's list. It reads the
     * long field, so it suits the two order-report entities, not the manufactureentryid reference
     * used by sfc_processreportbill.
     */
    private void setWipQty(DynamicObjectCollection sumColls, List<Long> orderEntryIdList) {
        for (DynamicObject dyn : sumColls) {
            if (!dyn.getString("matertype").equals("C")) {
                continue;
            }
            orderEntryIdList.add(dyn.getLong("mftentryid"));
        }
    }

}
