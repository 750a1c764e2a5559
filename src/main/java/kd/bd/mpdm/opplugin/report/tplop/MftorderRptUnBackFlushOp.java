/*
 * Reverses backflushing for manufacturing and process report bills. Inside the operation
 * transaction it reads report entry ids from the option variable "unBackFlushEntryPks" and finds
 * the im_mdc_mftproorder bills whose entries point back to those ids. It then unaudits and deletes
 * each such bill, and the first failure throws and stops the run. After each bill it calls the
 * remote status-update service, then makes one batchBackFlushClose call with a map from report
 * entry id to manufacturing order entry id. onPreparePropertys must add the sumentry fields,
 * because delBackFlush reads them from the loaded data entities.
 */
package kd.bd.mpdm.opplugin.report.tplop;

import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

import org.apache.commons.lang.StringUtils;

public class MftorderRptUnBackFlushOp extends AbstractOperationServicePlugIn {
    private static Log logger = LogFactory.getLog(MftorderRptUnBackFlushOp.class);

    /**
     * Only the keys are checked, as the set of entity types this plugin acts on, and each key maps
     * to itself.
     */
    public static Map<String, String> entityMap = new HashMap<>();

    static {
        entityMap.put("sfc_processreportbill", "sfc_processreportbill");
        entityMap.put("pom_mftorderreport", "pom_mftorderreport");
        entityMap.put("prop_mftorderreport", "prop_mftorderreport");
        entityMap.put("prop_processreportbill", "prop_processreportbill");
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // These keys are added so the data entities passed to beginOperationTransaction carry the
        // sumentry id, seq, mftentryid and manufactureentryid, and the billno, that delBackFlush
        // reads.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("sumentry");
        fieldKeys.add("sumentry.mftentryid");
        fieldKeys.add("sumentry.completbsqty");
        fieldKeys.add("sumentry.seq");
        fieldKeys.add("sumentry.manufactureentryid");
        fieldKeys.add("sumentry.backflushstatus");
        fieldKeys.add("billno");
        fieldKeys.add("bookdate");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        String entityName = this.billEntityType.getName();
        // Any other entity type passes through without error and without backflush reversal.
        if (!entityMap.containsKey(entityName)) {
            return;
        }
        // A missing or blank variable means the operation runs with no reversal at all.
        String unBackFlushEntryPks = getOption().getVariableValue("unBackFlushEntryPks");
        if (StringUtils.isNotBlank(unBackFlushEntryPks)) {
            logger.info(String.format("MftorderRptUnBackFlushOp：beginOperationTransaction->start:[unBackFlushEntryPks:%s]", unBackFlushEntryPks));
            // The variable must be a JSON array of numbers, e.g. "[101,102]" becomes [101, 102].
            List<Long> mftOrderRptEntryPkValues = JSONArray.parseArray(unBackFlushEntryPks, Long.class);
            QFilter qfilter = new QFilter("billentry.srcbillentryid", "in", mftOrderRptEntryPkValues);
            DynamicObject[] mftProOrders = BusinessDataServiceHelper.load("im_mdc_mftproorder",
                    "id,billno,billentry.srcbillid,billentry.srcbillentryid",
                    new QFilter[]{qfilter});
            // At least one of the given ids has to match an order entry, or the whole operation is
            // rejected.
            if (null == mftProOrders || mftProOrders.length <= 0) {
                throw new KDBizException(ResManager.loadKDString("当前所选数据行都未倒冲，不支持反倒冲。", "MftorderRptUnBackFlushOp_0", "bd-mpdm-opplugin", new Object[0]));
            }
            delBackFlush(entityName, mftProOrders, e.getDataEntities());
        }
    }

