/*
 * Checks and applies status changes on manufacturing order entries for operation keys such as
 * transmit, beginwork, endwork, hangup, shut, keep, cancel and their reversals. The entries taking
 * part come from a string of "billno,entryid" pairs joined by "@@@", held in the OperateOption
 * variable "operateOption". AtomUtilsOp validates one bill for a key and returns the messages it
 * collects. saveData writes the new statuses, copies them to child entries through
 * updateStatusByMainProduct and saves changed bills in one batch. searchDownOrderIds caches
 * downstream material-bill entry ids in the same OperateOption for AtomUtilsOp's untransmit check,
 * and other helpers chain transmit into begin work, adjust stock quantities and compare close book
 * dates with the accounting close date.
 */
package kd.bd.mpdm.opplugin.manutemplet;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bd.mpdm.business.helper.CostRelateHelper;
import kd.bd.mpdm.business.mftorder.MftOrderModTimeUtils;
import kd.bd.mpdm.business.mftorder.OrderBookDateService;
import kd.bd.mpdm.common.manuftech.utils.ChangeMroTechnicsBillEntryStatus;
import kd.bd.mpdm.common.mftorder.enums.ManuBillBizStatusEnum;
import kd.bd.mpdm.common.mftorder.enums.ManuBillPlanStatusEnum;
import kd.bd.mpdm.common.mftorder.enums.ManuBillTaskStatusEnum;
import kd.bd.mpdm.common.mftorder.utils.MPDMMftGenStocksUtils;
import kd.bd.mpdm.common.mftorder.utils.OrderOpUtils;
import kd.bd.mpdm.common.query.helper.TransactionTypeQueryHelper;
import kd.bd.mpdm.common.service.GetAcctCloseDate;
import kd.bd.mpdm.common.utils.AcctOrgUtil;
import kd.bd.mpdm.common.utils.DateUtils;
import kd.bd.mpdm.common.utils.MpdmDyObjUtils;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.param.AppParam;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.servicehelper.workflow.EventServiceHelper;

/**
 * Holds only static members. The single field is the logger, so calls share no state except what
 * travels through OperateOption variables and the DynamicObjects passed in.
 */
public class AtomServiceUtilsOp {

    private static final Log logger = LogFactory.getLog(AtomServiceUtilsOp.class);

    /**
     * 单据操作校验
     *
     * @param dataEntity 单据实体
     * @param key        操作key
     * @return 校验结果
     */
    public static String AtomUtilsOp(Map<Long, DynamicObject> orderMap, ExtendedDataEntity dataEntity, String key,
                                     OperateOption context, int up, Set<Long> orderEntryIdsWithUnAuditXBill, Map<String, List<String>> selectRowMap) {
        // Returns an empty string when the bill passes, otherwise localized messages, most ending
        // in a newline. A missing option, an empty selection, an unaudited bill, a missing
        // transaction type and untransmit technics errors return at once. Per-entry failures are
        // appended while the loop goes on, so all failing rows of the bill are reported together.
        // Row numbers in messages are j + 1, the entry's position in treeentryentity, not its
        // place in the selection.
        logger.info("AtomUtilsOp 校验--------" + key);
        StringBuilder errors = new StringBuilder();
        DynamicObject row = dataEntity.getDataEntity();
        String name = row.getDataEntityType().getName();
        // The option is guarded first because it is read below for the selection, downstream ids,
        // ishandbeginwork, opkeyname and the close lists. No bill data is examined when it is
        // null.
        if (null == context) {
            String info = ResManager.loadKDString("生产工单：context参数传递异常。",
                    "AtomServiceUtilsOp_107", "bd-mpdm-opplugin", new Object[]{}) + "\n";
            errors.append(info);
            return errors.toString();
        }
        // Only the presence of the raw selection is tested here; the entry ids actually checked
        // come from selectRowMap, keyed by bill number.
        String selectRowStr = context.getVariableValue("operateOption");
        if (null == selectRowStr || "".equals(selectRowStr)) {
            String info = ResManager.loadKDString("生产工单：未选中数据。",
                    "AtomServiceUtilsOp_108", "bd-mpdm-opplugin", new Object[]{}) + "\n";
            errors.append(info);
            return errors.toString();
        }
        Long billPkId = (Long) row.getPkValue();
        String billno = row.getString("billno");
        String billStatus = row.getString("billstatus");

        // An absent bill number yields an empty list rather than null, which ends validation with
        // the incomplete-data message.
        List<String> entityentryidList = getBillSelectRowInfo(selectRowMap, billno);
        if (entityentryidList.size() < 1) {
            String info = ResManager.loadKDString("数据不完整。",
                    "AtomServiceUtilsOp_109", "bd-mpdm-opplugin", new Object[]{}) + "\n";
            errors.append(info);
            return errors.toString();
        }
        // Every key except calmaterial needs billstatus "C", the value the message treats as
        // audited. calmaterial has no case in the switch below, so only the product-type and
        // transaction-type checks apply to it.
        if (!"calmaterial".equals(key) && !"C".equals(billStatus)) {
            String info = ResManager.loadKDString("未审核。",
                    "AtomServiceUtilsOp_110", "bd-mpdm-opplugin", new Object[]{}) + "\n";
            errors.append(info);
            return errors.toString();
        }

        // Before any entry is checked, untransmit asks the technics-plan service to validate
        // un-release for the plans linked to all entries of the bill, not only the selected ones.
        // Only a List result is examined; a result of any other type, or null when no plan is
        // linked, skips these checks. The first message matching one of the three resource texts
        // ends validation for the whole bill.
        if ("untransmit".equals(key)) {
            Object checkAutoDoUnReleaseValResult = autoDoRelease(row, row.getDynamicObject("transactiontype"), "autoDoUnReleaseVal");
            if(checkAutoDoUnReleaseValResult instanceof List) {
                List<String> list = (List<String>) checkAutoDoUnReleaseValResult;
                if (list != null && list.size() > 0) {
                    for (String str : list) {
                        if (str.contains(ResManager.loadKDString("存在下游单据",
                                "AtomServiceUtilsOp_44", "bd-mpdm-opplugin", new Object[]{}))) {
                            String info = ResManager.loadKDString("工单反下达失败，工序计划存在下游单据。",
                                    "AtomServiceUtilsOp_111", "bd-mpdm-opplugin", new Object[]{}) + "\n";
                            errors.append(info);
                            return errors.toString();
                        }
                        // The pattern is the resource text with its placeholder filled by "]", so
                        // it matches a message where a bracketed value is directly followed by the
                        // rest of that text.
                        if (str.contains(String.format(ResManager.loadKDString("%s已作废",
                                "AtomServiceUtilsOp_46", "bd-mpdm-opplugin", new Object[]{}), "]"))) {
                            String info = ResManager.loadKDString("工单反下达失败，工序计划已作废。",
                                    "AtomServiceUtilsOp_112", "bd-mpdm-opplugin", new Object[]{}) + "\n";
                            errors.append(info);
                            return errors.toString();
                        }
                        // This substring is also the tail of the message built in getTechnicsService
                        // (AtomServiceUtilsOp_144), which is how an operation-status error from
                        // the technics service is caught here. Both resource texts must stay
                        // aligned, or an untransmit with released operations passes validation.
                        if (str.contains(ResManager.loadKDString("不能存在下达、开工、完工、关闭状态。",
                                "AtomServiceUtilsOp_60", "bd-mpdm-opplugin", new Object[]{}))) {
                            errors.append(str);
                            return errors.toString();
                        }
                    }
                }
            }
        }
        // Every earlier failure returned, so errors is still empty here: a bill whose id is
        // missing from orderMap passes without any entry checks.
        if (!orderMap.containsKey(billPkId)) {
            logger.info("AtomUtilsOp 校验结束--------");
            return errors.toString();
        }
        // Entry statuses are read from the orderMap copy of the bill, not from dataEntity; the
        // init-bill branch of beginwork also writes taskstatus into this copy.
        DynamicObject manubill = orderMap.get(billPkId);
        DynamicObjectCollection entryCol = manubill.getDynamicObjectCollection("treeentryentity");

        //获取下游单据分录id
        Set<Long> nextproIds = getDownOrderIds(context, "im_mdc_mftproorder_BT_S");
        Set<Long> nextfeedIds = getDownOrderIds(context, "im_mdc_mftfeedorder_BT_R");
        Set<Long> nextreturnIds = getDownOrderIds(context, "im_mdc_mftreturnorder_BT_S_R");
        //获取当前工单关联的事务类型
        for (String entityentryid : entityentryidList) {
            for (int j = 0; j < entryCol.size(); j++) {
                DynamicObject entry = entryCol.get(j);
                if (entry == null || !entry.getPkValue().toString().equals(entityentryid)) {
                    continue;
                }
                String planstatus = entry.getString("planstatus");
                String taskstatus = entry.getString("taskstatus");
                String bizstatus = entry.getString("bizstatus");
                String productty = entry.getString("producttype");

                // Only entries with producttype "C", the main product per the message, are checked
                // further; a selected entry of any other type is reported and skipped.
                if (!"C".equals(productty)) {
                    String info = String.format(ResManager.loadKDString("第%1$s行分录操作失败，原因：产品类型不为主产品。",
                            "AtomServiceUtilsOp_125", "bd-mpdm-opplugin", new Object[]{}), j + 1) + "\n";
                    errors.append(info);
                    continue;
                }
                // The header's transaction type is reloaded through the cache by id to get the
                // full record. A missing header value ends validation immediately, returning any
                // messages earlier rows already added.
                DynamicObject billTransactionType = (DynamicObject) manubill.get("transactiontype");
                if (billTransactionType == null) {
                    String info = String.format(ResManager.loadKDString("第%1$s行生产事物类型未找到。",
                            "AtomServiceUtilsOp_126", "bd-mpdm-opplugin", new Object[]{}), j + 1) + "\n";
                    errors.append(info);
                    return errors.toString();
                }
                DynamicObject transactiontype = TransactionTypeQueryHelper.getDataCacheByID(billTransactionType.getPkValue());
                // Procedure management is read once per entry; it blocks a manual beginwork and
                // any unbeginwork outside pom_mroorder.
                boolean isprocedure = transactiontype.getBoolean("isprocedure");

                // Each case checks plan, task and business status for its key and appends at most
                // one message for the entry. Keys without a case, such as calmaterial and error,
                // add nothing here.
                switch (key) {
                    case "transmit":
                        // Transmit needs plan status PLAN or PLANSURE, task NOBEGINWORK and
                        // business NORMAL; any other combination is logged and reported.
                        if ((ManuBillPlanStatusEnum.PLANSURE.getValue().equals(planstatus) ||
                                ManuBillPlanStatusEnum.PLAN.getValue().equals(planstatus)) &&
                                ManuBillTaskStatusEnum.NOBEGINWORK.getValue().equals(taskstatus) &&
                                ManuBillBizStatusEnum.NORMAL.getValue().equals(bizstatus)) {
                            break;
                        }
                        logger.info(String.format("AtomUtilsOp--------planstatus=%s,taskstatus=%s,bizstatus=%s",
                                planstatus, taskstatus, bizstatus));
                        // info is declared inside this case, but a switch is one block, so later
                        // cases assign and reuse this variable. Moving the declaration breaks
                        // those cases.
                        String info = String.format(ResManager.loadKDString("第%1$s行分录下达失败，原因：不满足计划状态为计划或计划确认，任务状态为未开工，业务状态为正常。",
                                "AtomServiceUtilsOp_127", "bd-mpdm-opplugin", new Object[]{}), j + 1) + "\n";
                        errors.append(info);
                        break;
                    case "untransmit":
                        // Untransmit needs plan TRANSMIT, task NOBEGINWORK and business NORMAL
                        // before the downstream bills are looked at.
                        if (!(ManuBillPlanStatusEnum.TRANSMIT.getValue().equals(planstatus) &&
                                ManuBillTaskStatusEnum.NOBEGINWORK.getValue().equals(taskstatus) &&
                                ManuBillBizStatusEnum.NORMAL.getValue().equals(bizstatus))) {
                            info = String.format(ResManager.loadKDString("第%1$s行分录反下达失败，原因：不满足计划状态为下达，任务状态为未开工，业务状态为正常。",
                                    "AtomServiceUtilsOp_129", "bd-mpdm-opplugin", new Object[]{}), j + 1) + "\n";
                            errors.append(info);
                            break;
                        }
                        // The cached downstream ids are the manuentryid values of downstream
                        // material bills, which are the order entry ids those bills reference. A
                        // plain membership test on the entry's pk therefore tells whether picking,
                        // feeding or return bills already exist.
                        boolean existsNextpro = false;
                        boolean existsNextfeed = false;
                        boolean existsNextreturn = false;
                        StringBuilder strError = new StringBuilder();
                        if (entry != null) {
                            Object pkValue = entry.getPkValue();
                            existsNextpro = nextproIds.contains(pkValue);
                            existsNextfeed = nextfeedIds.contains(pkValue);
                            existsNextreturn = nextreturnIds.contains(pkValue);
                            if (existsNextpro) {
                                strError.append(ResManager.loadKDString("生产领料单、 ",
                                        "AtomServiceUtilsOp_7", "bd-mpdm-opplugin", new Object[]{}));
                            }
                            if (existsNextfeed) {
                                strError.append(ResManager.loadKDString("生产补料单、 ",
                                        "AtomServiceUtilsOp_8", "bd-mpdm-opplugin", new Object[]{}));
                            }
                            if (existsNextreturn) {
                                strError.append(ResManager.loadKDString("生产退料单、 ",
                                        "AtomServiceUtilsOp_9", "bd-mpdm-opplugin", new Object[]{}));
                            }
                            if (strError.length() > 0) {
                                // Each name resource ends with a separator plus a space, two
                                // characters, which are cut from the joined list. With picking and
                                // return found, the final two characters are removed, leaving the
                                // two names joined by one separator.
                                String substring = strError.toString().substring(0, strError.length() - 2);
                                info = String.format(ResManager.loadKDString("第%1$s行分录反下达失败，原因：已存在下游单据%2$s。",
                                        "AtomServiceUtilsOp_128", "bd-mpdm-opplugin", new Object[]{}), j + 1, substring) + "\n";
                                errors.append(info);
                                // continue moves to the next entry; here it has the same effect as
                                // break, since nothing follows the switch in the loop body.
                                continue;
                            }
                        }
                        break;
                    case "beginwork":
                        // Any option value other than "1" counts as not manual, and that includes
                        // a missing variable, which keeps the "0" default.
                        String ishandbeginwork = "0";
                        if (context.containsVariable("ishandbeginwork")) {
                            ishandbeginwork = context.getVariableValue("ishandbeginwork");
                        }
                        logger.info("开工 ishandbeginwork：" + ishandbeginwork + "isprocedure：" + isprocedure);
                        // pom_mroorder bills may also start from task status "G", which saveData
                        // sets on multransmit, and they skip the manual-start procedure-management
                        // block.
                        if ("pom_mroorder".equals(name)) {
                            if (!(ManuBillPlanStatusEnum.TRANSMIT.getValue().equals(planstatus) &&
                                    (ManuBillTaskStatusEnum.NOBEGINWORK.getValue().equals(taskstatus) || "G".equals(taskstatus)) &&
                                    ManuBillBizStatusEnum.NORMAL.getValue().equals(bizstatus))) {
                                info = String.format(ResManager.loadKDString("第%1$s行分录开工失败，原因：不满足计划状态为%2$s，任务状态为未开工、重下达，业务状态为%3$s。",
                                        "AtomServiceUtilsOp_146", "bd-mpdm-opplugin", new Object[]{}),
                                        j + 1, ManuBillPlanStatusEnum.TRANSMIT.getName(), ManuBillBizStatusEnum.NORMAL.getName()) + "\n";
                                errors.append(info);
                                break;
                            }
                        } else {
                            // For other entities, a manual start (ishandbeginwork "1") is refused
                            // when the transaction type enables procedure management, before the
                            // status rule is checked.
                            if ("1".equals(ishandbeginwork) && isprocedure) {
                                info = String.format(ResManager.loadKDString("第%1$s行分录不能手工开工，原因：启用工序管理，不允许手工开工。",
                                        "AtomServiceUtilsOp_130", "bd-mpdm-opplugin", new Object[]{}), j + 1) + "\n";
                                errors.append(info);
                                break;
                            }

                            if (!(ManuBillPlanStatusEnum.TRANSMIT.getValue().equals(planstatus) &&
                                    ManuBillTaskStatusEnum.NOBEGINWORK.getValue().equals(taskstatus) &&
                                    ManuBillBizStatusEnum.NORMAL.getValue().equals(bizstatus))) {
                                info = String.format(ResManager.loadKDString("第%1$s行分录开工失败，原因：不满足计划状态为%2$s，任务状态为%3$s，业务状态为%4$s。",
                                        "AtomServiceUtilsOp_131", "bd-mpdm-opplugin", new Object[]{}),
                                        j + 1, ManuBillPlanStatusEnum.TRANSMIT.getName(), ManuBillTaskStatusEnum.NOBEGINWORK.getName(), ManuBillBizStatusEnum.NORMAL.getName()) + "\n";
                                errors.append(info);
                                break;
                            }
                        }
                        //判断是否存在未审核的变更表单
                        if (null != orderEntryIdsWithUnAuditXBill && orderEntryIdsWithUnAuditXBill.contains(entry.getLong("id"))) {
                            info = String.format(ResManager.loadKDString("第%1$s行分录开工失败，原因：存在未审核的工单变更单。",
                                    "AtomServiceUtilsOp_132", "bd-mpdm-opplugin", new Object[]{}), j + 1) + "\n";
                            errors.append(info);
                            break;
                        }
                        // Starting is refused while the recorded transmit time still lies in the
                        // future, unless the transaction type starts work on transmit.
                        Date transmittime = entry.getDate("transmittime");
                        boolean transmitbeginwork = transactiontype.getBoolean("transmitbeginwork");
                        if (!transmitbeginwork && null != transmittime && transmittime.after(new Date())) {
                            info = String.format(ResManager.loadKDString("第%1$s行分录开工失败，原因：开工时间不能早于下达时间。",
                                    "AtomServiceUtilsOp_133", "bd-mpdm-opplugin", new Object[]{}), j + 1) + "\n";
                            errors.append(info);
                            break;
                        }
                        //录入期初数据时,开工之前自动判断任务状态是否为部分完工
                        boolean isinitbill = manubill.containsProperty("isinitbill") && manubill.getBoolean("isinitbill");
                        if (isinitbill) {
                            BigDecimal quainwaqty = entry.getBigDecimal("quainwaqty");
                            BigDecimal unquainwaqty = entry.getBigDecimal("unquainwaqty");
                            BigDecimal scrinwaqty = entry.getBigDecimal("scrinwaqty");
                            BigDecimal baseqty = entry.getBigDecimal("baseqty");
                            BigDecimal sum = quainwaqty.add(unquainwaqty).add(scrinwaqty);
                            if (sum.compareTo(BigDecimal.ZERO) > 0 && sum.compareTo(baseqty) < 0) {
                                entry.set("taskstatus", ManuBillTaskStatusEnum.SOMEENDWORK.getValue());
                                break;
                            } else if (sum.compareTo(baseqty) >= 0) {
                                entry.set("taskstatus", ManuBillTaskStatusEnum.ENDWORK.getValue());
                            }
                        }
                        break;
                    // For pom_mroorder, a valid status still needs no unaudited downstream report.
                    // Order reports are searched first, then process reports, and only the first
                    // kind found is reported, naming the bills and the operation name from the
                    // opkeyname variable. These messages carry no trailing newline.
                    case "endwork":
                        if ("pom_mroorder".equals(name)) {
                            if (ManuBillPlanStatusEnum.TRANSMIT.getValue().equals(planstatus) &&
                                    (ManuBillTaskStatusEnum.BEGINWORK.getValue().equals(taskstatus) ||
                                            ManuBillTaskStatusEnum.SOMEENDWORK.getValue().equals(taskstatus)) &&
                                    ManuBillBizStatusEnum.NORMAL.getValue().equals(bizstatus)) {
                                //判断下游是否存在未审核的工单汇报单或工序汇报单
                                String mftentryidExist = findOrderReportExistNoAudit("sumentry.mftentryid", entry.getPkValue(), "pom_mftorderreport");
                                String mroorderentryidExist = findOrderReportExistNoAudit("sumentry.mroorderentryid", entry.getPkValue(), "sfc_processreportbill");
                                String endworkName = context.getVariableValue("opkeyname");
                                if (mftentryidExist != null) {
                                    info = String.format(ResManager.loadKDString("%1$s：下游存在未审核的检修工单汇报单%2$s，不允许%3$s。", "AtomServiceUtilsOp_156", "bd-mpdm-opplugin", new Object[0]), manubill.getString("billno"), mftentryidExist, endworkName);
                                    errors.append(info);
                                } else if (mroorderentryidExist != null) {
                                    info = String.format(ResManager.loadKDString("%1$s：下游存在未审核的检修工序汇报单%2$s，不允许%3$s。", "AtomServiceUtilsOp_157", "bd-mpdm-opplugin", new Object[0]), manubill.getString("billno"), mroorderentryidExist, endworkName);
                                    errors.append(info);
                                }
                                break;
                            }
                            info = String.format(ResManager.loadKDString("第%1$s行分录完工失败，原因：不满足计划状态为%2$s，任务状态为%3$s，业务状态为%4$s。",
                                    "AtomServiceUtilsOp_135", "bd-mpdm-opplugin", new Object[]{}),
                                    j + 1, ManuBillPlanStatusEnum.TRANSMIT.getName(), ManuBillTaskStatusEnum.BEGINWORK.getName(), ManuBillBizStatusEnum.NORMAL.getName()) + "\n";
                            errors.append(info);
                            break;
                        }
                        // Other entities need plan TRANSMIT, task BEGINWORK or SOMEENDWORK, and
                        // business NORMAL, with no downstream report check.
                        if (ManuBillPlanStatusEnum.TRANSMIT.getValue().equals(planstatus) &&
                                (ManuBillTaskStatusEnum.BEGINWORK.getValue().equals(taskstatus) ||
                                        ManuBillTaskStatusEnum.SOMEENDWORK.getValue().equals(taskstatus)) &&
                                ManuBillBizStatusEnum.NORMAL.getValue().equals(bizstatus)) {
                            break;
                        }
                        info = String.format(ResManager.loadKDString("第%1$s行分录完工失败，原因：不满足计划状态为%2$s，任务状态为%3$s，业务状态为%4$s。",
                                "AtomServiceUtilsOp_135", "bd-mpdm-opplugin", new Object[]{}),
                                j + 1, ManuBillPlanStatusEnum.TRANSMIT.getName(), ManuBillTaskStatusEnum.BEGINWORK.getName(), ManuBillBizStatusEnum.NORMAL.getName()) + "\n";

                        errors.append(info);
                        break;
                    // Unendwork applies the same rule in both branches: plan TRANSMIT, task
                    // ENDWORK, business NORMAL.
                    case "unendwork":
                        if ("pom_mroorder".equals(name)) {
                            if (ManuBillPlanStatusEnum.TRANSMIT.getValue().equals(planstatus) &&
                                    ManuBillTaskStatusEnum.ENDWORK.getValue().equals(taskstatus) &&
                                    ManuBillBizStatusEnum.NORMAL.getValue().equals(bizstatus)) {
                                break;
                            }
                            info = String.format(ResManager.loadKDString("第%1$s行分录反完工失败，原因：不满足计划状态为%2$s，任务状态为%3$s，业务状态为%4$s。",
                                    "AtomServiceUtilsOp_137", "bd-mpdm-opplugin", new Object[]{}),
                                    j + 1, ManuBillPlanStatusEnum.TRANSMIT.getName(), ManuBillTaskStatusEnum.ENDWORK.getName(), ManuBillBizStatusEnum.NORMAL.getName()) + "\n";
                            errors.append(info);
                            break;
                        }
                        if (ManuBillPlanStatusEnum.TRANSMIT.getValue().equals(planstatus) &&
                                ManuBillTaskStatusEnum.ENDWORK.getValue().equals(taskstatus) &&
                                ManuBillBizStatusEnum.NORMAL.getValue().equals(bizstatus)) {
                            break;
                        }
                        info = String.format(ResManager.loadKDString("第%1$s行分录反完工失败，原因：不满足计划状态为%2$s，任务状态为%3$s，业务状态为%4$s。",
                                "AtomServiceUtilsOp_137", "bd-mpdm-opplugin", new Object[]{}),
                                j + 1, ManuBillPlanStatusEnum.TRANSMIT.getName(), ManuBillTaskStatusEnum.ENDWORK.getName(), ManuBillBizStatusEnum.NORMAL.getName()) + "\n";
                        errors.append(info);
                        break;
                    // Hangup accepts any task status except NOBEGINWORK while business is NORMAL.
                    // Unhangup below uses the same plan and task rule but needs business HANGUP.
                    case "hangup":
                        if (ManuBillPlanStatusEnum.TRANSMIT.getValue().equals(planstatus) &&
                                !ManuBillTaskStatusEnum.NOBEGINWORK.getValue().equals(taskstatus) &&
                                ManuBillBizStatusEnum.NORMAL.getValue().equals(bizstatus)) {
                            break;
                        }
                        info = String.format(ResManager.loadKDString("第%1$s行分录挂起失败，原因：不满足计划状态为%2$s，任务状态为开工/完工，业务状态为%3$s。",
                                "AtomServiceUtilsOp_138", "bd-mpdm-opplugin", new Object[]{}),
                                j + 1, ManuBillPlanStatusEnum.TRANSMIT.getName(), ManuBillBizStatusEnum.NORMAL.getName()) + "\n";
                        errors.append(info);
                        break;
                    case "unhangup":
                        if (ManuBillPlanStatusEnum.TRANSMIT.getValue().equals(planstatus) &&
                                !ManuBillTaskStatusEnum.NOBEGINWORK.getValue().equals(taskstatus) &&
                                ManuBillBizStatusEnum.HANGUP.getValue().equals(bizstatus)) {
                            break;
                        }
                        info = String.format(ResManager.loadKDString("第%1$s行分录反挂起失败，原因：不满足计划状态为%2$s，任务状态为%3$s/%4$s/%5$s，业务状态为%6$s。",
                                "AtomServiceUtilsOp_139", "bd-mpdm-opplugin", new Object[]{}),
                                j + 1, ManuBillPlanStatusEnum.TRANSMIT.getName(),
                                ManuBillTaskStatusEnum.BEGINWORK.getName(),
                                ManuBillTaskStatusEnum.SOMEENDWORK.getName(),
                                ManuBillTaskStatusEnum.ENDWORK.getName(),
                                ManuBillBizStatusEnum.HANGUP.getName()) + "\n";
                        errors.append(info);
                        break;
                    // Shut only rejects an already closed entry. Otherwise it records the entry id
                    // in the option under forceclose or autoclose, depending on the transaction
                    // type, putting it in front with "@@@": closing entries 11 then 12 leaves
                    // "12@@@11". saveData itself closes only force-close entries.
                    case "shut":
                        if ("C".equals(bizstatus)) {
                            info = String.format(ResManager.loadKDString("第%1$s行分录不能关闭，原因：业务状态已经为关闭。",
                                    "AtomServiceUtilsOp_140", "bd-mpdm-opplugin", new Object[]{}), j + 1) + "\n";
                            errors.append(info);
                            break;
                        }

                        Boolean isforceclose = transactiontype.getBoolean("isforceclose");
                        if (isforceclose) {
                            String forceclose = entityentryid;
                            if (context.containsVariable("forceclose")) {
                                forceclose = forceclose + "@@@" + context.getVariableValue("forceclose");
                            }
                            context.setVariableValue("forceclose", forceclose);
                        } else {
                            String autoclose = entityentryid;
                            if (context.containsVariable("autoclose")) {
                                autoclose = autoclose + "@@@" + context.getVariableValue("autoclose");
                            }
                            context.setVariableValue("autoclose", autoclose);
                        }
                        break;
                    case "unshut":
                        // Unshut needs business status "C". It is also refused when checkCloseDate
                        // returns true in its first element, and the message then shows both dates
                        // as yyyy-MM-dd.
                        if (!"C".equals(bizstatus)) {
                            info = String.format(ResManager.loadKDString("第%1$s行分录不能反关闭，原因：业务状态不为关闭。",
                                    "AtomServiceUtilsOp_141", "bd-mpdm-opplugin", new Object[]{}), j + 1) + "\n";
                            errors.append(info);
                            break;
                        }

                        // Indexes 1 and 2 are read only when index 0 is true, which only the
                        // three-element list built by checkCloseDateOrg can hold.
                        List<Object> resultList = checkCloseDate(manubill, entry);
                        if ((Boolean) resultList.get(0)) {
                            SimpleDateFormat sfDay = new SimpleDateFormat("yyyy-MM-dd");
                            errors.append(String.format(ResManager.loadKDString(
                                    "%1$s：第%2$s行分录的工单关闭记账日期[%3$s]小于等于核算组织关账日期[%4$s]，不允许反关闭。",
                                    "AtomServiceUtilsOp_142",
                                    "bd-mpdm-opplugin",
                                    new Object[]{}),
                                    manubill.getString("billno"),
                                    j + 1,
                                    sfDay.format(resultList.get(1)),
                                    sfDay.format(resultList.get(2))));
                        }

                        break;
                    case "unbeginwork":
                        // Unbeginwork needs task BEGINWORK and a business status other than
                        // HANGUP; outside pom_mroorder, procedure management refuses it first.
                        // This status message has no row number or newline.
                        if ("pom_mroorder".equals(name)) {
                            if (!ManuBillTaskStatusEnum.BEGINWORK.getValue().equals(taskstatus) ||
                                    ManuBillBizStatusEnum.HANGUP.getValue().equals(bizstatus)) {
                                errors.append(ResManager.loadKDString("选择的数据中存在任务状态不为开工状态的数据。",
                                        "AtomServiceUtilsOp_43", "bd-mpdm-opplugin", new Object[]{}));
                                break;
                            }
                        } else {
                            if (isprocedure) {
                                info = String.format(ResManager.loadKDString("第%1$s行分录不能反开工，原因：启用工序管理，不允许反开工。",
                                        "AtomServiceUtilsOp_143", "bd-mpdm-opplugin", new Object[]{}), j + 1) + "\n";
                                errors.append(info);
                                break;
                            }
                            if (!ManuBillTaskStatusEnum.BEGINWORK.getValue().equals(taskstatus) ||
                                    ManuBillBizStatusEnum.HANGUP.getValue().equals(bizstatus)) {
                                errors.append(ResManager.loadKDString("选择的数据中存在任务状态不为开工状态的数据。",
                                        "AtomServiceUtilsOp_43", "bd-mpdm-opplugin", new Object[]{}));
                                break;
                            }
                        }
                        //校验生产订单中间实体是否存在下游工单汇报
                        boolean findOrderReportExistById = findOrderReportExistById(entry.getPkValue(), "pom_mftorderreport");
                        if (findOrderReportExistById) {
                            info = String.format(ResManager.loadKDString("第%1$s行分录反开工失败，原因：已存在下游单据工单汇报单。",
                                    "AtomServiceUtilsOp_147", "bd-mpdm-opplugin", new Object[]{}), j + 1) + "\n";
                            errors.append(info);
                        }
                        break;

                    case "keep":
                        // Keep accepts task NOBEGINWORK or BEGINWORK only.
                        if (!ManuBillTaskStatusEnum.NOBEGINWORK.getValue().equals(taskstatus) &&
                                !ManuBillTaskStatusEnum.BEGINWORK.getValue().equals(taskstatus)) {
                            info = String.format(ResManager.loadKDString("第%1$s行分录保留失败，原因：不满足任务状态为未开工、开工。",
                                    "AtomServiceUtilsOp_159", "bd-mpdm-opplugin", new Object[]{}), j + 1) + "\n";
                            errors.append(info);
                            break;
                        }
                        break;

                    case "cancel":
                        // Besides NOBEGINWORK and BEGINWORK, cancel accepts "F", "H" and "G", the
                        // task values saveData writes for keep, hold and multransmit.
                        if (!ManuBillTaskStatusEnum.NOBEGINWORK.getValue().equals(taskstatus) &&
                                !ManuBillTaskStatusEnum.BEGINWORK.getValue().equals(taskstatus) &&
                                !"F".equals(taskstatus) &&
                                !"H".equals(taskstatus) &&
                                !"G".equals(taskstatus)) {
                            info = String.format(ResManager.loadKDString("第%1$s行分录取消失败，原因：不满足任务状态为未开工、开工、暂停、保留、重下达。",
                                    "AtomServiceUtilsOp_154", "bd-mpdm-opplugin", new Object[]{}), j + 1) + "\n";
                            errors.append(info);
                            break;
                        }
                        break;
                    case "multransmit":
                        // Multransmit accepts "E", "F", "J", ENDWORK and "H", the values saveData
                        // writes for cancel, keep, error, endwork and hold.
                        if (!("E".equals(taskstatus) ||
                                "F".equals(taskstatus) || "J".equals(taskstatus) ||
                                ManuBillTaskStatusEnum.ENDWORK.getValue().equals(taskstatus) ||
                                "H".equals(taskstatus))) {
                            info = String.format(ResManager.loadKDString("第%1$s行分录重下达失败，原因：不满足任务状态为完工、保留、取消、暂停、废弃。",
                                    "AtomServiceUtilsOp_150", "bd-mpdm-opplugin", new Object[]{}), j + 1) + "\n";
                            errors.append(info);
                            break;
                        }
                        break;
                    case "hold":
                        // Hold accepts NOBEGINWORK, BEGINWORK and the "G" written by multransmit.
                        if (!ManuBillTaskStatusEnum.NOBEGINWORK.getValue().equals(taskstatus) &&
                                !ManuBillTaskStatusEnum.BEGINWORK.getValue().equals(taskstatus) &&
                                !"G".equals(taskstatus)) {
                            info = String.format(ResManager.loadKDString("第%1$s行分录暂停失败，原因：不满足任务状态为未开工、开工、重下达。",
                                    "AtomServiceUtilsOp_151", "bd-mpdm-opplugin", new Object[]{}), j + 1) + "\n";
                            errors.append(info);
                            break;
                        }
                        break;

                    default:
                        break;
                }
            }
        }

        // For pom_mroorder, keep, cancel, endwork, hold and error are also refused while a
        // daily-plan operation linked to a selected entry has a report started but not ended. This
        // runs after the per-entry loop, so its messages follow the row messages, one per distinct
        // result row.
        if ("pom_mroorder".equals(name)) {
            switch (key) {
                case "keep":
                case "cancel":
                case "endwork":
                case "hold":
                case "error":
                    //其它操作需要检查是否存在未收工记录，不允许操作
                    SqlBuilder sql = new SqlBuilder();
                    sql.append("select distinct o.fid,h.fbillno,o.fentryid,o.fmroorderentryid,o.forderno\r\n");
                    sql.append("from t_sfc_dpentry_opr o \r\n");
                    sql.append("inner join t_sfc_dpsubentry_rpt g on g.fentryid = o.fentryid\r\n");
                    sql.append("inner join t_sfc_dailyplan_new h on o.fid = h.fid where\r\n");
                    // Selected ids are parsed to long for the IN list; a non-numeric id throws
                    // NumberFormatException here.
                    sql.appendIn("o.fmroorderentryid", entityentryidList.stream().map((k -> {
                        return Long.parseLong(k);
                    })).collect(Collectors.toList()));
                    sql.append("and g.freportbegintime is not null and g.freportendtime is null");
                    // The query runs on the "scm" route, and try-with-resources closes the DataSet
                    // after iteration.
                    try (DataSet dataSet = DB.queryDataSet(AtomServiceUtilsOp.class.getName(), DBRoute.of("scm"), sql)) {
                        for (Row row1 : dataSet) {
                            String info = String.format(ResManager.loadKDString(
                                    "检修工单%1$s在日计划%2$s，存在未收工记录，不允许将任务状态变成“废弃”、“保留”、“取消”、“完工”、“暂停”\n", "AtomServiceUtilsOp_152", "bd-mpdm-opplugin", new Object[]{}), billno, row1.get("fbillno"));
                            errors.append(info);
                        }
                    }
            }
        }

        logger.info("AtomUtilsOp 校验结束--------");
        return errors.toString();
    }