    /**
     * Each order is processed in turn. Its first entry's source id is matched to a sumentry row of
     * the operated bills, to get the order entry id, seq and bill number. The order is then
     * unaudited and deleted, and its pair is added to bfParam. The close service is called once
     * after the loop.
     */
    private void delBackFlush(String entityName, DynamicObject[] mftProOrders, DynamicObject[] mftOrderReportBills) {
        Map<Object, Object> bfParam = new HashMap(16);
        // Starts as "B" and becomes "C" when a matched entry belongs to an entity other than the
        // two mftorderreport types, staying "C" for the rest of the call.
        String sourcebillentry = "B";
        for (DynamicObject mftProOrder : mftProOrders) {
            // If no sumentry row matches, these defaults remain, so the error text shows seq 0
            // with an empty bill number and bfParam maps the id to 0.
            long mftOrderEntryId = 0L;
            int seq = 0;
            String billNo = "";
            long mftOrderRptEntryIdInProOrder = 0L;
            DynamicObjectCollection mftProOrderEntrys = mftProOrder.getDynamicObjectCollection("billentry");
            if (null != mftProOrderEntrys && mftProOrderEntrys.size() > 0) {
                // Only the first order entry is used to find the source report entry.
                DynamicObject mftProOrderEntry = mftProOrderEntrys.get(0);
                mftOrderRptEntryIdInProOrder = mftProOrderEntry.getLong("srcbillentryid");
                for (DynamicObject mftOrderReportBill : mftOrderReportBills) {
                    DynamicObjectCollection mftOrderReportEntrys = mftOrderReportBill.getDynamicObjectCollection("sumentry");
                    for (DynamicObject mftOrderReportEntry : mftOrderReportEntrys) {
                        long mftOrderRptEntryIdTemp = Long.parseLong(mftOrderReportEntry.getPkValue().toString());
                        if (mftOrderRptEntryIdTemp == mftOrderRptEntryIdInProOrder) {
                            // The two mftorderreport types store the order entry id directly in
                            // mftentryid, while the others hold a reference in manufactureentryid
                            // whose id is read.
                            if (StringUtils.equals(entityName, "pom_mftorderreport") || StringUtils.equals(entityName, "prop_mftorderreport")) {
                                mftOrderEntryId = mftOrderReportEntry.getLong("mftentryid");
                            } else {
                                sourcebillentry = "C";
                                mftOrderEntryId = mftOrderReportEntry.getDynamicObject("manufactureentryid").getLong("id");
                            }
                            seq = mftOrderReportEntry.getInt("seq");
                            billNo = mftOrderReportBill.getString("billno");
                            // The break leaves only the entry loop, so the remaining bills are
                            // still scanned and a later match would overwrite these values.
                            break;
                        }
                    }
                }
            }
            // An empty string from unBackFlush means the unaudit and the delete both succeeded.
            String errInfo = unBackFlush(mftProOrder.getLong("id"), mftProOrder.getString("billno"));
            if (!"".equals(errInfo)) {
                // Orders already handled earlier in this loop have been unaudited and deleted
                // before this exception is thrown.
                throw new KDBizException(String.format(ResManager.loadKDString("%1$s:第%2$s行分录反倒冲失败：%3$s", "MftorderRptUnBackFlushOp_5", "bd-mpdm-opplugin", new Object[0]), new Object[] { billNo, seq, errInfo }));
            }

            // Every sumentry id of every operated bill is collected, not only the matched ones,
            // and the same list is rebuilt and sent for each order.
            List<Object> orderReportBillEntryIds = new ArrayList<>(16);
            for (DynamicObject mftOrderReportBill : mftOrderReportBills) {
                DynamicObjectCollection coll = mftOrderReportBill.getDynamicObjectCollection("sumentry");
                coll.forEach(entry -> orderReportBillEntryIds.add(entry.getLong("id")));
            }
            if (!orderReportBillEntryIds.isEmpty()) {
                DispatchServiceHelper.invokeBizService("scmc", "im", "MdcBackFlushUpdateBFStatusService",
                        "updateBFStatusByEntryId", new Object[] { orderReportBillEntryIds, billEntityType.getName() });
            }
            // Keyed by report entry id, e.g. {101=5001}, so two orders pointing at the same report
            // entry leave one pair.
            bfParam.put(mftOrderRptEntryIdInProOrder, mftOrderEntryId);
        }
        if (bfParam.size() > 0)
            try {
                logger.info(String.format("MftorderRptUnBackFlushOp：unBackFlush->invokeBizService->start:[bfParam:%s]", new Object[] { bfParam.toString() }));
                // Only prop_mftorderreport uses prop_mftstock; the other three types fall back to
                // pom_mftstock.
                String stockentity = "pom_mftstock";
                if ("prop_mftorderreport".equals(this.billEntityType.getName()))
                    stockentity = "prop_mftstock";
                DispatchServiceHelper.invokeBizService("scmc", "im", "MdcCheckMftorderService", "batchBackFlushClose", new Object[] { bfParam, sourcebillentry, stockentity });
                logger.info("MftorderRptUnBackFlushOp：unBackFlush->invokeBizService->end:");
            } catch (Exception ex) {
                // Any failure of the remote call is rethrown as a business exception. The message
                // is taken from getMessage, or from toString when that is null, and the original
                // exception is passed along as an argument.
                throw new KDBizException(new ErrorCode("MftorderRptUnBackFlushOp", String.format(ResManager.loadKDString("库存生成倒冲关闭方法接口[scmc.im.MdcCheckMftorderService->batchBackFlushClose]调用失败，原因：%1$s", "MftorderRptUnBackFlushOp_6", "bd-mpdm-opplugin", new Object[0]), new Object[] {
                        (ex.getMessage() != null) ? ex.getMessage() : ex.toString() })), new Object[] { ex });
            }
    }