    /**
     * 从操作参数中读取缓存的下游单据分录id
     */
    private static Set<Long> getDownOrderIds(OperateOption operateOption, String tableName) {
        // Parses a comma-joined id list written by searchDownOrderIds: "101,102" gives {101, 102}.
        // A missing variable or empty string gives an empty set, and a non-numeric token throws
        // NumberFormatException.
        Set<Long> set = new HashSet<>(16);
        if (operateOption.containsVariable(tableName)) {
            String v = operateOption.getVariableValue(tableName);
            if (StringUtils.isNotEmpty(v)) {
                set = Arrays.stream(v.split(",")).map(Long::valueOf).collect(Collectors.toSet());
            }
        }
        return set;
    }

    /**
     * 查询单据下游单据分录id并缓存到操作参数中
     */
    public static void searchDownOrderIds(OperateOption operateOption, Set<Object> entryIds) {
        // 查询下游生产领料单、生产补料单、生产退料单
        Set<Long> nextproIds = getImOrderIds(entryIds, "im_mdc_mftproorder", "im_mdc_mftproorder_BT_S");
        Set<Long> nextfeedIds = getImOrderIds(entryIds, "im_mdc_mftfeedorder", "im_mdc_mftfeedorder_BT_R");
        Set<Long> nextreturnIds = getImOrderIds(entryIds, "im_mdc_mftreturnorder", "im_mdc_mftreturnorder_BT_S_R");

        operateOption.setVariableValue("im_mdc_mftproorder_BT_S", nextproIds.stream().map(String::valueOf).collect(Collectors.joining(",")));
        operateOption.setVariableValue("im_mdc_mftfeedorder_BT_R", nextfeedIds.stream().map(String::valueOf).collect(Collectors.joining(",")));
        operateOption.setVariableValue("im_mdc_mftreturnorder_BT_S_R", nextreturnIds.stream().map(String::valueOf).collect(Collectors.joining(",")));
    }


    /**
     * 查询关联分录id
     */
    private static Set<Long> getImOrderIds(Set<Object> entryIds, String entityId, String billtype) {
        Set<Long> imOrderIds = new HashSet<>();
        // Matches downstream entries whose manuentryid is in entryIds and whose bill type number
        // equals billtype. The values returned are those manuentryid values, aliased as id, not
        // the downstream bill ids.
        QFilter qfilter = new QFilter("billentry.manuentryid", "in", entryIds);
        qfilter.and(new QFilter("billtype.number", "=", billtype));
        String algoKey = "kd.bd.mpdm.opplugin.manutemplet.AtomServiceUtilsOp.getImOrderIds";
        try (DataSet dataset = QueryServiceHelper.queryDataSet(algoKey, entityId, "billentry.manuentryid id",
                qfilter.toArray(), null)) {
            // Each row adds one referenced order entry id; the set merges repeats when several
            // downstream entries point at the same order entry.
            for (Row row : dataset) {
                imOrderIds.add(row.getLong("id"));
            }
        }

        return imOrderIds;
    }

    /**
     * 查询下游单据是否存在
     *
     * @param pkValue  中间单据分录id
     * @param entityId 下游单据实体
     */
    private static boolean findOrderReportExistById(Object pkValue, String entityId) {
        // A null id counts as no downstream bill, without a query. Otherwise only existence is
        // tested, for any row whose sumentry.mftentryid equals the id in string form.
        if (pkValue == null) {
            return false;
        }
        QFilter qfilter = new QFilter("sumentry.mftentryid", "=", pkValue.toString());
        return QueryServiceHelper.exists(entityId, new QFilter[]{qfilter});
    }


    /**
     * 查询下游存在未审核的汇报单
     *
     * @param field    关联字段
     * @param pkValue  中间实体分录id
     * @param entityId 下游单据实体
     * @return 未审核单据编号，不存在时为null
     */
    private static String findOrderReportExistNoAudit(String field, Object pkValue, String entityId) {
        // Finds rows not in billstatus "C" that reference the entry through the given field; a
        // null id returns null without a query. Bill numbers go into a set, so a bill referenced
        // by several sum entries appears once. They are joined with "、" in no defined order, for
        // example "R1、R2", and no match returns null.
        if (pkValue == null) {
            return null;
        }
        QFilter qfilter = new QFilter("billstatus", "!=", "C");
        if ("pom_mftorderreport".equals(entityId)) {
            qfilter.and(new QFilter(field, "=", pkValue.toString()));
        } else {
            qfilter.and(new QFilter(field, "=", pkValue));
        }
        Set<String> billnoSet = new HashSet<>(16);
        DynamicObjectCollection query = QueryServiceHelper.query(entityId, "id,billno", new QFilter[]{qfilter});
        for (DynamicObject row : query) {
            billnoSet.add(row.getString("billno"));
        }
        if (billnoSet.isEmpty()) {
            return null;
        }
        return String.join("、", billnoSet);
    }

    /**
     * Gets transaction type map.
     *
     * @param orderMap the order map
     * @return the transaction type map
     */
    public static Map<Object, DynamicObject> getTransactionTypeMap(Map<Long, DynamicObject> orderMap) {
        // Collects distinct transaction type ids from the bills' headers and loads them in one
        // cached call; a null orderMap gives null. Callers look up the result with the header's
        // getPkValue().
        if (orderMap == null) {
            return null;

        }
        Set<Object> transIDSet = new HashSet<Object>(16);
        for (Map.Entry<Long, DynamicObject> entrys : orderMap.entrySet()) {
            DynamicObject manubill = entrys.getValue();
            DynamicObject transactiontype = manubill.getDynamicObject("transactiontype");
            transIDSet.add(transactiontype.getLong("id"));
        }
        Map<Object, DynamicObject> transactionTypeMap = TransactionTypeQueryHelper.getDataCacheBySet(transIDSet);
        return transactionTypeMap;
    }