    /**
     * Unaudits one im_mdc_mftproorder bill and deletes it only if the unaudit succeeded. It
     * returns "" on success, otherwise a localized message naming the bill and the step that
     * failed.
     */
    private String unBackFlush(Long id, String billno) {
        String result = "";
        List<Long> mftProOrderPKList = new ArrayList<>();
        mftProOrderPKList.add(id);
        OperateOption auditOption = OperateOption.create();
        // These flags are passed as the string "true" so the unaudit runs without warnings or
        // interaction prompts.
        auditOption.setVariableValue("ignorewarn", String.valueOf(true));
        auditOption.setVariableValue("ignoreinteraction", String.valueOf(true));
        auditOption.setVariableValue("strictvalidation", String.valueOf(true));
        logger.info(String.format("MftorderRptUnBackFlushOp：unBackFlush->unAudit->start:[mftProOrderPKList:%s;billno:%s]", new Object[] { id, billno }));
        OperationResult unAuditResult = OperationServiceHelper.executeOperate("unaudit", "im_mdc_mftproorder", mftProOrderPKList.toArray(), auditOption);
        if (!unAuditResult.isSuccess()) {
            result = String.format(ResManager.loadKDString("反审核倒冲领料单%1$s失败：%2$s", "MftorderRptUnBackFlushOp_7", "bd-mpdm-opplugin", new Object[0]), new Object[] { billno, getErrDetail(unAuditResult) });
        } else {
            logger.info(String.format("MftorderRptUnBackFlushOp：unBackFlush->delete->start:[mftProOrderPKList:%s]", new Object[] { id }));
            OperationResult delResult = OperationServiceHelper.executeOperate("delete", "im_mdc_mftproorder", mftProOrderPKList.toArray(), OperateOption.create());
            // The list holds one id, so deletion counts as failed when no id comes back as
            // successful.
            if (delResult.getSuccessPkIds().size() < mftProOrderPKList.size())
                result = String.format(ResManager.loadKDString("删除倒冲领料单%1$s失败。", "MftorderRptUnBackFlushOp_8", "bd-mpdm-opplugin", new Object[0]), new Object[] { billno });
        }
        return result;
    }

    /**
     * Joins the result's overall message with each error or validation message, with no separator
     * between them.
     */
    private String getErrDetail(OperationResult optResult) {
        StringBuilder errDetail = new StringBuilder();
        errDetail.append(optResult.getMessage());
        for (IOperateInfo errInfo : optResult.getAllErrorOrValidateInfo())
            errDetail.append(errInfo.getMessage());
        return errDetail.toString();
    }
}