    /**
     * 单据数据保存
     *
     * @param data key
     */
    public static void saveData(Map<Long, DynamicObject> orderMap, DynamicObject[] data, String key, OperateOption context, String orderEntity) {
        // Applies the key's status change to the selected entries of the bills in orderMap. No
        // status rule is rechecked here, so every selected entry found is changed. The selection
        // is reduced to a set of entry ids across all bills and matched by id alone. Changed bills
        // are collected and saved with a single SaveServiceHelper.update call.
        logger.info("AtomUtilsOp 保存--------" + key);
        List<DynamicObject> updateList = new ArrayList<>(data.length);
        // Unlike AtomUtilsOp, this method uses context and its selection value without a null
        // check.
        String selectRowStr = context.getVariableValue("operateOption");
        logger.info("selectRowStr:" + selectRowStr);
        Set<String> entityentryidList = getBillSelectRowInfoSet(selectRowStr);
        // An empty selection saves nothing; calmaterial below likewise returns before any change.
        if (entityentryidList == null || entityentryidList.size() < 1) {
            logger.info("AtomUtilsOp 保存结束--------" + updateList.size());
            return;
        }

        if ("calmaterial".equals(key)) {
            return;
        }

        // The flag is fixed at false, so the block below always runs and book dates come from
        // OrderBookDateService; maxInvOrgAndBookDateMap starts as an empty map.
        boolean bookDateEqualsBizDate = false;
        //生产组织关联日期
        Map<Long, Date> productOrgAndBookDateMap = null;
        //存货核算组织关联日期
        Map<Long, Date> maxInvOrgAndBookDateMap = null;
        if (!bookDateEqualsBizDate) {
            Set<Long> entryIds = new HashSet<Long>(10);
            for (String entryId : entityentryidList) {
                entryIds.add(Long.parseLong(entryId));
            }
            // Book dates per organisation are computed once for all selected entries; only the
            // productOrgAndBookDateMap part is used.
            Map<String, Map<Long, Date>> bookdates = OrderBookDateService.makeupOrgDates(entryIds, data);
            productOrgAndBookDateMap = bookdates.get("productOrgAndBookDateMap");
            maxInvOrgAndBookDateMap = new HashMap<Long, Date>(1);
        }

        // One timestamp and user id serve the whole batch, so selected entries share the same
        // times. updateStatusByMainProduct takes its own now, so child entries may differ by
        // milliseconds.
        Date now = new Date();
        long currentUserId = UserServiceHelper.getCurrentUserId();

        // 初始化获取所有的事物类型
        Map<Object, DynamicObject> transactionTypeMap = getTransactionTypeMap(orderMap);
        // Organisations of init bills are gathered first so cost-period start dates can be fetched
        // in one call; transmit and beginwork use those dates in place of now.
        Set<Long> orgIds = new HashSet<Long>(16);
        for (int i = 0; i < data.length; i++) {
            DynamicObject row = data[i];
            Long billPkId = (Long) row.getPkValue();
            if (!orderMap.containsKey(billPkId)) {
                continue;
            }
            DynamicObject manubill = orderMap.get(billPkId);
            boolean isinitbill = manubill.containsProperty("isinitbill") && manubill.getBoolean("isinitbill");
            if (isinitbill) {
                Long orgID = MpdmDyObjUtils.getDyObjId(manubill.get("org"));
                if (MpdmDyObjUtils.isNotEmptyId(orgID)) {
                    orgIds.add(orgID);
                }
            }
        }
        // Builds, over all entries of all bills in orderMap, the full id set and a map from parent
        // id to child ids; pid 0 marks a top-level entry. Entries 1 (pid 0), 2 and 3 (pid 1) give
        // {1: [2, 3]}. getMaxBookDate uses both to find the latest inventory book date of a
        // family.
        Set<Long> mftEntryIds = new HashSet<>(16);
        Map<Long, List<Long>> mainEntryAndSecondEntry = new HashMap<>();
        orderMap.values().forEach(bill -> {
            for (DynamicObject col : bill.getDynamicObjectCollection("treeentryentity")) {
                mftEntryIds.add(col.getLong("id"));
                long orderEntryPid = col.getLong("pid");
                if (orderEntryPid != 0) {
                    List<Long> secondEntry = mainEntryAndSecondEntry.computeIfAbsent(orderEntryPid, k -> new ArrayList<>());
                    secondEntry.add(col.getLong("id"));
                }
            }
        });
        // data must hold at least one bill, because the entity name of data[0] is used for the
        // whole batch.
        Map<Long, Date> mftEntryId_maxInvBookDateMap = MftOrderModTimeUtils.getMaxOrMinInvBookDateMap(true, data[0].getDataEntityType().getName(), mftEntryIds);

        Map<Long, Date> orgId_costSubOneDateMap = CostRelateHelper.getCostSubOneDateMap(orgIds);

        for (int i = 0; i < data.length; i++) {
            DynamicObject row = data[i];
            Long billPkId = (Long) row.getPkValue();
            String billno = row.getString("billno");
            String name = row.getDataEntityType().getName();
            boolean isDataChange = false; // 是否需要保存

            if (orderMap.containsKey(billPkId)) {
                DynamicObject manubill = orderMap.get(billPkId);
                //是否期初单据
                boolean isinitbill = manubill.containsProperty("isinitbill") && manubill.getBoolean("isinitbill");
                // The transaction type may be null when it was not in the preloaded map;
                // untransmit and shut check for that.
                DynamicObject transactiontype = transactionTypeMap.get(manubill.getDynamicObject("transactiontype").getPkValue());
                logger.info("[saveData]单据编号：" + billno);
                DynamicObjectCollection entryCol = manubill.getDynamicObjectCollection("treeentryentity");
                String billstatus = manubill.getString("billstatus");
                // The set is filled before the selection filter. When a case passes it on, it
                // holds the ids of this bill's entries up to and including the current one,
                // whether selected or not.
                Set<Long> orderEntryIds = new HashSet<>(8);
                for (int j = 0; j < entryCol.size(); j++) {
                    DynamicObject entry = entryCol.get(j);
                    String entityentryid = entry.getPkValue().toString();
                    orderEntryIds.add((Long) entry.getPkValue());
                    if (!entityentryidList.contains(entityentryid)) {
                        continue;
                    }
                    switch (key) {
                        case "transmit":
                            logger.info("单据编号：" + billno + " 下达 开始，entityentryid：" + entityentryid);
                            entry.set("planstatus", ManuBillPlanStatusEnum.TRANSMIT.getValue());
                            entry.set("transmittime", now);
                            // Init bills take the organisation's cost-period start as transmit
                            // time when one exists; children set by updateStatusByMainProduct
                            // still get the current time.
                            if (isinitbill) {
                                //如果是期初单,下达时间取核算期间开始时间
                                Long orgID = MpdmDyObjUtils.getDyObjId(manubill.get("org"));
                                Date earliestBeginDate = orgId_costSubOneDateMap.get(orgID);
                                if (earliestBeginDate != null) {
                                    entry.set("transmittime", earliestBeginDate);

                                }
                            }
                            updateStatusByMainProduct(entryCol, entityentryid, 1, true, bookDateEqualsBizDate, null);
                            isDataChange = true;
                            break;
                        case "untransmit":
                            // Untransmit returns the entry to PLANSURE and clears the transmit
                            // time. When the transaction type releases technics plans, the service
                            // is asked to un-release the plans of all entries of data[i], using
                            // data[i]'s header transaction type; its result is not inspected.
                            entry.set("planstatus", ManuBillPlanStatusEnum.PLANSURE.getValue());
                            entry.set("transmittime", null);
                            updateStatusByMainProduct(entryCol, entityentryid, 1, false, bookDateEqualsBizDate, null);
                            if (null != transactiontype) {
                                boolean isreleasetechnis = transactiontype.getBoolean("isreleasetechnis");
                                if (isreleasetechnis) {
                                    autoDoRelease(data[i], data[i].getDynamicObject("transactiontype"), "autoDoUnReleaseOp");
                                }
                            }
                            isDataChange = true;
                            break;
                        case "beginwork":
                            logger.info("单据编号：" + billno + " 开工 开始，entityentryid：" + entityentryid);
                            entry.set("taskstatus", ManuBillTaskStatusEnum.BEGINWORK.getValue());
                            entry.set("startworktime", now);
                            //计算开工记账日期
                            Date beginBookDate = null;
                            // The begin book date is truncated to the day by
                            // DateUtils.getShortDate and passed to updateStatusByMainProduct, so
                            // children get the same book date but their own start time.
                            if (bookDateEqualsBizDate) {
                                beginBookDate = now;
                            } else {
                                beginBookDate = OrderBookDateService.queryBookDateWithCompare(manubill, entry, productOrgAndBookDateMap, maxInvOrgAndBookDateMap, now,
                                        "beginbookdate", false, null, false);

                            }
                            entry.set("beginbookdate", beginBookDate != null ? DateUtils.getShortDate(beginBookDate) : beginBookDate);
                            // Init bills repeat the quantity rule used in validation: with baseqty
                            // 100, an inward sum of 40 gives SOMEENDWORK and 100 gives ENDWORK,
                            // overriding the BEGINWORK just set.
                            if (isinitbill) {
                                //如果是期初单开工时间取核算期间开始时间
                                Long orgID = MpdmDyObjUtils.getDyObjId(manubill.get("org"));
                                Date earliestBeginDate = orgId_costSubOneDateMap.get(orgID);
                                if (earliestBeginDate != null) {
                                    entry.set("startworktime", earliestBeginDate);
                                }
                                //录入期初数据时,根据入库数量将任务状态置为部分完工或完工
                                BigDecimal quainwaqty = entry.getBigDecimal("quainwaqty");
                                BigDecimal unquainwaqty = entry.getBigDecimal("unquainwaqty");
                                BigDecimal scrinwaqty = entry.getBigDecimal("scrinwaqty");
                                BigDecimal baseqty = entry.getBigDecimal("baseqty");
                                BigDecimal sum = quainwaqty.add(unquainwaqty).add(scrinwaqty);
                                if (sum.compareTo(BigDecimal.ZERO) > 0 && sum.compareTo(baseqty) < 0) {
                                    entry.set("taskstatus", ManuBillTaskStatusEnum.SOMEENDWORK.getValue());

                                } else if (sum.compareTo(baseqty) >= 0) {
                                    entry.set("taskstatus", ManuBillTaskStatusEnum.ENDWORK.getValue());
                                }
                            }
                            updateStatusByMainProduct(entryCol, entityentryid, 2, true, bookDateEqualsBizDate, beginBookDate);
                            isDataChange = true;
                            break;
                        case "endwork":
                            entry.set("taskstatus", ManuBillTaskStatusEnum.ENDWORK.getValue());
                            entry.set("endworktime", now);
                            updateStatusByMainProduct(entryCol, entityentryid, 3, true, bookDateEqualsBizDate, null);
                            isDataChange = true;
                            //检修工单完工时同步更新检修工序计划状态为完工
                            if ("pom_mroorder".equals(name)) {
                                ChangeMroTechnicsBillEntryStatus.changeGroEntryEntityStatusByOrderEntryId(orderEntryIds, "C", new Date(), RequestContext.get().getCurrUserId());
                            }
                            break;
                        case "unendwork":
                            // Reversing endwork returns task status to BEGINWORK and clears only
                            // the end time; start time and book dates stay.
                            entry.set("taskstatus", ManuBillTaskStatusEnum.BEGINWORK.getValue());
                            // 清空完工时间
                            entry.set("endworktime", null);
                            updateStatusByMainProduct(entryCol, entityentryid, 3, false, bookDateEqualsBizDate, null);
                            isDataChange = true;
                            break;
                        case "hangup":
                            entry.set("bizstatus", ManuBillBizStatusEnum.HANGUP.getValue());
                            updateStatusByMainProduct(entryCol, entityentryid, 4, true, bookDateEqualsBizDate, null);
                            isDataChange = true;
                            break;
                        case "unhangup":
                            entry.set("bizstatus", ManuBillBizStatusEnum.NORMAL.getValue());
                            updateStatusByMainProduct(entryCol, entityentryid, 4, false, bookDateEqualsBizDate, null);
                            isDataChange = true;
                            break;
                        case "shut":
                            // Shut changes an entry only when the transaction type is force-close,
                            // the bill is audited, and the entry is a main product that is not yet
                            // closed; otherwise the entry stays unchanged here. The close book
                            // date is the latest inventory book date in the entry's family from
                            // getMaxBookDate, or else the date from OrderBookDateService.
                            if (null != transactiontype) {
                                Boolean isforceclose = transactiontype.getBoolean("isforceclose");
                                // 不允许操作子分录
                                String productty = entry.getString("producttype");
                                String bizStatus = entry.getString("bizstatus");
                                if (isforceclose && "C".equals(billstatus) && "C".equals(productty) && !"C".equals(bizStatus)) {
                                    entry.set("bizstatus", "C");
                                    entry.set("closetime", now);
                                    entry.set("closer", currentUserId);
                                    Date closeBookDate = null;
                                    Date maxBookDate = getMaxBookDate(mainEntryAndSecondEntry, entry.getLong("id"), entry.getLong("pid"), mftEntryId_maxInvBookDateMap);
                                    if (maxBookDate != null) {
                                        closeBookDate = maxBookDate;
                                    } else {
                                        if (bookDateEqualsBizDate) {
                                            closeBookDate = now;
                                        } else {
                                            closeBookDate = OrderBookDateService.queryBookDateWithCompare(manubill, entry, productOrgAndBookDateMap, maxInvOrgAndBookDateMap, now,
                                                    "closebookdate", false, null, true);
                                        }
                                    }
                                    //记账日期不为null时取年月日
                                    entry.set("closebookdate", closeBookDate != null ? DateUtils.getShortDate(closeBookDate) : closeBookDate);
                                    //若开工记账日期为空,取值关闭记账日期
                                    if (entry.get("beginbookdate") == null) {
                                        entry.set("beginbookdate", closeBookDate != null ? DateUtils.getShortDate(closeBookDate) : closeBookDate);
                                    }
                                    updateStatusByMainProduct(entryCol, entityentryid, 5, true, bookDateEqualsBizDate, closeBookDate);
                                    isDataChange = true;

                                    // When the transaction type has closeclear set, stock
                                    // work-in-process is cleared; each entry closed here then
                                    // raises the close-order event.
                                    if (null != transactiontype && transactiontype.getBoolean("closeclear")) {
                                        clearStockWipqty(Long.parseLong(entityentryid), orderEntity);
                                    }
                                    // 触发工单关闭事件
                                    calMaccService(Long.parseLong(entityentryid), billno);
                                }
                            }

                            break;
                        case "unshut":
                            // Unshut reopens the entry with business status "A", recomputes stock
                            // quantities and reopens its children; closebookdate and beginbookdate
                            // are not cleared.
                            entry.set("bizstatus", "A");
                            entry.set("closetime", null);
                            entry.set("closer", null);
                            reCulStockWipqty(Long.parseLong(entityentryid), orderEntity);
                            updateStatusByMainProduct(entryCol, entityentryid, 5, false, bookDateEqualsBizDate, null);
                            isDataChange = true;
                            break;
                        case "unbeginwork":
                            entry.set("taskstatus", ManuBillTaskStatusEnum.NOBEGINWORK.getValue());
                            // 清空开工时间
                            entry.set("startworktime", null);
                            updateStatusByMainProduct(entryCol, entityentryid, 2, false, bookDateEqualsBizDate, null);
                            isDataChange = true;
                            break;
                        // Keep, cancel, multransmit, hold and error write fixed task and business
                        // codes directly, and their updateStatusByMainProduct statuses ignore the
                        // book-date flag and date. Keep and cancel also update technics entries
                        // with "F" or "E" for any entity, not only pom_mroorder.
                        case "keep":
                            entry.set("taskstatus", "F"); // 保留
                            entry.set("bizstatus", "C");  // 关闭
                            entry.set("closetime", now);
                            entry.set("closer", currentUserId);
                            updateStatusByMainProduct(entryCol, entityentryid, 6, true, false, null);
                            //update 检修工序计划的状态
                            ChangeMroTechnicsBillEntryStatus.changeGroEntryEntityStatusByOrderEntryId(orderEntryIds, "F", new Date(), RequestContext.get().getCurrUserId());
                            isDataChange = true;
                            break;
                        case "cancel":
                            entry.set("taskstatus", "E");  // 取消
                            entry.set("bizstatus", "C");
                            entry.set("closetime", now);
                            entry.set("closer", currentUserId);
                            updateStatusByMainProduct(entryCol, entityentryid, 7, true, false, null);
                            //update 检修工序计划的状态
                            ChangeMroTechnicsBillEntryStatus.changeGroEntryEntityStatusByOrderEntryId(orderEntryIds, "E", new Date(), RequestContext.get().getCurrUserId());
                            isDataChange = true;
                            break;
                        case "multransmit":
                            entry.set("taskstatus", "G");  // 重下达
                            entry.set("bizstatus", "A");
                            entry.set("planstatus", ManuBillPlanStatusEnum.TRANSMIT.getValue());
                            entry.set("closetime", null);
                            entry.set("closer", null);
                            updateStatusByMainProduct(entryCol, entityentryid, 8, true, false, null);
                            isDataChange = true;
                            break;
                        case "hold":
                            entry.set("taskstatus", "H");  // 暂停
                            entry.set("bizstatus", "B");
                            updateStatusByMainProduct(entryCol, entityentryid, 9, true, false, null);
                            isDataChange = true;
                            break;
                        case "error":
                            entry.set("taskstatus", "J");  // 异常
                            entry.set("bizstatus", "C");  // 关闭
                            updateStatusByMainProduct(entryCol, entityentryid, 10, true, false, null);
                            isDataChange = true;
                            break;
                    }
                }
                // A bill is saved only when at least one selected entry changed; shut on a
                // non-force-close type leaves isDataChange false.
                if (isDataChange) {
                    updateList.add(manubill);
                    logger.info("单据编号：" + billno + " isDataChange: " + isDataChange);
                }
            }
        }

        if (updateList.size() > 0) {
            SaveServiceHelper.update(updateList.toArray(new DynamicObject[updateList.size()]));
        }

        logger.info("AtomUtilsOp 保存结束--------" + updateList.size());
    }

    private static Date getMaxBookDate(Map<Long, List<Long>> mainEntryAndSecondEntry,
                                       long orderEntryId,
                                       long orderPid,
                                       Map<Long, Date> mftEntryId_maxInvBookDateMap) {
        // Picks the latest inventory book date for the entry's family. If the entry has children,
        // it takes the latest of its own date and theirs; otherwise it compares its own date with
        // its parent's. Missing dates are skipped, so with own date D1, one child at a later D2
        // and one child without a date, the result is D2. It is null only when no member has a
        // date, and a top-level entry without children looks up parent id 0.
        Date maxBookDate = mftEntryId_maxInvBookDateMap.get(orderEntryId);
        List<Long> secondEntrys = mainEntryAndSecondEntry.get(orderEntryId);
        if (null != secondEntrys && secondEntrys.size() > 0) {
            for (Long second : secondEntrys) {
                Date secondBookDate = mftEntryId_maxInvBookDateMap.get(second);
                if (null == secondBookDate) {
                    continue;
                }
                if (null == maxBookDate) {
                    maxBookDate = secondBookDate;
                    continue;
                }
                if (secondBookDate.after(maxBookDate)) {
                    maxBookDate = secondBookDate;
                }
            }
        } else {
            Date mainBookDate = mftEntryId_maxInvBookDateMap.get(orderPid);
            if (null == mainBookDate) {
                return maxBookDate;
            }
            if (null == maxBookDate) {
                maxBookDate = mainBookDate;
                return maxBookDate;
            }
            if (mainBookDate.after(maxBookDate)) {
                maxBookDate = mainBookDate;
            }
        }
        return maxBookDate;
    }

    // 重新计算备料的可用量和在制量
    private static void reCulStockWipqty(long orderEntryid, String orderEntity) {
        // Chooses the stock entity matching the order entity, pom_mftstock by default, and loads
        // the single stock bill for the entry. Each stock row gets its available quantity from
        // MPDMMftGenStocksUtils.aculUseQty and its work-in-process from aculWIPQty, with null old
        // values compared as zero. isupdate records whether any value changed. Nothing is saved
        // when no stock bill exists or its stock rows collection is null.
        QFilter filter = new QFilter("orderentryid", "=", orderEntryid);
        String stockEntityName = "pom_mftstock";
        if (StringUtils.equals("om_mftorder", orderEntity)) {
            stockEntityName = "om_mftstock";
        } else if (StringUtils.equals("prop_mftorder", orderEntity)) {
            stockEntityName = "prop_mftstock";
        }
        DynamicObject stockDym = BusinessDataServiceHelper.loadSingle(stockEntityName,
                "transactiontypeid,orderentryid,baseqty,transactiontypeid.deduction,"
                        + "stockentry,stockentry.demandqty,stockentry.wipqty,"
                        + "stockentry.useqty,stockentry.iscannegative,stockentry.qtytype,"
                        + "stockentry.actissueqty,stockentry.feedingqty,stockentry.rejectedqty,"
                        + "stockentry.oprno,stockentry.processseq",
                new QFilter[]{filter});
        if (stockDym != null) {
            boolean isupdate = false;
            DynamicObjectCollection stockEntryDym = stockDym.getDynamicObjectCollection("stockentry");
            if (stockEntryDym != null) {
                for (int i = 0; i < stockEntryDym.size(); i++) {
                    DynamicObject stockEntry = stockEntryDym.get(i);
                    BigDecimal olduseqty = stockEntry.getBigDecimal("useqty") == null ? BigDecimal.ZERO : stockEntry.getBigDecimal("useqty");
                    BigDecimal oldwipqty = stockEntry.getBigDecimal("wipqty") == null ? BigDecimal.ZERO : stockEntry.getBigDecimal("wipqty");

                    // 重新计算可用量
                    BigDecimal useQty = MPDMMftGenStocksUtils.aculUseQty(stockEntry, stockDym.getDynamicObject("orderentryid").getPkValue(), stockDym.getDynamicObject("transactiontypeid"), orderEntity);
                    stockEntry.set("useqty", useQty);
                    if (olduseqty.compareTo(useQty) != 0) {
                        stockEntry.set("useqty", useQty);
                        isupdate = true;
                    }
                    // 重新计算在制量
                    BigDecimal wipQty = MPDMMftGenStocksUtils.aculWIPQty(stockEntry);
                    stockEntry.set("wipqty", wipQty);
                    if (oldwipqty.compareTo(wipQty) != 0) {
                        stockEntry.set("wipqty", wipQty);
                        isupdate = true;
                    }
                }

                SaveServiceHelper.update(stockDym);
                if (isupdate) {
                    SaveServiceHelper.update(stockDym);
                }
            }
        }
    }

    /**
     * 对工单关联的工序计划调用工序计划服务
     *
     * @param obj         生产工单
     * @param transaction 事务类型
     * @param function    服务方法名
     * @return 服务返回结果
     */
    private static Object autoDoRelease(DynamicObject obj, DynamicObject transaction, String function) {
        // Returns null when the transaction type is null or no plan references any entry of the
        // bill. Otherwise each plan passes through getTechnicsService in turn and the last value
        // produced is returned. A later plan's service result replaces an earlier value, while a
        // plan that needs no call passes the previous value on.
        Object service = null;
        if (transaction != null) {
            boolean isreleasetechnis = transaction.getBoolean("isreleasetechnis");
            List<Long> idList = new ArrayList<>();
            for (DynamicObject order : obj.getDynamicObjectCollection("treeentryentity")) {
                idList.add((Long) order.getPkValue());
            }
            QFilter qfilter = new QFilter("mftentryseq", "in", idList);
            String selectProperties = "id,oprentryentity,mftentryseq,billno,billstatus,modifier,modifytime,"
                    + "oprentryentity.id,oprentryentity.oprinvalid,"
                    + "oprentryentity.oprparent,oprentryentity.oprno,"
                    + "oprentryentity.oprstatus";
            DynamicObject[] manuftechs = BusinessDataServiceHelper.load("sfc_manftech",
                    selectProperties, new QFilter[]{qfilter});

            if (manuftechs == null || manuftechs.length < 1) {
                return service;
            }
            for (DynamicObject manuftech : manuftechs) {
                service = getTechnicsService(service, function, manuftech, isreleasetechnis);
            }
        }
        return service;
    }

    private static Object getTechnicsService(Object service, String function, DynamicObject manuftech, boolean isreleasetechnis) {
        // 判断工序计划的工序状态是否允许操作
        DynamicObjectCollection oprEntryEntity = manuftech.getDynamicObjectCollection("oprentryentity");
        boolean flag = Boolean.FALSE;
        List<String> errors = new ArrayList<>();
        for (DynamicObject object : oprEntryEntity) {
            String oprStatus = object.getString("oprstatus");
            if (!isreleasetechnis && ("D".equals(oprStatus) || "E".equals(oprStatus) || "F".equals(oprStatus) || "G".equals(oprStatus))) {
                errors.add(String.format(
                        ResManager.loadKDString("第%1$s行分录反下达失败，原因：工序计划的工序状态不能存在下达、开工、完工、关闭状态。",
                                "AtomServiceUtilsOp_144", "bd-mpdm-opplugin", new Object[]{}),
                        manuftech.getDynamicObject("mftentryseq").getInt("entryseq")));
                return errors;
            }
            if ("A".equals(oprStatus) || "B".equals(oprStatus) || "C".equals(oprStatus)) {
                continue;
            }
            flag = Boolean.TRUE;
            break;

        }
        // Exceptions from the remote service are logged with their stack and rethrown unchanged,
        // so the calling operation fails.
        try {
            logger.info("开始调用sfc自动下达工序计划服务 ");
            if (flag) {
                service = DispatchServiceHelper.invokeBizService(
                        "mmc", "sfc",
                        "MftOrderTechnicsService",
                        function,
                        new Object[]{manuftech});
            }
            logger.info("调用sfc自动下达工序计划服务结束 ");
        } catch (Exception ex) {
            logger.error("调用自动下达工序计划服务出现异常" + ex.getMessage(), ex);
            throw ex;
        }
        return service;
    }

    /**
     * 通过主产品的状态更新所有关联的状态
     * status：1下达，2开工，3完工，4挂起，5关闭，6保留，7取消，8重下达，9暂停，10异常
     */
    private static void updateStatusByMainProduct(DynamicObjectCollection entryCol, String entityentryid,
                                                  int status, boolean flag, boolean bookDateEqualsBizDate, Date bookDate) {
        // Copies the parent's new state to direct children only, those whose pid equals
        // entityentryid; grandchildren are untouched. With flag false, statuses 1 to 5 restore the
        // earlier state, while 6 to 10 do nothing. Close (5) writes book dates only when bookDate
        // is non-null, and fills beginbookdate only where it is empty.
        Date now = new Date();
        long currentUserId = UserServiceHelper.getCurrentUserId();
        for (int j = 0; j < entryCol.size(); j++) {
            DynamicObject entry = entryCol.get(j);
            if (!entry.get("pid").toString().equals(entityentryid)) {
                continue;
            }
            switch (status) {
                case 1:
                    if (flag) {
                        entry.set("planstatus", ManuBillPlanStatusEnum.TRANSMIT.getValue());
                        entry.set("transmittime", now);
                    } else {
                        entry.set("planstatus", ManuBillPlanStatusEnum.PLANSURE.getValue());
                        entry.set("transmittime", null);
                    }
                    break;
                case 2:
                    if (flag) {
                        entry.set("taskstatus", ManuBillTaskStatusEnum.BEGINWORK.getValue());
                        entry.set("startworktime", now);
                        entry.set("beginbookdate", bookDate != null ? DateUtils.getShortDate(bookDate) : bookDate);
                    } else {
                        entry.set("taskstatus", ManuBillTaskStatusEnum.NOBEGINWORK.getValue());
                        entry.set("startworktime", null);
                    }
                    break;
                case 3:
                    if (flag) {
                        entry.set("taskstatus", ManuBillTaskStatusEnum.ENDWORK.getValue());
                        entry.set("endworktime", now);
                    } else {
                        entry.set("taskstatus", ManuBillTaskStatusEnum.BEGINWORK.getValue());
                        entry.set("endworktime", null);
                    }
                    break;
                case 4:
                    if (flag) {
                        entry.set("bizstatus", ManuBillBizStatusEnum.HANGUP.getValue());
                    } else {
                        entry.set("bizstatus", ManuBillBizStatusEnum.NORMAL.getValue());
                    }
                    break;
                case 5:
                    if (flag) {
                        entry.set("bizstatus", "C");
                        entry.set("closetime", now);
                        entry.set("closer", currentUserId);
                        if (null != bookDate) {
                            entry.set("closebookdate", DateUtils.getShortDate(bookDate));
                            //若开工记账日期为空,取值关闭记账日期
                            if (entry.get("beginbookdate") == null) {
                                entry.set("beginbookdate", DateUtils.getShortDate(bookDate));
                            }
                        }
                    } else {
                        entry.set("bizstatus", "A");
                        entry.set("closetime", null);
                        entry.set("closer", null);
                    }
                    break;
                case 6:
                    if (flag) {
                        entry.set("taskstatus", "F");
                        entry.set("bizstatus", "C");
                        entry.set("closetime", now);
                        entry.set("closer", currentUserId);
                    }
                    break;
                case 7:
                    if (flag) {
                        entry.set("taskstatus", "E");
                        entry.set("bizstatus", "C");
                        entry.set("closetime", now);
                        entry.set("closer", currentUserId);
                    }
                    break;
                case 8:
                    if (flag) {
                        entry.set("taskstatus", "G");
                        entry.set("bizstatus", "A");
                        entry.set("planstatus", ManuBillPlanStatusEnum.TRANSMIT.getValue());
                    }
                    break;
                case 9:
                    if (flag) {
                        entry.set("taskstatus", "H");
                        entry.set("bizstatus", "B");
                    }
                    break;
                case 10:
                    if (flag) {
                        entry.set("taskstatus", "J");
                        entry.set("bizstatus", "C");
                        entry.set("closetime", now);
                        entry.set("closer", currentUserId);
                    }
                    break;
            }
        }
    }

    /**
     * 设置实体属性
     */
    public static void setEntityColumn(PreparePropertysEventArgs e) {
        // Adds header and treeentryentity fields to those loaded for the operation.
        // treeentryentity.pid is needed by the parent-child cascade, the inward quantities and
        // isinitbill by the init-bill rules, and billstatus and transactiontype by validation.
        e.getFieldKeys().add("transactiontype");
        e.getFieldKeys().add("bomid");
        e.getFieldKeys().add("planbegintime");
        e.getFieldKeys().add("planendtime");
        e.getFieldKeys().add("org");
        e.getFieldKeys().add("expendbomtime");
        e.getFieldKeys().add("qty");
        e.getFieldKeys().add("billno");
        e.getFieldKeys().add("billstatus");
        e.getFieldKeys().add("bomid");
        e.getFieldKeys().add("material");
        e.getFieldKeys().add("batchno");
        e.getFieldKeys().add("auxproperty");
        e.getFieldKeys().add("inwardept");
        e.getFieldKeys().add("warehouse");
        e.getFieldKeys().add("location");
        e.getFieldKeys().add("iscontrolqty");
        e.getFieldKeys().add("producttype");
        e.getFieldKeys().add("biztype");

        e.getFieldKeys().add("treeentryentity.auxproperty");
        e.getFieldKeys().add("planbegintime");
        e.getFieldKeys().add("treeentryentity.replaceno");
        e.getFieldKeys().add("treeentryentity.processroute");
        e.getFieldKeys().add("treeentryentity.seq");
        e.getFieldKeys().add("treeentryentity.material");
        e.getFieldKeys().add("treeentryentity.unit");
        e.getFieldKeys().add("treeentryentity.producedept");
        e.getFieldKeys().add("treeentryentity.bomid");
        e.getFieldKeys().add("treeentryentity.qty");
        e.getFieldKeys().add("treeentryentity.pid");
        e.getFieldKeys().add("treeentryentity.project");
        e.getFieldKeys().add("headbillno");
        e.getFieldKeys().add("treeentryentity.materielmasterid");
        e.getFieldKeys().add("asyncstatuspom");
        e.getFieldKeys().add("asyncstatussfc");
        e.getFieldKeys().add("treeentryentity.quainwaqty");
        e.getFieldKeys().add("treeentryentity.unquainwaqty");
        e.getFieldKeys().add("treeentryentity.scrinwaqty");
        e.getFieldKeys().add("isinitbill");
    }

    /**
     * 校验工序管理选中的所有数据的信息
     *
     * @param selectRowStr 所有选中数据的信息 单据编号,分录id@@@单据编号,分录id@@@单据编号,分录id
     * @param billno       当前单据编号
     * @return 当前 单据编号的分录
     */
    public static List<String> getBillSelectRowInfo(String selectRowStr, String billno) {
        // Splits the selection by "@@@" and then by ","; pieces without exactly two parts are
        // skipped. For "A,1@@@B,2@@@A,3" and billno A, the result is ["1", "3"]. A bill number
        // containing a comma is therefore never matched, and a null string throws.
        List<String> resultList = new ArrayList<>();
        String[] rowstr = selectRowStr.split("@@@");
        for (String row : rowstr) {
            String[] billstr = row.split(",");
            if (billstr.length != 2) {
                continue;
            }
            if (billno.equals(billstr[0])) {
                resultList.add(billstr[1]);
            }
        }
        return resultList;
    }


    public static List<String> getBillSelectRowInfo(Map<String, List<String>> infoMap, String billno) {
        // Never returns null: an unknown bill number gives a new empty list, which AtomUtilsOp
        // reports as incomplete data.
        List<String> resultList = infoMap.get(billno);
        if (resultList == null) {
            resultList = new ArrayList<>();
        }
        return resultList;
    }

    public static Map<String, List<String>> getBillSelectRowInfoMap(String selectRowStr) {
        // Groups entry ids by bill number in selection order, keeping duplicates:
        // "A,1@@@B,2@@@A,3" gives {A: [1, 3], B: [2]}. A blank string gives an empty map, and
        // malformed pieces are skipped as in getBillSelectRowInfo.
        Map<String, List<String>> entryMap = new HashMap<>(16);
        if (StringUtils.isBlank(selectRowStr)) {
            return entryMap;
        }
        String[] rowstr = selectRowStr.split("@@@");
        for (String row : rowstr) {
            String[] billstr = row.split(",");
            if (billstr.length != 2) {
                continue;
            }
            String billno = billstr[0];
            String entryid = billstr[1];
            List<String> entryids = entryMap.get(billno);
            if (entryids == null) {
                entryids = new ArrayList<>();
            }
            entryids.add(entryid);
            entryMap.put(billno, entryids);
        }
        return entryMap;
    }

    /**
     * 校验工序管理选中的所有数据的信息
     *
     * @param selectRowStr 所有选中数据的信息 单据编号,分录id@@@单据编号,分录id@@@单据编号,分录id
     * @return 所有选中的分录id
     */
    public static Set<String> getBillSelectRowInfoSet(String selectRowStr) {
        // Returns entry ids across all bills with duplicates removed and the bill number dropped,
        // so saveData matches entries by id alone. A null string throws.
        Set<String> resultList = new HashSet<>();
        String[] rowstr = selectRowStr.split("@@@");
        for (String row : rowstr) {
            String[] billstr = row.split(",");
            if (billstr.length != 2) {
                continue;
            }
            resultList.add(billstr[1]);
        }
        return resultList;
    }

    /**
     * clearStockWipqty 关闭时清零在制量并重置可用量
     *
     * @param orderEntryid the orderEntryid
     */
    private static void clearStockWipqty(Long orderEntryid, String orderEntity) {
        // Chooses the stock entity as reCulStockWipqty does. Every stock row gets work-in-process
        // 0. Available quantity becomes 0 when the row may go negative, and otherwise issued plus
        // fed minus rejected, for example 10 + 5 − 3 = 12. The bill is saved once after all rows.
        QFilter filter = new QFilter("orderentryid", "=", orderEntryid);
        String stockEntityName = "pom_mftstock";
        if (StringUtils.equals("om_mftorder", orderEntity)) {
            stockEntityName = "om_mftstock";
        } else if (StringUtils.equals("prop_mftorder", orderEntity)) {
            stockEntityName = "prop_mftstock";
        }
        DynamicObject stockDym = BusinessDataServiceHelper.loadSingle(stockEntityName,
                "stockentry,stockentry.iscannegative,stockentry.wipqty,"
                        + "stockentry.actissueqty,stockentry.feedingqty,stockentry.rejectedqty,"
                        + "stockentry.useqty",
                new QFilter[]{filter});
        if (stockDym != null) {
            DynamicObjectCollection stockEntryDym = stockDym.getDynamicObjectCollection("stockentry");
            if (stockEntryDym != null) {
                for (int i = 0; i < stockEntryDym.size(); i++) {
                    DynamicObject stockEntry = stockEntryDym.get(i);
                    BigDecimal actissueQty = stockEntry.getBigDecimal("actissueqty");
                    BigDecimal feedingQty = stockEntry.getBigDecimal("feedingqty");
                    BigDecimal rejectedQty = stockEntry.getBigDecimal("rejectedqty");
                    stockEntry.set("wipqty", 0);
                    // 可取负时可用量清零，否则可用量 = (发料+补料)-退料
                    if (stockEntry.getBoolean("iscannegative")) {
                        stockEntry.set("useqty", 0);
                    } else {
                        stockEntry.set("useqty", actissueQty.add(feedingQty).subtract(rejectedQty));
                    }
                }
                SaveServiceHelper.update(stockDym);
            }
        }
    }

    /**
     * Trans begin work
     *
     * @param data      the data
     * @param option    the option
     * @param entityNum the entity num
     */
    public static void transBeginWork(DynamicObject[] data, OperateOption option, String entityNum) {
        // Starts work right after transmit for selected entries whose transaction type has
        // transmitbeginwork set. Entries without procedure management run the order's beginwork
        // operation with a rebuilt selection; entries with it start their technics plans through
        // donothing_start. Orders with procedure entries but no plan operation rows are started at
        // order level by dealNotExitTechnics. The order-level start runs first, and any failure
        // throws KDBizException.
        Set<Object> transSet = new HashSet<Object>(10);
        for (int i = 0; i < data.length; i++) {
            DynamicObject row = data[i];
            DynamicObject transactiontype = row.getDynamicObject("transactiontype");
            transSet.add(transactiontype.getLong("id"));
        }
        Map<Object, DynamicObject> transactionTypeMap = TransactionTypeQueryHelper.getDataCacheBySet(transSet);

        //不启用工序管理的工单
        Set<Long> orderStartWork = new HashSet<>(16);
        //启用工序管理的工单分录
        Set<Long> technicsStartWork = new HashSet<>(16);
        //启用工序管理的工单
        Set<Long> technicsOrderStartWork = new HashSet<>(16);
        // The rebuilt selection has the same "billno,entryid@@@" form. The trailing separator is
        // harmless because String.split drops trailing empty strings.
        StringBuilder ordersb = new StringBuilder();
        //填充单号和entryPk
        String selectRowStr = option.getVariableValue("operateOption");
        logger.info("下达即开工selectRowStr:" + selectRowStr);
        Map<String, List<String>> billSelectRowInfoMap = getBillSelectRowInfoMap(selectRowStr);
        logger.info("下达即开工，ID集合" + billSelectRowInfoMap);
        for (int i = 0; i < data.length; i++) {
            DynamicObject manubill = data[i];
            Long billPkId = (Long) manubill.getPkValue();
            //根据是否操作工序还是分录来确定
            DynamicObject transactiontype = transactionTypeMap.get(manubill.getDynamicObject("transactiontype").getPkValue());
            //分录
            DynamicObjectCollection orderentry = manubill.getDynamicObjectCollection("treeentryentity");
            String billno = manubill.getString("billno");
            if (billSelectRowInfoMap.containsKey(billno)) {
                List<String> orderEntryIdList = billSelectRowInfoMap.get(billno);
                for (DynamicObject mEntry : orderentry) {
                    Long entryid = mEntry.getLong("id");
                    // Entries are matched by their id text against the caller's selection, so only
                    // selected entries of a transmit-begin-work type are started.
                    if (orderEntryIdList.contains(entryid.toString()) && null != transactiontype && transactiontype.getBoolean("transmitbeginwork")) {
                        //是否操作工序实体
                        Boolean isprocedure = transactiontype.getBoolean("isprocedure");
                        if (isprocedure) {
                            technicsOrderStartWork.add(billPkId);
                            technicsStartWork.add(entryid);
                            continue;
                        }
                        orderStartWork.add(billPkId);
                        ordersb.append(billno).append(',').append(entryid).append("@@@");
                    }
                }
            }
        }
        logger.info("下达即开工---------orderStartWork----" + orderStartWork);
        //生产工单-下达即开工
        if (!orderStartWork.isEmpty()) {
            String ordersbStr = ordersb.toString();
            logger.info("下达即开工-----工单开工----ordersbStr----" + ordersbStr);
            //开工，使用对应的标识
            OperateOption startWorkOption = getOperateOption();
            startWorkOption.setVariableValue("operateOption", ordersbStr);
            OperationResult saveResult = OperationServiceHelper.executeOperate("beginwork", entityNum, orderStartWork.toArray(), startWorkOption);
            logger.info("saveResult.isSuccess()---工单开工--" + saveResult.isSuccess() + "----" + saveResult.getMessage());
            if (!saveResult.isSuccess()) {
                throw new KDBizException(saveResult.getMessage());
            }
        }

        logger.info("下达即开工---------technicsStartWork----" + technicsStartWork);
        //工序-下达即开工
        if (!technicsStartWork.isEmpty()) {
            String technicsEntity = getTechnicsEntity(entityNum);
            Set<Long> unorderStartWork = new HashSet<>(technicsStartWork.size());
            //工序操作数据
            QFilter qfilter = new QFilter("mftentryseq", "in", technicsStartWork);
            String selectProperties = "id,mftentryseq,billno,oprentryentity.id,manufactureorderid";
            Set<Long> technicsIdSet = new HashSet<Long>(16);
            List<Object> technicsEntryIdList = new ArrayList<Object>(16);
            try (DataSet queryDataSet = QueryServiceHelper.queryDataSet("mftentryseq_query2",
                    technicsEntity, selectProperties,
                    qfilter.toArray(),
                    null)) {
                for (Row row : queryDataSet) {
                    String manufactureorderid = row.getString("manufactureorderid");
                    Long pkid = row.getLong("id");
                    Long entityId = row.getLong("oprentryentity.id");
                    // Only rows with a positive operation-row id are started. Their orders are
                    // recorded so they can be removed from the fallback list below.
                    if (entityId > 0) {
                        technicsIdSet.add(pkid);
                        technicsEntryIdList.add(entityId);
                        // manufactureorderid is read as text and parsed, so it compares with the
                        // Long bill ids held in technicsOrderStartWork.
                        unorderStartWork.add(Long.valueOf(manufactureorderid));
                    }
                }
            }

            logger.info("下达即开工-----工序开工----technicsIdSet----" + technicsIdSet);
            logger.info("下达即开工-----工序开工----technicsEntryIdList----" + technicsEntryIdList);
            if (!technicsIdSet.isEmpty()) {
                //工序开工操作
                OperateOption startWorkOption = getOperateOption();
                // The technics operation receives operation-row ids as a JSON array rather than in
                // the billno,entryid form, plus the order entity under orderBillType.
                startWorkOption.setVariableValue("operateOption", JSON.toJSONString(technicsEntryIdList));
                startWorkOption.setVariableValue("orderBillType", entityNum);
                OperationResult result = OperationServiceHelper.executeOperate("donothing_start", technicsEntity, technicsIdSet.toArray(), startWorkOption);
                logger.info("saveResult.isSuccess()---工序开工--" + result.isSuccess() + "----" + result.getMessage());
                if (!result.isSuccess()) {
                    String errDetail = OrderOpUtils.getErrDetail(result);
                    throw new KDBizException(String.format(ResManager.loadKDString("开工失败:%1$s",
                            "AtomServiceUtilsOp_155", "bd-mpdm-opplugin", new Object[]{}), errDetail));
                }
            }

            if (!unorderStartWork.isEmpty()) {
                // Removal is per order, so an order whose procedure entries are only partly linked
                // to plans is left out of the fallback entirely.
                technicsOrderStartWork.removeAll(unorderStartWork);
            }
            //这里检查并且组织不执行工艺中的数据
            if (technicsOrderStartWork != null && !technicsOrderStartWork.isEmpty()) {
                dealNotExitTechnics(technicsOrderStartWork, transactionTypeMap, entityNum, data, billSelectRowInfoMap);
            }

        }

    }

    /**
     * Get.
     *
     * @param data      the data
     * @param option    the option
     * @param entityNum the entity num
     */
    public static void get(DynamicObject[] data, OperateOption option, String entityNum) {
        // Runs beginwork on whole bills whose transaction type has transmitbeginwork set. The
        // caller's option is passed unchanged, so its operateOption selection decides the entries,
        // and a failure throws KDBizException with the error detail.
        Set<Object> manuBillid = new HashSet<Object>(10);
        Set<Object> transSet = new HashSet<Object>(10);
        for (int i = 0; i < data.length; i++) {
            DynamicObject row = data[i];
            DynamicObject transactiontype = row.getDynamicObject("transactiontype");
            transSet.add(transactiontype.getLong("id"));
        }
        Map<Object, DynamicObject> transactionTypeMap = TransactionTypeQueryHelper.getDataCacheBySet(transSet);

        for (int i = 0; i < data.length; i++) {
            DynamicObject manubill = data[i];
            Long billPkId = (Long) manubill.getPkValue();
            DynamicObject transactiontype = transactionTypeMap.get(manubill.getDynamicObject("transactiontype").getPkValue());
            if (null != transactiontype && transactiontype.getBoolean("transmitbeginwork")) {
                manuBillid.add(billPkId);
            }
        }

        if (!manuBillid.isEmpty()) {
            logger.info("transBeginWork------transactiontype--row--billPkId--:" + manuBillid.toString());
            OperationResult executeOperate = OperationServiceHelper.executeOperate("beginwork", entityNum, manuBillid.toArray(), option);
            if (!executeOperate.isSuccess()) {
                String errDetail = OrderOpUtils.getErrDetail(executeOperate);
                throw new KDBizException(String.format(ResManager.loadKDString("开工失败:%1$s",
                        "AtomServiceUtilsOp_155", "bd-mpdm-opplugin", new Object[]{}), errDetail));
            }
        }

    }

    /**
     * Call macc service
     *
     * @param entryid the entryid
     * @param billno  the billno
     */
    public static void calMaccService(Long entryid, String billno) {
        // Publishes the close-order event for one entry. The JSON payload has the keys
        // mftorderentryids, appId "mpdm" and mftorderbillnos, and each list holds one value: for
        // entry 5 of bill MO1 the lists are [5] and ["MO1"].
        Map<String, Object> calparam = new HashMap<String, Object>();
        Set<Long> orderentryids = new HashSet<Long>(8);
        orderentryids.add(entryid);
        calparam.put("mftorderentryids", orderentryids);
        calparam.put("appId", "mpdm");
        List<String> orderbillnos = new ArrayList<String>(16);
        orderbillnos.add(billno);
        calparam.put("mftorderbillnos", orderbillnos);
        String jsonString = JSON.toJSONString(calparam);
        EventServiceHelper.triggerEventSubscribe("pom_mftorder.closeorder", jsonString);
    }

    /**
     * 判断生产订单关账日期是否早于等于核算组织的关账日期
     *
     * @param bill  生产订单
     * @param entry 单据分录
     * @return 校验结果、关闭记账日期、关账日期
     */
    private static List<Object> checkCloseDate(DynamicObject bill, DynamicObject entry) {
        // Returns [false] when the entry has no close book date, when the bill has no
        // organisation, or when the unclose parameter is missing or false. The parameter map comes
        // from a different source for om_mftorder, pom_mftorder and prop_mftorder, and any other
        // entity keeps an empty map and so yields [false]. Otherwise the accounting-date
        // comparison decides.
        DynamicObject mftorg = bill.getDynamicObject("org");
        Date entrydate = entry.getDate("closebookdate");
        if (entrydate == null) {
            return new ArrayList<>(Collections.singletonList(false));
        }
        if (mftorg == null) {
            return new ArrayList<>(Collections.singletonList(false));
        }
        Long pkValue = (Long) mftorg.getPkValue();

        String entityKey = bill.getDataEntityType().getName();
        Map<String, Object> pmAppParameterMap = new HashMap<>();
        Object mftorderuncloseopt;
        if ("om_mftorder".equals(entityKey)) {
            AppParam appParam = new AppParam("1/OY+A2+47UY", pkValue, 0L);
            pmAppParameterMap = SystemParamServiceHelper.loadAppParameterFromCache(appParam);
        } else if ("pom_mftorder".equals(entityKey)) {
            pmAppParameterMap = MPDMMftGenStocksUtils.getPmAppParameterMap(pkValue, "pom_mftstock");
        } else if ("prop_mftorder".equalsIgnoreCase(entityKey)) {
            AppParam appParam = new AppParam("4+6BUQ6OXI8F", pkValue, 0L);
            pmAppParameterMap = SystemParamServiceHelper.loadAppParameterFromCache(appParam);
        }

        mftorderuncloseopt = pmAppParameterMap.get("mftorderuncloseopt");
        if (mftorderuncloseopt == null) {
            return new ArrayList<>(Collections.singletonList(false));
        }
        // A present parameter value is cast to Boolean, and only true continues to the date
        // comparison.
        if (!((Boolean) mftorderuncloseopt)) {
            return new ArrayList<>(Collections.singletonList(false));
        }
        //校验关闭记账日期是否小于等于核算组织关账日期
        return checkCloseDateOrg(pkValue, entrydate);
    }

    /**
     * Gets operate option.
     *
     * @return the operate option
     */
    public static OperateOption getOperateOption() {
        // Builds a new option for nested operations with ignorewarn, ignoreinteraction and
        // ignoreValidation set to true, strictvalidation to false and WF to "false". Each call
        // returns a separate instance, so variables set on it do not reach the caller's option.
        OperateOption saveOption = OperateOption.create();
        //忽略告警
        saveOption.setVariableValue("ignorewarn", String.valueOf(true));
        saveOption.setVariableValue("ignoreinteraction", String.valueOf(true));
        saveOption.setVariableValue("strictvalidation", String.valueOf(false));
        saveOption.setVariableValue("ignoreValidation", String.valueOf(true));
        saveOption.setVariableValue("WF", "false"); //不触发工作流
        return saveOption;
    }

    /**
     * 关账日期小于等于核算组织关账日期需要提示
     *
     * @param pkValue   生产组织id
     * @param entrydate 关闭记账日期
     * @return 校验结果、关闭记账日期、关账日期
     */
    private static List<Object> checkCloseDateOrg(Long pkValue, Date entrydate) {
        // Maps the production organisation to its accounting organisation and loads that
        // organisation's close date. A missing map or date gives [false]. Otherwise the list holds
        // OrderBookDateService.isIntertemporal(entrydate, closedate), then entrydate, then
        // closedate, which AtomUtilsOp formats in its unshut message.
        List<Object> resultList = new ArrayList<Object>(3);
        Long acctOrgByMftOrg = AcctOrgUtil.getAcctOrgByMftOrg(pkValue);
        Set<Long> acctOrgIds = new HashSet<Long>(16);
        acctOrgIds.add(acctOrgByMftOrg);
        Map<Long, Date> acctOrgCloseDate = GetAcctCloseDate.getAcctOrgCloseDate(acctOrgIds);
        if (acctOrgCloseDate == null) {
            logger.info("checkCloseDate:acctOrgCloseDate is null");
            return new ArrayList<>(Collections.singletonList(false));
        }

        Date closedate = acctOrgCloseDate.get(acctOrgByMftOrg);
        if (closedate == null) {
            logger.info("checkCloseDate:closedate is null");
            return new ArrayList<>(Collections.singletonList(false));
        }
        logger.info("checkCloseDate:entrydate=" + entrydate);
        logger.info("checkCloseDate:closedate=" + closedate);
        //校验关闭记账日期是否小于等于核算组织关账日期
        resultList.add(OrderBookDateService.isIntertemporal(entrydate, closedate));
        resultList.add(entrydate);
        resultList.add(closedate);
        return resultList;
    }

    /**
     * Get technics entity string.
     *
     * @param orderNum the order num
     * @return the string
     */
    public static String getTechnicsEntity(String orderNum) {
        // om_mftorder and prop_mftorder have their own technics entities; any other order entity,
        // including pom_mftorder, uses sfc_manftech.
        String technicsNum = "sfc_manftech";
        switch (orderNum) {
            case "om_mftorder":
                technicsNum = "om_mfttechnics";
                break;
            case "prop_mftorder":
                technicsNum = "prop_manftech";
                break;
            default:
                break;
        }
        return technicsNum;
    }

    /**
     * 处理工艺没有下达记录的数据
     *
     * @param mftIdList          需要处理的工单id
     * @param transactionTypeMap 事务类型
     * @param entity             工单实体
     */
    public static void dealNotExitTechnics(Set<Long> mftIdList, Map<Object, DynamicObject> transactionTypeMap, String entity
            , DynamicObject[] manuObjList, Map<String, List<String>> billSelectRowInfoMap) {
        //操作工单数据
        Set<Long> needorderStartWork = new HashSet<>(mftIdList.size());
        StringBuilder ordersb = new StringBuilder();
        for (DynamicObject mftOrder : manuObjList) {
            DynamicObject transactiontype = transactionTypeMap.get(mftOrder.getDynamicObject("transactiontype").getPkValue());
            Long mftOrderId = (Long) mftOrder.getPkValue();
            if (!mftIdList.contains(mftOrderId)) {
                continue;
            }

            DynamicObjectCollection orderentry = mftOrder.getDynamicObjectCollection("treeentryentity");
            String billno = mftOrder.getString("billno");
            if (billSelectRowInfoMap.containsKey(billno)) {
                List<String> orderEntryIdList = billSelectRowInfoMap.get(billno);

                for (DynamicObject mEntry : orderentry) {
                    Long entryid = mEntry.getLong("id");
                    if (orderEntryIdList.contains(entryid.toString()) && null != transactiontype && transactiontype.getBoolean("transmitbeginwork")) {
                        //是否操作工序实体
                        Boolean isprocedure = transactiontype.getBoolean("isprocedure");
                        if (isprocedure) {
                            needorderStartWork.add(mftOrderId);
                            ordersb.append(billno).append(',').append(entryid).append("@@@");
                        }
                    }

                }
            }

        }

        logger.info("下达即开工---------needorderStartWork----" + needorderStartWork);
        //处理未下达工艺的生产订单
        if (!needorderStartWork.isEmpty()) {
            String unorderSbStr = ordersb.toString();
            logger.info("下达即开工-----工单开工----unorderSbStr----" + unorderSbStr);
            //开工，使用对应的标识
            OperateOption startWorkOption = getOperateOption();
            startWorkOption.setVariableValue("operateOption", unorderSbStr);
            OperationResult beginworkResult = OperationServiceHelper.executeOperate("beginwork",
                    entity,
                    needorderStartWork.toArray(),
                    startWorkOption);

            logger.info("beginworkResult.isSuccess()---工单开工--" + beginworkResult.isSuccess() + "----" + beginworkResult.getMessage());
            if (!beginworkResult.isSuccess()) {
                throw new KDBizException(beginworkResult.getMessage());
            }

        }

    }

}
