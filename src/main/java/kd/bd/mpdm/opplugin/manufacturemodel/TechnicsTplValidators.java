/*
 * Validates plan bills with operation entries before an operation runs on them, and reports each
 * problem as an error message on the bill concerned. validate dispatches on the operation key.
 * Save and submit check header and entry fields, audit requires the upstream order line to be
 * audited, and unaudit and delete refuse bills that another plan names as its parent. Each
 * donothing_ key reloads the selected bills and checks their chosen operation entries against a
 * list of allowed status codes. The chosen entry ids arrive as a JSON array in the operateOption
 * variable. The upstream order entity and its display name come from option variables or from the
 * entity key.
 */
package kd.bd.mpdm.opplugin.manufacturemodel;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bd.mpdm.common.mftorder.utils.MPDMMftGenStocksUtils;
import kd.bd.mpdm.common.query.mservice.helper.MsProcessRouteQueryHelper;
import kd.bd.mpdm.common.utils.CheckManuOrderUtil;
import kd.bd.mpdm.common.utils.ReportUtil;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Apart from its static constants and logger, the class holds no state of its own. Each method
 * reads the inherited dataEntities array and the operation option at call time, and reports
 * through addErrorMessage against the bill at the same index, so every message stays tied to the
 * bill that caused it.
 */
public class TechnicsTplValidators extends AbstractValidator {

    /**
     * Mode key passed to CheckManuOrderUtil.checkManuOrderEntryStatus to check the order line's
     * task status. Every donothing_ validator except cancel and uncancel sends it, before any
     * entry of the bill is examined.
     */
    private static final String CHECK_TASK_STATUS = "checkTaskStatus";
    /**
     * Second mode key for the same utility, checking the order line's business status. Only
     * release, start, finish and closed send it, in addition to CHECK_TASK_STATUS. Confirm and all
     * the reverse operations send only the task-status key.
     */
    private static final String CHECK_BIZ_STATUS = "checkBizStatus";
    private static final Log logger = LogFactory.getLog(TechnicsTplValidators.class);

    /**
     * 执行校验策略.
     */
    @Override
    public void validate() {
        // The operation key picks the branch. A key that is not listed falls through to default
        // and adds no message, so a new operation is validated only after a case is added here.
        String operate = getOperateKey();
        switch (operate) {

            case "save":
                // Save validates each bill on its own through saveCheck. The key is passed along
                // so that checkUnit can name the operation in its conversion message.
                for (int i = 0; i < dataEntities.length; i++) {
                    saveCheck(operate, i);
                }
                break;
            case "submit":
                // Submit is the only branch that leaves the loop to the callee: submitCheck walks
                // every bill itself and reads the entity name from the first one.
                submitCheck(operate);
                break;
            case "audit":
                // Audit runs auditCheck for each bill. That check returns at once for a bill when
                // the autoAudit option variable is present.
                for (int i = 0; i < dataEntities.length; i++) {
                    auditCheck(i);
                }
                break;
            case "unaudit":

                for (int i = 0; i < dataEntities.length; i++) {
                    // Messages from the upstream order service are added first, so they come
                    // before the downstream-plan message for the same bill. If that service fails,
                    // it yields an empty list, and the bill then depends only on unauditCheck.
                    List <String> list=mftOrderBizStatus(dataEntities[i].getDataEntity(), dataEntities[i].getDataEntity().getDataEntityType().getName());
                    for (String msg:list){
                        addErrorMessage(this.dataEntities[i], msg);
                    }
                    // getParentPlanIds is evaluated inside the loop, so the parent-plan query runs
                    // once per bill here, while delete runs it once for the whole batch. Both give
                    // the same set, because the query depends only on the PKs of the batch.
                    unauditCheck(i, getParentPlanIds());
                }
                break;
            case "delete":

                // Computed once before the loop, because deleteCheck only tests membership and one
                // query serves every bill.
                Set<Long> ids = getParentPlanIds();
                for (int i = 0; i < dataEntities.length; i++) {
                    deleteCheck(i, ids);
                }
                break;
            case "donothing_confirm":
                // Each donothing_ key is forwarded under its own name. row_operation repeats this
                // switch after the shared preconditions, so a new key must be added in both places
                // before it is validated.
                row_operation("donothing_confirm");
                break;
            case "donothing_release":
                row_operation("donothing_release");
                break;
            case "donothing_start":
                row_operation("donothing_start");
                break;
            case "donothing_finish":
                row_operation("donothing_finish");
                break;
            case "donothing_closed":
                row_operation("donothing_closed");
                break;
            case "donothing_unplan":
                row_operation("donothing_unplan");
                break;
            case "donothing_unconfirm":
                row_operation("donothing_unconfirm");
                break;
            case "donothing_unrelease":
                row_operation("donothing_unrelease");
                break;
            case "donothing_unstart":
                row_operation("donothing_unstart");
                break;
            case "donothing_unfinish":
                row_operation("donothing_unfinish");
                break;
            case "donothing_cancel":
                row_operation("donothing_cancel");
                break;
            case "donothing_uncancel":
                row_operation("donothing_uncancel");
                break;
            default:
                break;

        }
    }

    /**
     * 工序执行类操作的校验入口。
     *
     * @param operatekey 操作键
     */
    private void row_operation(String operatekey) {
        // When the upstream order type resolves to pom_mroorder, no per-operation check runs and
        // no message is added, whatever entries were chosen. The entity-key mapping in
        // getOrderBillType never returns this value, so it can only come from the orderBillType
        // option variable.
        if ("pom_mroorder".equals(getOrderBillType())) {
            return;
        }
        // A missing or empty operateOption variable gives null, and every bill in the batch then
        // gets the same prompt. An empty JSON array is not null: it passes here, the validators
        // match no entry, and only the bill-level checks run.
        List<Object> entryIds = getManftechEntryID();
        if (entryIds == null) {
            //业务操作未选择工序，返回提示
            for (int i = 0; i < dataEntities.length; i++) {
                addErrorMessage(getDataEntities()[i], ResManager.loadKDString("请选择要执行的“工序”数据。", "TechnicsTplValidators_355", "bd-mpdm-opplugin", new Object[0]));
            }
            return;
        }
        switch (operatekey) {
            case "donothing_confirm":
                //计划确认
                validDonothingConfirm();
                break;
            case "donothing_release":
                //下达
                validDonothingRelease();
                break;
            case "donothing_start":
                //开工
                validDonothingStart();
                break;
            case "donothing_finish":
                //完工
                validDonothingFinish();
                break;
            case "donothing_closed":
                //关闭
                validDonothingClosed();
                break;
            case "donothing_unplan":
                //反计划
                validDonothingUnplan();
                break;
            case "donothing_unconfirm":
                //反确认
                validDonothingUnconfirm();
                break;
            case "donothing_unrelease":
                //反下达
                validDonothingUnrelase();
                break;
            case "donothing_unstart":
                //反开工
                validDonothingUnstart();
                break;
            case "donothing_unfinish":
                //反完工
                validDonothingUnfinish();
                break;
            case "donothing_cancel":
                //作废
                validDonothingCancel();
                break;
            case "donothing_uncancel":
                //反作废
                validDonothingUnCancel();
                break;
            default:
                break;
        }
    }

    /**
     * 计划确认校验.
     */
    private void validDonothingConfirm() {
        // 校验一下是否重复数据
        LinkedHashSet<Object> unauditedPks = new LinkedHashSet<>();
        // Read again although row_operation has already checked it. The null guard makes the
        // method return without messages when it is reached with nothing chosen.
        List<Object> entryIds = getManftechEntryID();
        //业务操作未选择工序
        if (entryIds == null) {
            return;
        }
        // For each bill: confirm the row still exists, reload it, require billstatus C, check the
        // order line, then check each chosen entry. The in-memory copy supplies only the PK and
        // the entity name. All status decisions use the reloaded technicsBill, so edits that are
        // not yet saved are not seen.
        for (int i = 0; i < dataEntities.length; i++) {
            DynamicObject obj = dataEntities[i].getDataEntity();
            Object billPK = obj.getPkValue();
            List<String> errors = new ArrayList<>();
            QFilter qfilter = new QFilter("id", "=", billPK);
            // unauditedPks holds the PKs already reported as not audited. A later bill with the
            // same PK in this batch is skipped and gets no messages at all. Audited bills are never
            // added, so repeats of those are validated again.
            if (!unauditedPks.contains(billPK)) {
                // Counts the rows with this PK. isDataChange adds a refresh prompt when none is
                // found, but processing goes on with loadSingle either way.
                DynamicObjectCollection col = QueryServiceHelper.query(
                        obj.getDataEntityType().getName(), "id", new QFilter[]{qfilter}, "id");
                isDataChange(errors, col);
                DynamicObject technicsBill = BusinessDataServiceHelper.loadSingle(billPK, obj.getDataEntityType().getName());
                // Only billstatus C lets the checks go further. Example: a bill in status A gets
                // the not-audited message and a newline entry, its PK is remembered, and none of
                // its entries is inspected.
                if (!"C".equals(technicsBill.get("billstatus"))) {
                    errors.add(ResManager.loadKDString("工序计划未审核，不允许执行至确认。",
                            "TechnicsTplValidators_0", "bd-mpdm-opplugin", new Object[0]));
                    errors.add("\n");
                    unauditedPks.add(billPK);
                } else {
                    // obj is reused to hold the order line referenced by mftentryseq. That line's
                    // PK is what CheckManuOrderUtil checks, together with the order entity from
                    // getOrderBillType and the display name used in its message.
                    obj = technicsBill.getDynamicObject("mftentryseq");

                    StringBuffer error = CheckManuOrderUtil.checkManuOrderEntryStatus(
                            getOrderBillType(), CHECK_TASK_STATUS, ResManager.loadKDString("执行至确认",
                                    "TechnicsTplValidators_1", "bd-mpdm-opplugin", new Object[0]), obj.getPkValue(), getOrderBillName());
                    // Only a non-empty buffer becomes a message, and all of its text is added as
                    // one message.
                    if (error.length() > 0) {
                        errors.add(error.toString());
                    }
                    DynamicObjectCollection entryCol = technicsBill.getDynamicObjectCollection("oprentryentity");
                    // The nested loops compare every entry of the reloaded bill with every chosen
                    // id. The inner break stops at the first match, so an entry chosen twice is
                    // still checked once. Chosen ids that belong to other bills find no entry here
                    // and add nothing.
                    for (int j = 0; j < entryCol.size(); j++) {
                        DynamicObject entryObj = entryCol.get(j);
                        // entryIds holds the ids of the chosen entries. Matching uses equals
                        // against the entry PK, so a parsed id has to be the same boxed type as
                        // the PK to match.
                        for (Object entryId : entryIds) {
                            if (!entryObj.getPkValue().equals(entryId)) {
                                continue;
                            }
                            // Confirm accepts only oprstatus B or A. Example: an entry in C gets
                            // the status message, and an entry in B passes.
                            ArrayList<String> status = new ArrayList<>(Arrays.asList("B", "A"));
                            //验证作废
                            if (entryObj.getBoolean("oprinvalid")) {
                                // isPropManftech decides the shape of the message: the
                                // prop_manftech entity names the entry by oprno alone, and other
                                // entities add oprparent as the sequence.
                                if (isPropManftech()) {
                                    errors.add(String.format(ResManager.loadKDString("工序（%1$s）已作废，不允许执行至确认。", "TechnicsTplValidators_455", "bd-mpdm-opplugin", new Object[0]), entryObj.getString("oprno")));
                                } else {
                                    errors.add(String.format(ResManager.loadKDString

                                            ("工序已作废，不允许执行至确认（工序序列：%1$s；工序号：%2$s）。", "TechnicsTplValidators_155",
                                                    "bd-mpdm-opplugin", new Object[0]), entryObj.getString("oprparent"),
                                            entryObj.getString("oprno")));
                                }
                                errors.add("\n");
                            } else {
                                if ("1002".equals(entryObj.getString("machiningtype"))) {

                                }
                                if (!(status).contains(entryObj.getString("oprstatus"))) {
                                    if (isPropManftech()) {
                                        errors.add(String.format(ResManager.loadKDString("工序（%1$s）状态为“创建”或者“计划”时，才可执行至确认。", "TechnicsTplValidators_457", "bd-mpdm-opplugin", new Object[0]), entryObj.getString("oprno")));
                                    } else {
                                        errors.add(String.format(ResManager.loadKDString("工序状态为“创建”或者“计划”时，才可执行至确认（工序序列：%1$s；工序号：%2$s）。", "TechnicsTplValidators_157", "bd-mpdm-opplugin", new Object[0]), entryObj.getString("oprparent"), entryObj.getString("oprno")));
                                    }
                                    errors.add("\n");
                                }
                            }
                            break;
                        }
                    }
                }
                // Every collected text becomes its own message on bill i, the standalone newline
                // strings included. A bill whose list stayed empty gets nothing.
                addErrorMessage(i, errors);
            }
        }
    }

    /**
     * The selection comes from the operateOption variable as JSON text, and both null and the
     * empty string mean nothing was chosen. JSON.parseArray with Object.class keeps each element's
     * JSON type, so numbers become boxed numbers and quoted values become Strings. This matters
     * for the equals matching done in every validator. Malformed text makes fastjson throw, and
     * the exception leaves validate.
     */
    private List<Object> getManftechEntryID() {
        String optionValue = this.getOption().getVariableValue("operateOption", "");
        if (optionValue == null || "".equals(optionValue)) {
            return null;
        }
        return JSON.parseArray(optionValue, Object.class);
    }


    /**
     * Overload that adds each string of the list as a separate message on the bill at index i. An
     * empty list adds nothing, which is how a bill that passed leaves no trace.
     */
    private void addErrorMessage(int i, List<String> errors) {
        for (String error : errors) {
            addErrorMessage(getDataEntities()[i], error);
        }
    }

    /**
     * 下达校验.
     */
    private void validDonothingRelease() {
        // 校验一下是否重复数据
        LinkedHashSet<Object> unauditedPks = new LinkedHashSet<>();
        List<Object> entryIds = getManftechEntryID();
        //业务操作未选择工序
        if (entryIds == null) {
            return;
        }
        // Report lookups are batched. The ids of every oprentryentity row of every bill, chosen or
        // not, are gathered as strings from the in-memory bills, so a single ReportUtil call
        // covers the whole batch.
        Set<String> oprEntryIds = new HashSet<>(16);
        for (int i = 0; i < dataEntities.length; i++) {
            DynamicObject obj = dataEntities[i].getDataEntity();
            DynamicObjectCollection entryCol = obj.getDynamicObjectCollection("oprentryentity");
            oprEntryIds.addAll(entryCol.stream().map(x -> x.getString("id")).collect(Collectors.toSet()));
        }
        // Only the map's String values are consulted below. An entry counts as reported when its
        // id string appears among them, so the Long keys play no part in this method.
        Map<Long, String> processReportMap = ReportUtil.getProcessReportByOprEntryId(oprEntryIds, "om_processreport");
        for (int i = 0; i < dataEntities.length; i++) {
            DynamicObject obj = dataEntities[i].getDataEntity();
            Object billPK = obj.getPkValue();
            List<String> errors = new ArrayList<>();
            QFilter qfilter = new QFilter("id", "=", billPK);
            // unauditedPks works as in confirm. The report map is built before this loop from
            // every bill, so it also covers bills that are later skipped.
            if (!unauditedPks.contains(billPK)) {
                DynamicObjectCollection col = QueryServiceHelper.query(obj.getDataEntityType().getName(), "id", new QFilter[]{qfilter}, "id");
                isDataChange(errors, col);
                DynamicObject technicsBill = BusinessDataServiceHelper.loadSingle(billPK, obj.getDataEntityType().getName());
                if (!"C".equals(technicsBill.get("billstatus"))) {
                    errors.add(ResManager.loadKDString("工序计划未审核，不允许执行至下达。",
                            "TechnicsTplValidators_5", "bd-mpdm-opplugin", new Object[0]));
                    errors.add("\n");
                    unauditedPks.add(billPK);
                } else {
                    obj = technicsBill.getDynamicObject("mftentryseq");
                    // Release checks the order line once per mode key. Each non-empty result
                    // becomes its own message, so a line that fails both modes produces two.
                    StringBuffer error = CheckManuOrderUtil.checkManuOrderEntryStatus(
                            getOrderBillType(), CHECK_TASK_STATUS, ResManager.loadKDString("执行至下达",
                                    "TechnicsTplValidators_6", "bd-mpdm-opplugin", new Object[0]), obj.getPkValue(), getOrderBillName());

                    if (error.length() > 0) {
                        errors.add(error.toString());
                    }
                    StringBuffer error1 = CheckManuOrderUtil.checkManuOrderEntryStatus(
                            getOrderBillType(), CHECK_BIZ_STATUS, ResManager.loadKDString("执行至下达",
                                    "TechnicsTplValidators_6", "bd-mpdm-opplugin", new Object[0]), obj.getPkValue(), getOrderBillName());

                    if (error1.length() > 0) {
                        errors.add(error1.toString());
                    }
                    DynamicObjectCollection entryCol = technicsBill.getDynamicObjectCollection("oprentryentity");
                    for (int j = 0; j < entryCol.size(); j++) {
                        DynamicObject entryObj = entryCol.get(j);
                        for (Object entryId : entryIds) {
                            // Unlike confirm, the voided test and the status test here are
                            // independent. A voided entry in status D therefore collects both
                            // messages.
                            if (entryObj.getPkValue().equals(entryId)) {
                                //验证作废
                                if (entryObj.getBoolean("oprinvalid")) {
                                    if (isPropManftech()) {
                                        errors.add(String.format(ResManager.loadKDString("工序（%1$s）已作废，不允许执行至下达。", "TechnicsTplValidators_458", "bd-mpdm-opplugin", new Object[0]), entryObj.getString("oprno")));
                                    } else {
                                        errors.add(String.format(ResManager.loadKDString("工序已作废，不允许执行至下达（工序序列：%1$s；工序号：%2$s）。", "TechnicsTplValidators_158", "bd-mpdm-opplugin", new Object[0]), entryObj.getString("oprparent"), entryObj.getString("oprno")));
                                    }
                                    errors.add("\n");
                                }
                                if ("1002".equals(entryObj.getString("machiningtype"))) {
                                }
                                // Release accepts oprstatus A, B or C. An entry in D or any later
                                // code gets the status message.
                                ArrayList<String> status = new ArrayList<>(Arrays.asList("A", "B", "C"));
                                if (!status.contains(entryObj.getString("oprstatus"))) {
                                    if (isPropManftech()) {
                                        errors.add(String.format(ResManager.loadKDString("工序（%1$s）状态为“计划”或者“计划确认”时，才可执行至下达。", "TechnicsTplValidators_541", "bd-mpdm-opplugin", new Object[0]), entryObj.getString("oprno")));
                                    } else {
                                        errors.add(String.format(ResManager.loadKDString("工序状态为“计划”或者“计划确认”时，才可执行至下达（工序序列：%1$s；工序号：%2$s）。", "TechnicsTplValidators_241", "bd-mpdm-opplugin", new Object[0]), entryObj.getString("oprparent"), entryObj.getString("oprno")));
                                    }
                                    errors.add("\n");
                                }
                                //存在工序汇报，不允许下达
                                if (processReportMap.containsValue(entryObj.getString("id"))) {
                                    if (isPropManftech()) {
                                        errors.add(String.format(ResManager.loadKDString("工序（%1$s）已经汇报，不允许反执行至下达。", "TechnicsTplValidators_656", "bd-mpdm-opplugin", new Object[0]), entryObj.getString("oprno")));
                                    } else {
                                        errors.add(String.format(ResManager.loadKDString("工序已经汇报，不允许反执行至下达（工序序列：%1$s；工序号：%2$s）。", "TechnicsTplValidators_356", "bd-mpdm-opplugin", new Object[0]), entryObj.getString("oprparent"), entryObj.getString("oprno")));
                                    }
                                    errors.add("\n");
                                }
                                break;
                            }
                        }
                    }
                }
                addErrorMessage(i, errors);
            }
        }
    }

    /**
     * 判断选中的数据是否仍然存在。
     *
     * @param errors 异常信息
     * @param col    查询出的数据集
     */
    private void isDataChange(List<String> errors, DynamicObjectCollection col) {
        // Only an empty result counts. The callers pass a query filtered on a single id, so any
        // other size means the row still exists. Two entries are added: the prompt and a newline
        // separator.
        if (col.size() == 0) {
            errors.add(ResManager.loadKDString("选中数据发生改变,请刷新后再操作。", "TechnicsTplValidators_10", "bd-mpdm-opplugin", new Object[0]));
            errors.add("\n");
        }
    }

    /**
     * 开工校验
     */
    private void validDonothingStart() {
        // 校验一下是否重复数据
        LinkedHashSet<Object> unauditedPks = new LinkedHashSet<>();
        List<Object> entryIds = getManftechEntryID();
        //业务操作未选择工序
        if (entryIds == null) {
            return;
        }
        for (int i = 0; i < dataEntities.length; i++) {
            DynamicObject obj = dataEntities[i].getDataEntity();
            Object billPK = obj.getPkValue();
            List<String> errors = new ArrayList<>();
            QFilter qfilter = new QFilter("id", "=", billPK);
            // Start follows release, without the report check. Its entry messages have no newline
            // entries after them; only the not-audited and refresh messages carry one.
            if (!unauditedPks.contains(billPK)) {
                DynamicObjectCollection col = QueryServiceHelper.query(obj.getDataEntityType().getName(), "id", new QFilter[]{qfilter}, "id");
                isDataChange(errors, col);
                DynamicObject technicsBill = BusinessDataServiceHelper.loadSingle(billPK, obj.getDataEntityType().getName());
                if (!"C".equals(technicsBill.get("billstatus"))) {
                    errors.add(ResManager.loadKDString("工序计划未审核，不允许执行至开工。",
                            "TechnicsTplValidators_11", "bd-mpdm-opplugin", new Object[0]));
                    errors.add("\n");
                    unauditedPks.add(billPK);
                } else {
                    obj = technicsBill.getDynamicObject("mftentryseq");
                    StringBuffer error = CheckManuOrderUtil.checkManuOrderEntryStatus(
                            getOrderBillType(), CHECK_TASK_STATUS, ResManager.loadKDString("执行至开工",
                                    "TechnicsTplValidators_12", "bd-mpdm-opplugin", new Object[0]), obj.getPkValue(), getOrderBillName());
                    if (error.length() > 0) {
                        errors.add(error.toString());
                    }
                    // Start, finish and closed all check both order-line modes, as release does,
                    // and each mode that fails adds its own message.
                    StringBuffer error1 = CheckManuOrderUtil.checkManuOrderEntryStatus(
                            getOrderBillType(), CHECK_BIZ_STATUS, ResManager.loadKDString("执行至开工",
                                    "TechnicsTplValidators_12", "bd-mpdm-opplugin", new Object[0]), obj.getPkValue(), getOrderBillName());
                    if (error1.length() > 0) {
                        errors.add(error1.toString());
                    }
                    DynamicObjectCollection entryCol = technicsBill.getDynamicObjectCollection("oprentryentity");
                    for (int j = 0; j < entryCol.size(); j++) {
                        DynamicObject entryObj = entryCol.get(j);
                        for (Object entryId : entryIds) {
                            // The chosen entry must be in status D. A voided entry is reported as
                            // well as, not instead of, a status problem.
                            if (entryObj.getPkValue().equals(entryId)) {
                                //验证作废
                                if (entryObj.getBoolean("oprinvalid")) {
                                    if (isPropManftech()) {
                                        errors.add(String.format(ResManager.loadKDString("工序（%1$s）已作废，不允许执行至开工。", "TechnicsTplValidators_542", "bd-mpdm-opplugin", new Object[0]), entryObj.getString("oprno")));
                                    } else {
                                        errors.add(String.format(ResManager.loadKDString("工序已作废，不允许执行至开工（工序序列：%1$s；工序号：%2$s）。", "TechnicsTplValidators_242", "bd-mpdm-opplugin", new Object[0]), entryObj.getString("oprparent"), entryObj.getString("oprno")));
                                    }
                                }
                                if ("1002".equals(entryObj.getString("machiningtype"))) {
                                }
                                // D is the only accepted code. Example: an entry in E gets the
                                // status message and an entry in D passes.
                                if (!"D".contains(entryObj.getString("oprstatus"))) {
                                    if (isPropManftech()) {
                                        errors.add(String.format(ResManager.loadKDString("工序（%1$s）状态为“下达”时，才可执行至开工。", "TechnicsTplValidators_544", "bd-mpdm-opplugin", new Object[0]), entryObj.getString("oprno")));
                                    } else {
                                        errors.add(String.format(ResManager.loadKDString("工序状态为“下达”时，才可执行至开工（工序序列：%1$s；工序号：%2$s）。", "TechnicsTplValidators_244", "bd-mpdm-opplugin", new Object[0]), entryObj.getString("oprparent"), entryObj.getString("oprno")));
                                    }
                                }
                                break;
                            }
                        }
                    }
                }
                addErrorMessage(i, errors);
            }
        }
    }

    /**
     * 完工校验
     */
    private void validDonothingFinish() {
        // 校验一下是否重复数据
        LinkedHashSet<Object> unauditedPks = new LinkedHashSet<>();
        List<Object> entryIds = getManftechEntryID();
        //业务操作未选择工序
        if (entryIds == null) {
            return;
        }
        for (int i = 0; i < dataEntities.length; i++) {
            DynamicObject obj = dataEntities[i].getDataEntity();
            Object billPK = obj.getPkValue();
            List<String> errors = new ArrayList<>();
            QFilter qfilter = new QFilter("id", "=", billPK);
            // Besides the unauditedPks test, a bill is processed only when its entity type has a
            // name. The same guard appears in every later validator.
            if (!unauditedPks.contains(billPK) && obj.getDataEntityType().getName() != null) {
                DynamicObjectCollection col = QueryServiceHelper.query(obj.getDataEntityType().getName(), "id", new QFilter[]{qfilter}, "id");
                isDataChange(errors, col);
                DynamicObject technicsBill = BusinessDataServiceHelper.loadSingle(billPK, obj.getDataEntityType().getName());
                if (!"C".equals(technicsBill.get("billstatus"))) {
                    errors.add(ResManager.loadKDString("工序计划未审核，不允许执行至完工。",
                            "TechnicsTplValidators_16", "bd-mpdm-opplugin", new Object[0]));
                    errors.add("\n");
                    unauditedPks.add(billPK);
                } else {
                    //工单
                    obj = technicsBill.getDynamicObject("mftentryseq");
                    StringBuffer error = CheckManuOrderUtil.checkManuOrderEntryStatus(
                            getOrderBillType(), CHECK_TASK_STATUS, ResManager.loadKDString("执行至完工",
                                    "TechnicsTplValidators_17", "bd-mpdm-opplugin", new Object[0]), obj.getPkValue(), getOrderBillName());
                    if (error.length() > 0) {
                        errors.add(error.toString());
                    }

                    StringBuffer error1 = CheckManuOrderUtil.checkManuOrderEntryStatus(
                            getOrderBillType(), CHECK_BIZ_STATUS, ResManager.loadKDString("执行至完工",
                                    "TechnicsTplValidators_17", "bd-mpdm-opplugin", new Object[0]), obj.getPkValue(), getOrderBillName());
                    if (error1.length() > 0) {
                        errors.add(error1.toString());
                    }
                    //工序
                    DynamicObjectCollection entryCol = technicsBill.getDynamicObjectCollection("oprentryentity");
                    for (int j = 0; j < entryCol.size(); j++) {
                        DynamicObject entryObj = entryCol.get(j);
                        for (Object entryId : entryIds) {
                            if (entryObj.getPkValue().equals(entryId)) {
                                //验证作废
                                if (entryObj.getBoolean("oprinvalid")) {
                                    if (isPropManftech()) {
                                        errors.add(String.format(ResManager.loadKDString("工序（%1$s）已作废，不允许执行至完工。", "TechnicsTplValidators_545", "bd-mpdm-opplugin", new Object[0]), entryObj.getString("oprno")));
                                    } else {
                                        errors.add(String.format(ResManager.loadKDString("工序已作废，不允许执行至完工（工序序列：%1$s；工序号：%2$s）。", "TechnicsTplValidators_245", "bd-mpdm-opplugin", new Object[0]), entryObj.getString("oprparent"), entryObj.getString("oprno")));
                                    }
                                    errors.add("\n");
                                }
                                if ("1002".equals(entryObj.getString("machiningtype"))) {

                                }
                                // Finish accepts D or E. Example: an entry in F that is also
                                // voided gets the voided message first, then the status message.
                                ArrayList<String> status = new ArrayList<>(Arrays.asList("D", "E"));
                                if (!status.contains(entryObj.getString("oprstatus"))) {
                                    if (isPropManftech()) {
                                        errors.add(String.format(ResManager.loadKDString("工序（%1$s）状态为“下达”或者“开工”时，才可执行至完工。", "TechnicsTplValidators_547", "bd-mpdm-opplugin", new Object[0]), entryObj.getString("oprno")));
                                    } else {
                                        errors.add(String.format(ResManager.loadKDString("工序状态为“下达”或者“开工”时，才可执行至完工（工序序列：%1$s；工序号：%2$s）。", "TechnicsTplValidators_247", "bd-mpdm-opplugin", new Object[0]), entryObj.getString("oprparent"), entryObj.getString("oprno")));
                                    }
                                    errors.add("\n");
                                }
                                break;
                            }
                        }
                    }
                }
                addErrorMessage(i, errors);
            }
        }
    }

    /**
     * 关闭校验
     */
    private void validDonothingClosed() {
        // 校验一下是否重复数据
        LinkedHashSet<Object> unauditedPks = new LinkedHashSet<>();
        List<Object> entryIds = getManftechEntryID();
        //业务操作未选择工序
        if (entryIds == null) {
            return;
        }
        for (int i = 0; i < dataEntities.length; i++) {
            DynamicObject obj = dataEntities[i].getDataEntity();
            Object billPK = obj.getPkValue();
            List<String> errors = new ArrayList<>();
            QFilter qfilter = new QFilter("id", "=", billPK);
            // Closed follows the finish pattern: both order-line modes, then the voided and status
            // tests for each chosen entry.
            if (!unauditedPks.contains(billPK) && obj.getDataEntityType().getName() != null) {
                DynamicObjectCollection col = QueryServiceHelper.query(obj.getDataEntityType().getName(), "id", new QFilter[]{qfilter}, "id");
                isDataChange(errors, col);
                DynamicObject technicsBill = BusinessDataServiceHelper.loadSingle(billPK, obj.getDataEntityType().getName());
                if (!"C".equals(technicsBill.get("billstatus"))) {
                    errors.add(ResManager.loadKDString("工序计划未审核，不允许执行至关闭。",
                            "TechnicsTplValidators_21", "bd-mpdm-opplugin", new Object[0]));
                    errors.add("\n");
                    unauditedPks.add(billPK);
                } else {
                    obj = technicsBill.getDynamicObject("mftentryseq");
                    StringBuffer error = CheckManuOrderUtil.checkManuOrderEntryStatus(
                            getOrderBillType(), CHECK_TASK_STATUS, ResManager.loadKDString("执行至关闭",
                                    "TechnicsTplValidators_22", "bd-mpdm-opplugin", new Object[0]), obj.getPkValue(), getOrderBillName());
                    if (error.length() > 0) {
                        errors.add(error.toString());
                    }
                    StringBuffer error1 = CheckManuOrderUtil.checkManuOrderEntryStatus(
                            getOrderBillType(), CHECK_BIZ_STATUS, ResManager.loadKDString("执行至关闭",
                                    "TechnicsTplValidators_22", "bd-mpdm-opplugin", new Object[0]), obj.getPkValue(), getOrderBillName());
                    if (error1.length() > 0) {
                        errors.add(error1.toString());
                    }
                    DynamicObjectCollection entryCol = technicsBill.getDynamicObjectCollection("oprentryentity");
                    for (int j = 0; j < entryCol.size(); j++) {
                        DynamicObject entryObj = entryCol.get(j);
                        for (Object entryId : entryIds) {
                            if (entryObj.getPkValue().equals(entryId)) {
                                //验证作废
                                if (entryObj.getBoolean("oprinvalid")) {
                                    if (isPropManftech()) {
                                        errors.add(String.format(ResManager.loadKDString("工序（%1$s）已作废，不允许执行至关闭。", "TechnicsTplValidators_548", "bd-mpdm-opplugin", new Object[0]), entryObj.getString("oprno")));
                                    } else {
                                        errors.add(String.format(ResManager.loadKDString("工序已作废，不允许执行至关闭（工序序列：%1$s；工序号：%2$s）。", "TechnicsTplValidators_248", "bd-mpdm-opplugin", new Object[0]), entryObj.getString("oprparent"), entryObj.getString("oprno")));
                                    }
                                    errors.add("\n");
                                }
                                if ("1002".equals(entryObj.getString("machiningtype"))) {

                                }
                                // Only F passes, so closing is allowed from exactly one status
                                // code.
                                if (!"F".contains(entryObj.getString("oprstatus"))) {
                                    if (isPropManftech()) {
                                        errors.add(String.format(ResManager.loadKDString("工序（%1$s）状态为“完工”时，才可执行至关闭。", "TechnicsTplValidators_550", "bd-mpdm-opplugin", new Object[0]), entryObj.getString("oprno")));
                                    } else {
                                        errors.add(String.format(ResManager.loadKDString("工序状态为“完工”时，才可执行至关闭（工序序列：%1$s；工序号：%2$s）。", "TechnicsTplValidators_250", "bd-mpdm-opplugin", new Object[0]), entryObj.getString("oprparent"), entryObj.getString("oprno")));
                                    }
                                    errors.add("\n");
                                }
                                break;
                            }
                        }
                    }
                }
                addErrorMessage(i, errors);
            }
        }
    }

    /**
     * 反执行至计划校验
     */
    private void validDonothingUnplan() {
        // 校验一下是否重复数据
        LinkedHashSet<Object> unauditedPks = new LinkedHashSet<>();
        List<Object> entryIds = getManftechEntryID();
        //业务操作未选择工序
        if (entryIds == null) {
            return;
        }
        for (int i = 0; i < dataEntities.length; i++) {
            DynamicObject obj = dataEntities[i].getDataEntity();
            Object billPK = obj.getPkValue();
            List<String> errors = new ArrayList<>();
            QFilter qfilter = new QFilter("id", "=", billPK);
            if (!unauditedPks.contains(billPK) && obj.getDataEntityType().getName() != null) {
                DynamicObjectCollection col = QueryServiceHelper.query(obj.getDataEntityType().getName(), "id", new QFilter[]{qfilter}, "id");
                isDataChange(errors, col);
                DynamicObject technicsBill = BusinessDataServiceHelper.loadSingle(billPK, obj.getDataEntityType().getName());
                if (!"C".equals(technicsBill.get("billstatus"))) {
                    errors.add(ResManager.loadKDString("工序计划未审核，不允许反执行至计划。",
                            "TechnicsTplValidators_26", "bd-mpdm-opplugin", new Object[0]));
                    errors.add("\n");
                    unauditedPks.add(billPK);
                } else {
                    obj = technicsBill.getDynamicObject("mftentryseq");
                    // The reverse operations consult only the task-status mode of the order line,
                    // never the business-status mode.
                    StringBuffer error = CheckManuOrderUtil.checkManuOrderEntryStatus(
                            getOrderBillType(), CHECK_TASK_STATUS, ResManager.loadKDString("反执行至计划",
                                    "TechnicsTplValidators_27", "bd-mpdm-opplugin", new Object[0]), obj.getPkValue(), getOrderBillName());
                    if (error.length() > 0) {
                        errors.add(error.toString());
                    }
                    DynamicObjectCollection entryCol = technicsBill.getDynamicObjectCollection("oprentryentity");
                    for (int j = 0; j < entryCol.size(); j++) {
                        DynamicObject entryObj = entryCol.get(j);
                        for (Object entryId : entryIds) {
                            if (entryObj.getPkValue().equals(entryId)) {
                                //验证作废
                                if (entryObj.getBoolean("oprinvalid")) {
                                    if (isPropManftech()) {
                                        errors.add(String.format(ResManager.loadKDString("工序（%1$s）已作废，不允许反执行至计划。", "TechnicsTplValidators_551", "bd-mpdm-opplugin", new Object[0]), entryObj.getString("oprno")));
                                    } else {
                                        errors.add(String.format(ResManager.loadKDString("工序已作废，不允许反执行至计划（工序序列：%1$s；工序号：%2$s）。", "TechnicsTplValidators_251", "bd-mpdm-opplugin", new Object[0]), entryObj.getString("oprparent"), entryObj.getString("oprno")));
                                    }
                                    errors.add("\n");
                                }
                                if ("1002".equals(entryObj.getString("machiningtype"))) {
                                }
                                // Unplan accepts C through G, the widest list among the reverse
                                // checks. An entry still in A or B gets the status message.
                                ArrayList<String> status = new ArrayList<>(Arrays.asList("C", "D", "E", "F", "G"));
                                if (!status.contains(entryObj.getString("oprstatus"))) {
                                    if (isPropManftech()) {
                                        errors.add(String.format(ResManager.loadKDString("工序（%1$s）状态为“计划确认”、“下达”、“开工”、“完工”或者“关闭”时，才可反执行至计划。", "TechnicsTplValidators_553", "bd-mpdm-opplugin", new Object[0]), entryObj.getString("oprno")));
                                    } else {
                                        errors.add(String.format(ResManager.loadKDString("工序状态为“计划确认”、“下达”、“开工”、“完工”或者“关闭”时，才可反执行至计划（工序序列：%1$s；工序号：%2$s）。", "TechnicsTplValidators_253", "bd-mpdm-opplugin", new Object[0]), entryObj.getString("oprparent"), entryObj.getString("oprno")));
                                    }
                                    errors.add("\n");
                                }
                                break;
                            }
                        }
                    }
                }
                addErrorMessage(i, errors);
            }
        }
    }

    /**
     * 反计划确认校验.
     */
    private void validDonothingUnconfirm() {
        // 校验一下是否重复数据
        LinkedHashSet<Object> unauditedPks = new LinkedHashSet<>();
        List<Object> entryIds = getManftechEntryID();
        //业务操作未选择工序
        if (entryIds == null) {
            return;
        }
        for (int i = 0; i < dataEntities.length; i++) {
            DynamicObject obj = dataEntities[i].getDataEntity();
            Object billPK = obj.getPkValue();
            List<String> errors = new ArrayList<>();
            QFilter qfilter = new QFilter("id", "=", billPK);
            if (!unauditedPks.contains(billPK) && obj.getDataEntityType().getName() != null) {
                DynamicObjectCollection col = QueryServiceHelper.query(obj.getDataEntityType().getName(), "id", new QFilter[]{qfilter}, "id");
                isDataChange(errors, col);
                DynamicObject technicsBill = BusinessDataServiceHelper.loadSingle(billPK, obj.getDataEntityType().getName());
                if (!"C".equals(technicsBill.get("billstatus"))) {
                    errors.add(String.format(ResManager.loadKDString("工序计划未审核，不允许反执行至确认。",
                            "TechnicsTplValidators_31", "bd-mpdm-opplugin", new Object[0])));
                    errors.add("\n");
                    unauditedPks.add(billPK);
                } else {
                    //工单
                    obj = technicsBill.getDynamicObject("mftentryseq");

                    StringBuffer error = CheckManuOrderUtil.checkManuOrderEntryStatus(
                            getOrderBillType(), CHECK_TASK_STATUS, ResManager.loadKDString("反执行至确认",
                                    "TechnicsTplValidators_32", "bd-mpdm-opplugin", new Object[0]), obj.getPkValue(), getOrderBillName());
                    if (error.length() > 0) {
                        errors.add(error.toString());
                    }
                    //工序
                    DynamicObjectCollection entryCol = technicsBill.getDynamicObjectCollection("oprentryentity");
                    for (int j = 0; j < entryCol.size(); j++) {
                        DynamicObject entryObj = entryCol.get(j);
                        for (Object entryId : entryIds) {
                            if (entryObj.getPkValue().equals(entryId)) {
                                //验证作废
                                if (entryObj.getBoolean("oprinvalid")) {
                                    if (isPropManftech()) {
                                        errors.add(String.format(ResManager.loadKDString("工序（%1$s）已作废，不允许反执行至确认。", "TechnicsTplValidators_554", "bd-mpdm-opplugin", new Object[0]), entryObj.getString("oprno")));
                                    } else {
                                        errors.add(String.format(ResManager.loadKDString("工序已作废，不允许反执行至确认（工序序列：%1$s；工序号：%2$s）。", "TechnicsTplValidators_254", "bd-mpdm-opplugin", new Object[0]), entryObj.getString("oprparent"), entryObj.getString("oprno")));
                                    }
                                    errors.add("\n");
                                }
                                if ("1002".equals(entryObj.getString("machiningtype"))) {
                                }
                                // Accepts D to G. Compared with unplan it drops C, so an entry in
                                // C can go through unplan but not unconfirm.
                                ArrayList<String> status = new ArrayList<>(Arrays.asList("D", "E", "F", "G"));
                                if (!status.contains(entryObj.getString("oprstatus"))) {
                                    if (isPropManftech()) {
                                        errors.add(String.format(ResManager.loadKDString("工序（%1$s）状态为“下达”、“开工”、“完工”或者“关闭”时，才可反执行至确认。", "TechnicsTplValidators_556", "bd-mpdm-opplugin", new Object[0]), entryObj.getString("oprno")));
                                    } else {
                                        errors.add(String.format(ResManager.loadKDString("工序状态为“下达”、“开工”、“完工”或者“关闭”时，才可反执行至确认（工序序列：%1$s；工序号：%2$s）。", "TechnicsTplValidators_256", "bd-mpdm-opplugin", new Object[0]), entryObj.getString("oprparent"), entryObj.getString("oprno")));
                                    }
                                    errors.add("\n");
                                }
                                break;
                            }
                        }
                    }
                }
                addErrorMessage(i, errors);
            }
        }
    }

    /**
     * 反下达校验.
     */
    private void validDonothingUnrelase() {
        // 校验一下是否重复数据
        LinkedHashSet<Object> unauditedPks = new LinkedHashSet<>();
        List<Object> entryIds = getManftechEntryID();
        //业务操作未选择工序
        if (entryIds == null) {
            return;
        }
        for (int i = 0; i < dataEntities.length; i++) {
            DynamicObject obj = dataEntities[i].getDataEntity();
            Object billPK = obj.getPkValue();
            List<String> errors = new ArrayList<>();
            QFilter qfilter = new QFilter("id", "=", billPK);
            if (!unauditedPks.contains(billPK) && obj.getDataEntityType().getName() != null) {
                DynamicObjectCollection col = QueryServiceHelper.query(obj.getDataEntityType().getName(), "id", new QFilter[]{qfilter}, "id");
                isDataChange(errors, col);
                DynamicObject technicsBill = BusinessDataServiceHelper.loadSingle(billPK, obj.getDataEntityType().getName());
                if (!"C".equals(technicsBill.get("billstatus"))) {
                    errors.add(ResManager.loadKDString("工序计划未审核，不允许反执行至下达。",
                            "TechnicsTplValidators_36", "bd-mpdm-opplugin", new Object[0]));
                    errors.add("\n");
                    unauditedPks.add(billPK);
                } else {
                    //工单
                    obj = technicsBill.getDynamicObject("mftentryseq");

                    StringBuffer error = CheckManuOrderUtil.checkManuOrderEntryStatus(
                            getOrderBillType(), CHECK_TASK_STATUS, ResManager.loadKDString("反执行至下达",
                                    "TechnicsTplValidators_37", "bd-mpdm-opplugin", new Object[0]), obj.getPkValue(), getOrderBillName());
                    if (error.length() > 0) {
                        errors.add(error.toString());
                    }
                    //工序
                    DynamicObjectCollection entryCol = technicsBill.getDynamicObjectCollection("oprentryentity");
                    for (int j = 0; j < entryCol.size(); j++) {
                        DynamicObject entryObj = entryCol.get(j);
                        for (Object entryId : entryIds) {
                            if (entryObj.getPkValue().equals(entryId)) {
                                //验证作废
                                if (entryObj.getBoolean("oprinvalid")) {
                                    if (isPropManftech()) {
                                        errors.add(String.format(ResManager.loadKDString("工序（%1$s）已作废，不允许反执行至下达。", "TechnicsTplValidators_557", "bd-mpdm-opplugin", new Object[0]), entryObj.getString("oprno")));
                                    } else {
                                        errors.add(String.format(ResManager.loadKDString("工序已作废，不允许反执行至下达（工序序列：%1$s；工序号：%2$s）。", "TechnicsTplValidators_257", "bd-mpdm-opplugin", new Object[0]), entryObj.getString("oprparent"), entryObj.getString("oprno")));
                                    }
                                    errors.add("\n");
                                }
                                if ("1002".equals(entryObj.getString("machiningtype"))) {

                                }
                                // Each reverse operation drops the lowest code of the one before
                                // it: unplan C–G, unconfirm D–G, unrelease E–G, unstart F–G, and
                                // unfinish G alone. Example: an entry in D fails here but passes
                                // unconfirm.
                                ArrayList<String> status = new ArrayList<>(Arrays.asList("E", "F", "G"));
                                if (!status.contains(entryObj.getString("oprstatus"))) {
                                    if (isPropManftech()) {
                                        errors.add(String.format(ResManager.loadKDString("工序（%1$s）状态为“开工”、“完工”或者“关闭”时，才可反执行至下达。", "TechnicsTplValidators_559", "bd-mpdm-opplugin", new Object[0]), entryObj.getString("oprno")));
                                    } else {
                                        errors.add(String.format(ResManager.loadKDString("工序状态为“开工”、“完工”或者“关闭”时，才可反执行至下达（工序序列：%1$s；工序号：%2$s）。", "TechnicsTplValidators_259", "bd-mpdm-opplugin", new Object[0]), entryObj.getString("oprparent"), entryObj.getString("oprno")));
                                    }
                                    errors.add("\n");
                                }
                                break;
                            }
                        }
                    }
                }
                addErrorMessage(i, errors);
            }
        }
    }

    /**
     * 反开工操作对工序的校验
     */
    private void validDonothingUnstart() {
        // 校验一下是否重复数据
        LinkedHashSet<Object> unauditedPks = new LinkedHashSet<>();
        List<Object> entryIds = getManftechEntryID();
        //业务操作未选择工序
        if (entryIds == null) {
            return;
        }
        for (int i = 0; i < dataEntities.length; i++) {
            DynamicObject obj = dataEntities[i].getDataEntity();
            Object billPK = obj.getPkValue();
            List<String> errors = new ArrayList<>();
            QFilter qfilter = new QFilter("id", "=", billPK);
            if (!unauditedPks.contains(billPK) && obj.getDataEntityType().getName() != null) {
                DynamicObjectCollection col = QueryServiceHelper.query(obj.getDataEntityType().getName(), "id", new QFilter[]{qfilter}, "id");
                isDataChange(errors, col);
                DynamicObject technicsBill = BusinessDataServiceHelper.loadSingle(billPK, obj.getDataEntityType().getName());
                if (!"C".equals(technicsBill.get("billstatus"))) {
                    errors.add(ResManager.loadKDString("工序计划未审核，不允许反执行至开工。",
                            "TechnicsTplValidators_41", "bd-mpdm-opplugin", new Object[0]));
                    errors.add("\n");
                    unauditedPks.add(billPK);
                } else {
                    //工单
                    obj = technicsBill.getDynamicObject("mftentryseq");
                    StringBuffer error = CheckManuOrderUtil.checkManuOrderEntryStatus(
                            getOrderBillType(), CHECK_TASK_STATUS, ResManager.loadKDString("反执行至开工",
                                    "TechnicsTplValidators_42", "bd-mpdm-opplugin", new Object[0]), obj.getPkValue(), getOrderBillName());
                    if (error.length() > 0) {
                        errors.add(error.toString());
                    }
                    DynamicObjectCollection entryCol = technicsBill.getDynamicObjectCollection("oprentryentity");
                    for (int j = 0; j < entryCol.size(); j++) {
                        DynamicObject entryObj = entryCol.get(j);
                        for (Object entryId : entryIds) {
                            if (entryObj.getPkValue().equals(entryId)) {
                                //验证作废
                                if (entryObj.getBoolean("oprinvalid")) {
                                    if (isPropManftech()) {
                                        errors.add(String.format(ResManager.loadKDString("工序（%1$s）已作废，不允许反执行至开工。", "TechnicsTplValidators_560", "bd-mpdm-opplugin", new Object[0]), entryObj.getString("oprno")));
                                    } else {
                                        errors.add(String.format(ResManager.loadKDString("工序已作废，不允许反执行至开工（工序序列：%1$s；工序号：%2$s）。", "TechnicsTplValidators_260", "bd-mpdm-opplugin", new Object[0]), entryObj.getString("oprparent"), entryObj.getString("oprno")));
                                    }
                                    errors.add("\n");
                                }
                                if ("1002".equals(entryObj.getString("machiningtype"))) {

                                }
                                // Only F or G pass. An entry in E gets the status message.
                                ArrayList<String> status = new ArrayList<>(Arrays.asList("F", "G"));
                                if (!status.contains(entryObj.getString("oprstatus"))) {
                                    if (isPropManftech()) {
                                        errors.add(String.format(ResManager.loadKDString("工序（%1$s）状态为“完工”或者“关闭”时，才可反执行至开工。", "TechnicsTplValidators_562", "bd-mpdm-opplugin", new Object[0]), entryObj.getString("oprno")));
                                    } else {
                                        errors.add(String.format(ResManager.loadKDString("工序状态为“完工”或者“关闭”时，才可反执行至开工（工序序列：%1$s；工序号：%2$s）。", "TechnicsTplValidators_262", "bd-mpdm-opplugin", new Object[0]), entryObj.getString("oprparent"), entryObj.getString("oprno")));
                                    }
                                    errors.add("\n");
                                }
                                break;
                            }
                        }
                    }
                }
                addErrorMessage(i, errors);
            }
        }
    }

    /**
     * 反完工操作对工序的校验
     */
    private void validDonothingUnfinish() {
        // 校验一下是否重复数据
        LinkedHashSet<Object> unauditedPks = new LinkedHashSet<>();
        List<Object> entryIds = getManftechEntryID();
        //业务操作未选择工序
        if (entryIds == null) {
            return;
        }
        for (int i = 0; i < dataEntities.length; i++) {
            DynamicObject obj = dataEntities[i].getDataEntity();
            Object billPK = obj.getPkValue();
            List<String> errors = new ArrayList<>();
            QFilter qfilter = new QFilter("id", "=", billPK);
            // Here the existence query runs before the unauditedPks test, so it is issued even for
            // a bill that is then skipped. Its result is used only inside the branch.
            DynamicObjectCollection col = QueryServiceHelper.query(obj.getDataEntityType().getName(), "id", new QFilter[]{qfilter}, "id");
            if (!unauditedPks.contains(billPK) && obj.getDataEntityType().getName() != null) {
                isDataChange(errors, col);
                DynamicObject technicsBill = BusinessDataServiceHelper.loadSingle(billPK, obj.getDataEntityType().getName());
                if (!"C".equals(technicsBill.get("billstatus"))) {
                    errors.add(ResManager.loadKDString("工序计划未审核，不允许反执行至完工。",
                            "TechnicsTplValidators_46", "bd-mpdm-opplugin", new Object[0]));
                    errors.add("\n");
                    unauditedPks.add(billPK);
                } else {
                    //工单
                    obj = technicsBill.getDynamicObject("mftentryseq");

                    StringBuffer error = CheckManuOrderUtil.checkManuOrderEntryStatus(
                            getOrderBillType(), CHECK_TASK_STATUS, ResManager.loadKDString("反执行至完工",
                                    "TechnicsTplValidators_47", "bd-mpdm-opplugin", new Object[0]), obj.getPkValue(), getOrderBillName());
                    if (error.length() > 0) {
                        errors.add(error.toString());
                    }
                    //工序
                    DynamicObjectCollection entryCol = technicsBill.getDynamicObjectCollection("oprentryentity");
                    for (int j = 0; j < entryCol.size(); j++) {
                        DynamicObject entryObj = entryCol.get(j);
                        for (Object entryId : entryIds) {
                            if (entryObj.getPkValue().equals(entryId)) {
                                //验证作废
                                if (entryObj.getBoolean("oprinvalid")) {
                                    if (isPropManftech()) {
                                        errors.add(String.format(ResManager.loadKDString("工序（%1$s）已作废，不允许反执行至完工。", "TechnicsTplValidators_563", "bd-mpdm-opplugin", new Object[0]), entryObj.getString("oprno")));
                                    } else {
                                        errors.add(String.format(ResManager.loadKDString("工序已作废，不允许反执行至完工（工序序列：%1$s；工序号：%2$s）。", "TechnicsTplValidators_263", "bd-mpdm-opplugin", new Object[0]), entryObj.getString("oprparent"), entryObj.getString("oprno")));
                                    }
                                    errors.add("\n");
                                }
                                if ("1002".equals(entryObj.getString("machiningtype"))) {

                                }
                                // G is the only accepted code, the narrowest list of the reverse
                                // operations.
                                if (!"G".contains(entryObj.getString("oprstatus"))) {
                                    if (isPropManftech()) {
                                        errors.add(String.format(ResManager.loadKDString("工序（%1$s）状态为“关闭”时，才可反执行至完工。", "TechnicsTplValidators_565", "bd-mpdm-opplugin", new Object[0]), entryObj.getString("oprno")));
                                    } else {
                                        errors.add(String.format(ResManager.loadKDString("工序状态为“关闭”时，才可反执行至完工（工序序列：%1$s；工序号：%2$s）。", "TechnicsTplValidators_265", "bd-mpdm-opplugin", new Object[0]), entryObj.getString("oprparent"), entryObj.getString("oprno")));
                                    }
                                    errors.add("\n");
                                }
                                break;
                            }
                        }
                    }
                }
                addErrorMessage(i, errors);
            }
        }
    }

    /**
     * 作废判断方法
     */
    private void validDonothingCancel() {
        // 校验一下是否重复数据
        LinkedHashSet<Object> unauditedPks = new LinkedHashSet<>();
        List<Object> entryIds = getManftechEntryID();
        //业务操作未选择工序
        if (entryIds == null) {
            return;
        }
        for (int i = 0; i < dataEntities.length; i++) {
            DynamicObject obj = dataEntities[i].getDataEntity();
            Object billPK = obj.getPkValue();
            List<String> errors = new ArrayList<>();
            QFilter qfilter = new QFilter("id", "=", billPK);
            // Cancel does not check billstatus or the order line. Because unauditedPks is never
            // filled here, every bill is validated even when its PK repeats.
            if (!unauditedPks.contains(billPK) && obj.getDataEntityType().getName() != null) {
                DynamicObjectCollection col = QueryServiceHelper.query(obj.getDataEntityType().getName(), "id", new QFilter[]{qfilter}, "id");
                isDataChange(errors, col);
                DynamicObject technicsBill = BusinessDataServiceHelper.loadSingle(billPK, obj.getDataEntityType().getName());

                DynamicObjectCollection entryCol = technicsBill.getDynamicObjectCollection("oprentryentity");
                for (int j = 0; j < entryCol.size(); j++) {
                    DynamicObject entryObj = entryCol.get(j);
                    for (Object entryId : entryIds) {
                        if (entryObj.getPkValue().equals(entryId)) {
                            // Cancel accepts A, B or C, and the status test and the voided test
                            // both run. An already voided entry in D therefore gets two messages.
                            // No newline entries are added after entry messages here.
                            ArrayList<String> status = new ArrayList<>(Arrays.asList("A", "B", "C"));
                            if (!status.contains(entryObj.getString("oprstatus"))) {
                                if (isPropManftech()) {
                                    errors.add(String.format(ResManager.loadKDString("工序（%1$s）状态为“创建”、“计划”或者“计划确认”时，才可作废。", "TechnicsTplValidators_566", "bd-mpdm-opplugin", new Object[0]), entryObj.getString("oprno")));
                                } else {
                                    errors.add(String.format(ResManager.loadKDString("工序状态为“创建”、“计划”或者“计划确认”时，才可作废（工序序列：%1$s；工序号：%2$s）。", "TechnicsTplValidators_266", "bd-mpdm-opplugin", new Object[0]), entryObj.getString("oprparent"), entryObj.getString("oprno")));
                                }
                            }
                            if ("1002".equals(entryObj.getString("machiningtype"))) {
                            }
                            if (entryObj.getBoolean("oprinvalid")) {
                                if (isPropManftech()) {
                                    errors.add(String.format(ResManager.loadKDString("工序（%1$s）已作废，不允许重复作废。", "TechnicsTplValidators_568", "bd-mpdm-opplugin", new Object[0]), entryObj.getString("oprno")));
                                } else {
                                    errors.add(String.format(ResManager.loadKDString("工序已作废，不允许重复作废（工序序列：%1$s；工序号：%2$s）。", "TechnicsTplValidators_268", "bd-mpdm-opplugin", new Object[0]), entryObj.getString("oprparent"), entryObj.getString("oprno")));
                                }
                            }
                            break;
                        }
                    }
                }
                addErrorMessage(i, errors);
            }
        }
    }

    /**
     * 反作废判断方法
     */
    private void validDonothingUnCancel() {
        // 校验一下是否重复数据
        LinkedHashSet<Object> unauditedPks = new LinkedHashSet<>();
        List<Object> entryIds = getManftechEntryID();
        //业务操作未选择工序
        if (entryIds == null) {
            return;
        }
        for (int i = 0; i < dataEntities.length; i++) {
            DynamicObject obj = dataEntities[i].getDataEntity();
            Object billPK = obj.getPkValue();
            List<String> errors = new ArrayList<>();
            QFilter qfilter = new QFilter("id", "=", billPK);
            // As in cancel, no bill-status or order-line check runs, and unauditedPks stays empty,
            // so every bill is examined.
            if (!unauditedPks.contains(billPK) && obj.getDataEntityType().getName() != null) {
                DynamicObjectCollection col = QueryServiceHelper.query(obj.getDataEntityType().getName(), "id", new QFilter[]{qfilter}, "id");
                isDataChange(errors, col);
                DynamicObject technicsBill = BusinessDataServiceHelper.loadSingle(billPK, obj.getDataEntityType().getName());

                DynamicObjectCollection entryCol = technicsBill.getDynamicObjectCollection("oprentryentity");
                for (int j = 0; j < entryCol.size(); j++) {
                    DynamicObject entryObj = entryCol.get(j);
                    String oprparent = "prop_manftech".equalsIgnoreCase(getEntityKey()) ? "" : "[" + entryObj.getString("oprparent") + "]";
                    for (Object entryId : entryIds) {
                        if (entryObj.getPkValue().equals(entryId)) {
                            // The only entry rule is that oprinvalid is set. Status is not
                            // examined, so a voided entry in any status code passes.
                            if (!entryObj.getBoolean("oprinvalid")) {
                                if (isPropManftech()) {
                                    errors.add(String.format(ResManager.loadKDString("工序（%1$s）未作废，不允许反作废。", "TechnicsTplValidators_569", "bd-mpdm-opplugin", new Object[0]), entryObj.getString("oprno")));
                                } else {
                                    errors.add(String.format(ResManager.loadKDString("工序未作废，不允许反作废（工序序列：%1$s；工序号：%2$s）。", "TechnicsTplValidators_269", "bd-mpdm-opplugin", new Object[0]), entryObj.getString("oprparent"), entryObj.getString("oprno")));
                                }
                            }
                            if ("1002".equals(entryObj.getString("machiningtype"))) {
                            }
                            break;
                        }
                    }
                }
                addErrorMessage(i, errors);
            }
        }
    }

    @Override
    public Set<String> preparePropertys() {
        return super.preparePropertys();
    }

    /**
     * Save-time checks for one bill: header rules through checkHead, then per-entry rules on
     * quantity, unit, activities and control strategy for every entity except sfc_mromanuftech.
     * Each failure is added as its own message, and checking does not stop at the first error.
     */
    private void saveCheck(String operate, int i) {
        DynamicObject obj = dataEntities[i].getDataEntity();
        DynamicObject material = obj.getDynamicObject("material");
        String orderEntityName = getOrderBillType();
        DynamicObject processroute = obj.getDynamicObject("processroute");
        if ("prop_mftorder".equalsIgnoreCase(orderEntityName)) {
            processroute = obj.getDynamicObject("programme");
        }
        // checkHead also runs the unit-conversion check, which may query the upstream order and
        // the route cache. It runs before the entry checks and does not depend on them.
        checkHead(obj, operate, i);
        // For sfc_mromanuftech, save keeps only the header and unit checks above.
        if (!dataEntities[i].getDataEntity().getDataEntityType().getName().equals("sfc_mromanuftech")) {
            DynamicObjectCollection entryCol = obj.getDynamicObjectCollection("oprentryentity");
            if (entryCol.size() > 0) {
                for (int j = 0; j < entryCol.size(); j++) {
                    DynamicObject entryObj = entryCol.get(j);
                    // A null quantity and an exact zero are both rejected. compareTo ignores
                    // scale, so 0.00 counts as zero, while a negative quantity passes this test.
                    if (isNull(entryObj.get("headqty")) || entryObj.getBigDecimal("headqty").compareTo(BigDecimal.ZERO) == 0) {
                        if (isPropManftech()) {
                            addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("工序（%1$s）“表头数量”不能为0。", "TechnicsTplValidators_490", "bd-mpdm-opplugin", new Object[0]), entryObj.getString("oprno")));
                        } else {
                            addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("“表头数量”不能为0（工序序列：%1$s；工序号：%2$s）。", "TechnicsTplValidators_190", "bd-mpdm-opplugin", new Object[0]), entryObj.getString("oprparent"), entryObj.getString("oprno")));
                        }
                    }
                    if (isNull(entryObj.get("operationqty")) || entryObj.getBigDecimal("operationqty").compareTo(BigDecimal.ZERO) == 0) {
                        if (isPropManftech()) {
                            addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("工序（%1$s）“工序数量”不能为0。", "TechnicsTplValidators_491", "bd-mpdm-opplugin", new Object[0]), entryObj.getString("oprno")));
                        } else {
                            addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("“工序数量”不能为0（工序序列：%1$s；工序号：%2$s）。", "TechnicsTplValidators_191", "bd-mpdm-opplugin", new Object[0]), entryObj.getString("oprparent"), entryObj.getString("oprno")));
                        }
                    }
                    if (isNull(entryObj.getDynamicObject("headunit"))) {
                        if (isPropManftech()) {
                            addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("工序（%1$s）“表头单位”不能为空。", "TechnicsTplValidators_571", "bd-mpdm-opplugin", new Object[0]), entryObj.getString("oprno")));
                        } else {
                            addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("“表头单位”不能为空（工序序列：%1$s；工序号：%2$s）。", "TechnicsTplValidators_271", "bd-mpdm-opplugin", new Object[0]), entryObj.getString("oprparent"), entryObj.getString("oprno")));
                        }
                    }
                    //检验工序活动不能为空
                    if (!isNull(obj.getDynamicObject("transactiontype"))) {
                        DynamicObjectCollection subEntryCol = entryObj.getDynamicObjectCollection("actsubentryentity");
                        if (!(obj.getDataEntityType().getName().equals("sfc_mromanuftech") || ("prop_manftech".equalsIgnoreCase(
                                obj.getDataEntityType().getName()) && !entryObj.getBoolean("isstage"))) && subEntryCol.size() == 0) {
                            if ("prop_manftech".equalsIgnoreCase(obj.getDataEntityType().getName())) {
                                addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("工序（%1$s）" + "至少录入一条工序活动。",
                                        "TechnicsTplValidators_326", "bd-mpdm-opplugin", new Object[0]), entryObj.getString("oprno")));
                            } else {
                                addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("工序至少录入一条工序活动（工序序列：%1$s；工序号：%2$s）。",
                                        "TechnicsTplValidators_306", "bd-mpdm-opplugin", new Object[0]), entryObj.getString("oprparent"), entryObj.getString("oprno")));
                            }
                        }
                    }
                    // For prop_manftech, an entry without isstage skips the rest of the loop body,
                    // including the activity-row checks below. A stage entry must have a control
                    // strategy.
                    if ("prop_manftech".equalsIgnoreCase(obj.getDataEntityType().getName())) {
                        if (!entryObj.getBoolean("isstage")) {
                            continue;
                        }
                        if (entryObj.getDynamicObject("oprctrlstrategy") == null) {
                            addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("工序[%1$s]工序控制策略不能为空。", "TechnicsTplValidators_320",
                                    "bd-mpdm-opplugin", new Object[0]), entryObj.getString("oprno")));
                        }
                    }
                    DynamicObjectCollection subEntryCol = entryObj.getDynamicObjectCollection("actsubentryentity");
                    // Every activity row needs a stage and both formula fields. The two formula
                    // checks share one message text, so a row missing both formulas shows the same
                    // message twice.
                    for (int k = 0; k < subEntryCol.size(); k++) {
                        DynamicObject subEntryObj = subEntryCol.get(k);
                        if (isPropManftech()) {
                            if (isNull(subEntryObj.getString("processstage"))) {
                                addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("工序%1$s：工序活动-计划的“工序阶段”不能为空。",
                                        "TechnicsTplValidators_494", "bd-mpdm-opplugin", new Object[0]), entryObj.getString("oprno")));
                            }
                            if (isNull(subEntryObj.getDynamicObject("actstandardformula"))) {
                                addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("工序%1$s：工序活动“标准公式”不能为空。",
                                        "TechnicsTplValidators_495", "bd-mpdm-opplugin", new Object[0]), entryObj.getString("oprno")));
                            }
                            if (isNull(subEntryObj.getDynamicObject("actstandardformula1"))) {
                                addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("工序%1$s：工序活动“标准公式”不能为空。",
                                        "TechnicsTplValidators_495", "bd-mpdm-opplugin", new Object[0]), entryObj.getString("oprno")));
                            }
                        } else {
                            if (isNull(subEntryObj.getString("processstage"))) {
                                addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("工序序列%1$s下工序%2$s：工序活动-计划的“工序阶段”不能为空。",
                                        "TechnicsTplValidators_194", "bd-mpdm-opplugin", new Object[0]), entryObj.getString("oprparent"), entryObj.getString("oprno")));
                            }
                            if (isNull(subEntryObj.getDynamicObject("actstandardformula"))) {
                                addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("工序序列%1$s工序%2$s：工序活动“标准公式”不能为空。",
                                        "TechnicsTplValidators_195", "bd-mpdm-opplugin", new Object[0]), entryObj.getString("oprparent"), entryObj.getString("oprno")));
                            }
                            if (isNull(subEntryObj.getDynamicObject("actstandardformula1"))) {
                                addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("工序序列%1$s工序%2$s：工序活动“标准公式”不能为空。",
                                        "TechnicsTplValidators_195", "bd-mpdm-opplugin", new Object[0]), entryObj.getString("oprparent"), entryObj.getString("oprno")));
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Header rules shared by save and submit. The duplicate test runs only when mftentryseq is
     * set, because isExistsManuftech reads that object's PK.
     */
    private void checkHead(DynamicObject obj, String operate, int i) {

        if (isNull(obj.getDynamicObject("org"))) {
            addErrorMessage(dataEntities[i], ResManager.loadKDString("“生产组织”不能为空。", "TechnicsTplValidators_129", "bd-mpdm-opplugin", new Object[0]));
        }
        if (isNull(obj.getString("billno"))) {
            addErrorMessage(dataEntities[i], ResManager.loadKDString("“单据编码”不能为空。", "TechnicsTplValidators_130", "bd-mpdm-opplugin", new Object[0]));
        }
        if (isNull(obj.getDynamicObject("billtype"))) {
            addErrorMessage(dataEntities[i], ResManager.loadKDString("“单据类型”不能为空。", "TechnicsTplValidators_131", "bd-mpdm-opplugin", new Object[0]));
        }
        if (isNull(obj.getDynamicObject("mftentryseq"))) {
            String info = String.format(ResManager.loadKDString("%1$s行号不能为空。", "TechnicsTplValidators_310", "bd-mpdm-opplugin", new Object[0]), getOrderBillName());
            addErrorMessage(dataEntities[i], info);
        }
        // Example: when another bill of the same entity already points at this order line, the
        // message is added. The current bill is excluded by its own id, so saving it again does
        // not trigger the message.
        if (!isNull(obj.getDynamicObject("mftentryseq")) && isExistsManuftech(obj)) {
            addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("%1$s行号已存在工序计划。", "TechnicsTplValidators_196", "bd-mpdm-opplugin", new Object[0]), getOrderBillName()));
        }
        //检验工艺路线表头单位与物料基本单位的换算关系
        checkUnit(obj, operate, i);
    }

    /**
     * For each operation of the route, asks for the conversion rate between the route's header
     * unit and the material's base unit. A zero rate adds a message naming both units and the
     * operation. A missing route or order line returns without checking.
     */
    private void checkUnit(DynamicObject obj, String operate, int i) {
        //表头工艺路线
        DynamicObject processRoute = obj.getDynamicObject("processroute");
        if (processRoute == null) {
            return;
        } else {
            //获取工艺路线
            processRoute = MsProcessRouteQueryHelper.getDataCacheByID(processRoute.getPkValue());
        }

        DynamicObject mftEntrySeq = obj.getDynamicObject("mftentryseq");
        if (mftEntrySeq == null) {
            return;
        }

        //获取工单行号对应的物料和基本单位
        QFilter filter = new QFilter("id", "=", obj.getLong("manufactureorderid"));
        filter.and(new QFilter("treeentryentity" + "." + "id", "=", mftEntrySeq.getPkValue()));

        DynamicObject orderInfo = QueryServiceHelper.queryOne(getOrderBillType(),
                "treeentryentity.materielmasterid,treeentryentity.baseunit",
                new QFilter[]{filter});
        // The bill's own base unit wins. Only when it is empty and the order line carries a
        // positive unit id is the unit loaded from the bd_measureunits cache.
        DynamicObject baseUnit = obj.getDynamicObject("baseunit");
        if (baseUnit == null && orderInfo != null && orderInfo
                .getLong("treeentryentity.baseunit") > 0) {
            baseUnit = BusinessDataServiceHelper
                    .loadSingleFromCache(orderInfo
                            .getLong("treeentryentity.baseunit"), "bd_measureunits");
        }
        // A single space is used when no name is available, so the message placeholder always
        // receives a value.
        String baseUnitName = baseUnit != null && baseUnit.getString("name") != null
                ? baseUnit.getString("name")
                : " ";

        DynamicObjectCollection processEntry = processRoute
                .getDynamicObjectCollection("processentry");
        for (DynamicObject process : processEntry) {
            DynamicObject headUnit = process.getDynamicObject("headunit");
            String headUnitName =
                    headUnit != null && headUnit.getString("name") != null
                            ? headUnit
                            .getString("name")
                            : " ";
            //提供“工艺路线的表头单位”、“物料的基本单位”获取物料单位换算率;
            BigDecimal unitRateConvert =
                    MPDMMftGenStocksUtils
                            .getUnitRateConvert(
                                    orderInfo == null ? null
                                            : orderInfo.getLong(
                                            "treeentryentity.materielmasterid"),
                                    baseUnit == null ? null : baseUnit.getLong("id"),
                                    headUnit == null ? null : headUnit.getLong("id"));
            // compareTo ignores scale, so a rate of 0.000 is treated like zero and triggers the
            // message. Any non-zero rate, even a negative one, passes.
            if (BigDecimal.ZERO.compareTo(unitRateConvert) == 0) {
                // Maps the operation key to its localized verb for the message. Any key other than
                // the five listed gives an empty string. The callers shown pass only save or
                // submit.
                String value = "save".equals(operate)
                        ? ResManager.loadKDString("保存", "TechnicsTplValidators_66", "bd-mpdm-opplugin", new Object[0]) :
                        "submit".equals(operate)
                                ? ResManager.loadKDString("提交", "TechnicsTplValidators_67", "bd-mpdm-opplugin", new Object[0]) :
                                "audit".equals(operate)
                                        ? ResManager
                                        .loadKDString("审核", "TechnicsTplValidators_68", "bd-mpdm-opplugin", new Object[0])
                                        : "unaudit".equals(operate)
                                        ? ResManager.loadKDString("反审核", "TechnicsTplValidators_69", "bd-mpdm-opplugin", new Object[0])
                                        : "delete".equals(operate)
                                                ? ResManager.loadKDString("删除", "TechnicsTplValidators_70", "bd-mpdm-opplugin", new Object[0])
                                                : "";
                addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("工艺路线的表头单位（%1$s）和物料的基本单位（%2$s）不存在单位换算关系，%3$s失败。",
                        "TechnicsTplValidators_197", "bd-mpdm-opplugin", new Object[0]), headUnitName, baseUnitName, value));
            }
        }
    }

    private void unauditCheck(int i, Set<Long> ids) {
        DynamicObject obj = dataEntities[i].getDataEntity();
        // The set holds the ids of the bills selected in this batch that some plan names as its
        // parentplanid. A bill is rejected when its own id is in that set, that is when it has a
        // downstream plan.
        if (ids.contains(Long.parseLong(obj.getPkValue().toString()))) {
            addErrorMessage(dataEntities[i], ResManager.loadKDString("存在下游工序计划,不允许反审核。", "TechnicsTplValidators_72", "bd-mpdm-opplugin", new Object[0]));
        }
    }

    private void deleteCheck(int i, Set<Long> ids) {
        DynamicObject obj = dataEntities[i].getDataEntity();
        // Same test as unauditCheck. A bill that is the parent of another plan cannot be deleted.
        if (ids.contains(Long.parseLong(obj.getPkValue().toString()))) {
            addErrorMessage(dataEntities[i], ResManager.loadKDString("存在下游工序计划,不允许删除。", "TechnicsTplValidators_74", "bd-mpdm-opplugin", new Object[0]));
        }
    }

    /**
     * Returns the selected bill ids that are the parentplanid of some plan. The entity queried
     * is the first bill's type, so every bill in the batch is taken to share it. An empty batch
     * returns an empty set without a query.
     */
    private Set<Long> getParentPlanIds() {
        // The PKs go into the in filter as strings, while the result is read as longs. That is why
        // the callers parse each PK to a long before the membership test.
        Set<String> technicsIds = new HashSet<>(16);
        Set<Long> ids = new HashSet<>();
        for (int i = 0; i < dataEntities.length; i++) {
            technicsIds.add(dataEntities[i].getDataEntity().getPkValue().toString());
        }
        if (technicsIds.isEmpty()) {
            return ids;
        }
        String algoKey = "kd.bd.mpdm.opplugin.manufacturemodel.TechnicsTplValidators.getParentPlanIds";
        // The algo key only labels the query. The filter keeps plans whose parentplanid is one of
        // the batch PKs, and only that column is read.
        DataSet dataset = QueryServiceHelper.queryDataSet(algoKey,
                dataEntities[0].getDataEntity().getDataEntityType().getName(),
                "parentplanid",
                new QFilter("parentplanid", "in", technicsIds).toArray(), null);
        // The DataSet is closed in finally, so its cursor is released even if reading a row
        // throws.
        try {
            for (Row row : dataset) {
                // Duplicates collapse in the set, so a parent named by several plans appears once.
                ids.add(row.getLong("parentplanid"));
            }
        } finally {
            if (dataset != null) {
                dataset.close();
            }
        }
        return ids;
    }

    /**
     * Audit is allowed only when an order of getOrderBillType with billstatus C contains the tree
     * entry that the bill points to. The bill's mftentryseq is read directly, so it has to be set
     * for this check to run.
     */
    private void auditCheck(int i) {
        DynamicObject obj = dataEntities[i].getDataEntity();
        // The mere presence of the autoAudit variable skips the check; its value is not read.
        if (getOption().containsVariable("autoAudit")) {
            return;
        }
        QFilter filter = new QFilter("treeentryentity.id", "in", obj.getDynamicObject("mftentryseq").getPkValue());
        QFilter filter1 = new QFilter("billstatus", "=", "C");
        // ORM.exists only tells whether a matching row exists, so the order itself is not loaded.
        boolean isExist = ORM.create().exists(this.getOrderBillType(), new QFilter[]{filter, filter1});
        if (!isExist) {
            addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("上游%1$s未审核。", "TechnicsTplValidators_198", "bd-mpdm-opplugin", new Object[0]), getOrderBillName()));
        }
    }

    /**
     * Submit rules for the whole batch. The first bill's entity name decides the sequence-related
     * branches, so the batch is treated as one entity, while the shape of entry messages follows
     * isPropManftech.
     */
    private void submitCheck(String operate) {
        HashSet<String> entityAll = Sets.newHashSet(new String[]{"om_mfttechnics", "sfc_mromanuftech"});
        String entityName = "";
        // An empty batch leaves entityName empty, and the loop below then does nothing.
        if (dataEntities.length > 0) {
            entityName = dataEntities[0].getDataEntity().getDataEntityType().getName();
        }

        for (int i = 0; i < dataEntities.length; i++) {
            DynamicObject obj = dataEntities[i].getDataEntity();
            checkHead(obj, operate, i);
            // The header quantity must be present and non-zero; a negative value passes this test.
            if (isNull(obj.getBigDecimal("qty")) || obj.getBigDecimal("qty").compareTo(BigDecimal.ZERO) == 0) {
                addErrorMessage(dataEntities[i], ResManager.loadKDString("“数量”不能为0。", "TechnicsTplValidators_132", "bd-mpdm-opplugin", new Object[0]));
            }
            if (isNull(obj.getDynamicObject("transactiontype"))) {
                addErrorMessage(dataEntities[i], ResManager.loadKDString("“事务类型”不能为空。", "TechnicsTplValidators_133", "bd-mpdm-opplugin", new Object[0]));
            }
            if (isNull(obj.get("planstarttime"))) {
                addErrorMessage(dataEntities[i], ResManager.loadKDString("“计划开工时间”不能为空。", "TechnicsTplValidators_134", "bd-mpdm-opplugin", new Object[0]));
            }
            if (isNull(obj.get("planfinishtime"))) {
                addErrorMessage(dataEntities[i], ResManager.loadKDString("“计划完工时间”不能为空。", "TechnicsTplValidators_135", "bd-mpdm-opplugin", new Object[0]));
            }
            if (isNull(obj.getString("plantype"))) {
                addErrorMessage(dataEntities[i], ResManager.loadKDString("“计划类型”不能为空。", "TechnicsTplValidators_136", "bd-mpdm-opplugin", new Object[0]));
            }
            //检验工序序列信息不能为空
            if (!"prop_manftech".equalsIgnoreCase(entityName)) {
                DynamicObjectCollection entryCol = obj.getDynamicObjectCollection("proentryentity");
                if (entryCol.size() == 0) {
                    addErrorMessage(dataEntities[i], ResManager.loadKDString("工序序列信息不允许为空。", "TechnicsTplValidators_81", "bd-mpdm-opplugin", new Object[0]));
                }
                for (int j = 0; j < entryCol.size(); j++) {
                    DynamicObject entryObj = entryCol.get(j);

                    // The sequence is identified by its 1-based row index, because an empty
                    // processseq has nothing else to show.
                    if (isNull(entryObj.getString("processseq"))) {
                        addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("工序序列列表第%1$s行分录的“序列号”不能为空。", "TechnicsTplValidators_137", "bd-mpdm-opplugin", new Object[0]), j + 1));
                    }
                    if (isNull(entryObj.getString("processseqname"))) {
                        addErrorMessage(dataEntities[i], String.format(ResManager
                                .loadKDString("请填写工序序列（%1$s）的“序列名称”。", "TechnicsTplValidators_199", "bd-mpdm-opplugin", new Object[0]), entryObj.getString("processseq")));
                    }
                    //检验工序信息分录序列号存在工序号
                    String processSeq = entryObj.getString("processseq");
                    // The operation list is scanned again for every sequence, and the first entry
                    // whose oprparent matches ends the scan.
                    DynamicObjectCollection subEntryCol = obj.getDynamicObjectCollection("oprentryentity");
                    boolean isExist = false;
                    for (int k = 0; k < subEntryCol.size(); k++) {
                        DynamicObject subEntryObj = subEntryCol.get(k);
                        if (processSeq.equals(subEntryObj.getString("oprparent"))) {
                            isExist = true;
                            break;
                        }
                    }
                    if (!isExist) {
                        addErrorMessage(dataEntities[i], String.format(ResManager
                                .loadKDString("工序序列（%s）至少录入一条工序。", "TechnicsTplValidators_200", "bd-mpdm-opplugin", new Object[0]), entryObj.getString("processseq")));
                    }
                }
            }
            //检查工序列表信息不允许为空
            DynamicObjectCollection entryCol = obj.getDynamicObjectCollection("oprentryentity");
            // Every entity, prop_manftech included, needs at least one operation entry.
            if (entryCol.size() == 0) {
                addErrorMessage(dataEntities[i], ResManager.loadKDString("工序列表信息不允许为空。", "TechnicsTplValidators_85", "bd-mpdm-opplugin", new Object[0]));
            }
            //检验工序号是否合法
            for (int j = 0; j < entryCol.size(); j++) {
                DynamicObject entryObj = entryCol.get(j);
                if (isPropManftech()) {
                    if (entryObj.getInt("oprno") % 1 != 0) {
                        addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("工序（%1$s）号不合法。", "TechnicsTplValidators_572",
                                "bd-mpdm-opplugin", new Object[0]), entryObj.getString("oprno")));
                    }
                } else {
                    if (entryObj.getInt("oprno") % 1 != 0) {
                        addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("工序号不合法（工序序列：%1$s；工序号：%2$s）。", "TechnicsTplValidators_272", "bd-mpdm-opplugin", new Object[0]), entryObj.getString("oprparent"), entryObj.getString("oprno")));
                    }
                }
                //检验工序列表分录工序序列存在
                boolean flag = false;
                // Example for a non-prop_manftech bill: an entry with an empty oprparent gets the
                // empty-sequence message, flag stays false, and the not-exist message is added
                // too, so it is reported twice.
                if ("prop_manftech".equalsIgnoreCase(entityName) || !isNull(entryObj.get("oprparent"))) {
                    for (int j2 = 0; j2 < obj.getDynamicObjectCollection("proentryentity").size(); j2++) {
                        // The raw oprparent value is compared by equals with each sequence's
                        // processseq string, and the first match ends the search.
                        if (entryObj.get("oprparent").equals(obj.getDynamicObjectCollection("proentryentity").get(j2).getString("processseq"))) {
                            flag = true;
                            break;
                        }
                    }
                } else {
                    addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("工序（%1$s）的工序序列不能为空。", "TechnicsTplValidators_206", "bd-mpdm-opplugin", new Object[0]), entryObj.getString("oprno")));
                }
                if (!flag && !"prop_manftech".equalsIgnoreCase(entityName)) {
                    addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("工序序列[%1$s]不存在。", "TechnicsTplValidators_207", "bd-mpdm-opplugin", new Object[0]), entryObj.getString("oprparent")));
                }
                if (isPropManftech()) {
                    if (isNull(entryObj.getString("oprorg"))) {
                        addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("工序（%1$s）“加工组织”不能为空。", "TechnicsTplValidators_577", "bd-mpdm-opplugin", new Object[0]), entryObj.getString("oprno")));
                    }
                    if (isNull(entryObj.getString("oprno"))) {
                        addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("工序（%1$s）第%2$s行分录的“工序号”不能为空。", "TechnicsTplValidators_579", "bd-mpdm-opplugin", new Object[0]), entryObj.getString("oprno"), j + 1));
                    }
                    if (isNull(entryObj.getString("oprstatus"))) {
                        addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("工序（%1$s）的“状态”不能为空。", "TechnicsTplValidators_582", "bd-mpdm-opplugin", new Object[0]), entryObj.getString("oprno")));
                    }
                } else {
                    if (isNull(entryObj.getString("oprorg"))) {
                        addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("“加工组织”不能为空（工序序列：%1$s；工序号：%2$s）。", "TechnicsTplValidators_277", "bd-mpdm-opplugin", new Object[0]), entryObj.getString("oprparent"), entryObj.getString("oprno")));
                    }
                    // The row is identified by its sequence and its 1-based position, because the
                    // operation number is the empty field.
                    if (isNull(entryObj.getString("oprno"))) {
                        addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("工序序列（%1$s）下工序列表第%2$s行分录的“工序号”不能为空。", "TechnicsTplValidators_279", "bd-mpdm-opplugin", new Object[0]), entryObj.getString("oprparent"), j + 1));
                    }
                    if (isNull(entryObj.getString("oprstatus"))) {
                        addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("工序的“状态”不能为空（工序序列：%1$s；工序号：%2$s）。", "TechnicsTplValidators_282", "bd-mpdm-opplugin", new Object[0]), entryObj.getString("oprparent"), entryObj.getString("oprno")));
                    }
                }

                // The detailed rules on quantity, time, splitting and overlap apply to every
                // entity except sfc_mromanuftech. Both branches below enforce the same rules and
                // differ mainly in how messages name the entry.
                if (!obj.getDataEntityType().getName().equals("sfc_mromanuftech")) {
                    // For the prop_manftech entity key, messages name the entry by oprno alone.
                    // Unlike the other branch, a work center and a control strategy are not
                    // required here.
                    if (isPropManftech()) {
                        //工序标准数量不能为0
                        if (
                                isNull(entryObj.get("oprstandardqty"))
                                        || entryObj.getBigDecimal("oprstandardqty").compareTo(BigDecimal.ZERO) == 0) {
                            addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("工序（%1$s）工序标准数量不能为0。", "TechnicsTplValidators_583", "bd-mpdm-opplugin", new Object[0]), entryObj.getString("oprno")));
                        }
                        //表头数量不能为0
                        if (
                                isNull(entryObj.get("headqty"))
                                        || entryObj.getBigDecimal("headqty").compareTo(BigDecimal.ZERO) == 0) {
                            addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("工序（%1$s）表头数量不能为0。", "TechnicsTplValidators_589", "bd-mpdm-opplugin", new Object[0]), entryObj.getString("oprno")));
                        }
                        //工序数量不能为0
                        if (
                                isNull(entryObj.get("operationqty"))
                                        || entryObj.getBigDecimal("operationqty").compareTo(BigDecimal.ZERO) == 0) {
                            addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("工序（%1$s）工序数量不能为0。", "TechnicsTplValidators_590", "bd-mpdm-opplugin", new Object[0]), entryObj.getString("oprno")));
                        }
                        //基本批量不能为0
                        if (
                                isNull(entryObj.get("basebatchqty"))
                                        || entryObj.getBigDecimal("basebatchqty").compareTo(BigDecimal.ZERO) == 0) {
                            addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("工序（%1$s）基本批量不能为0。", "TechnicsTplValidators_591", "bd-mpdm-opplugin", new Object[0]), entryObj.getString("oprno")));
                        }
                        //工序说明不能为空
                        if (isNull(entryObj.getString("oprdescription"))) {
                            addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("工序[%1$s]工序说明不能为空。", "TechnicsTplValidators_328",
                                    "bd-mpdm-opplugin", new Object[0]), entryObj.getString("oprno")));
                        }
                        //工序单位不能为空
                        if (isNull(entryObj.getDynamicObject("oprunit"))) {
                            addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("工序（%1$s）工序单位不能为空。", "TechnicsTplValidators_584", "bd-mpdm-opplugin", new Object[0]), entryObj.getString("oprno")));
                        }
                        //计划开始时间不能为空
                        if (
                                isNull(entryObj.get("oprplanbegintime"))) {
                            addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("工序（%1$s）计划开始时间不能为空。", "TechnicsTplValidators_585", "bd-mpdm-opplugin", new Object[0]), entryObj.getString("oprno")));
                        }
                        //计划完成时间为空
                        if (
                                isNull(entryObj.get("oprplanfinishtime"))) {
                            addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("工序（%1$s）计划完成时间不能为空。", "TechnicsTplValidators_586", "bd-mpdm-opplugin", new Object[0]), entryObj.getString("oprno")));
                        }
                        //汇报上限比例
                        if (
                                isNull(entryObj.get("upperratio"))
                                        || entryObj.getBigDecimal("upperratio").compareTo(BigDecimal.ZERO) < 0) {
                            addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("工序（%1$s）汇报上限比例须大于等于0。", "TechnicsTplValidators_587", "bd-mpdm-opplugin", new Object[0]), entryObj.getString("oprno")));
                        }
                        //汇报下限比例
                        if (
                                isNull(entryObj.get("floorratio"))
                                        || entryObj.getBigDecimal("floorratio").compareTo(BigDecimal.ZERO) < 0) {
                            addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("工序（%1$s）汇报下限比例须大于等于0。", "TechnicsTplValidators_588", "bd-mpdm-opplugin", new Object[0]), entryObj.getString("oprno")));
                        }
                        //表头单位不能为空
                        if (isNull(entryObj.getDynamicObject("headunit"))) {
                            addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("工序（%1$s）表头单位不能为空。", "TechnicsTplValidators_592", "bd-mpdm-opplugin", new Object[0]), entryObj.getString("oprno")));
                        }
                        //最早开始时间不能晚于最晚开始时间
                        if (entryObj.getDate("oprearliestbegintime") != null && entryObj.getDate("oprlatestbegintime") != null && entryObj.getDate("oprearliestbegintime").after(entryObj.getDate("oprlatestbegintime"))) {
                            // Each date rule compares a pair only when both dates are filled; a
                            // missing date skips its pair. Example: earliest begin 10:00 and
                            // latest begin 09:00 trigger this rule, while equal times do not,
                            // because after is strict.
                            addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("工序（%1$s）最早开始时间不能晚于最晚开始时间。", "TechnicsTplValidators_593", "bd-mpdm-opplugin", new Object[0]), entryObj.getString("oprno")));
                        }
                        //最早完工时间不能晚于最晚完工时间
                        if (entryObj.getDate("oprearliestfinishtime") != null && entryObj.getDate("oprlatestfinishtime") != null && entryObj.getDate("oprearliestfinishtime").after(entryObj.getDate("oprlatestfinishtime"))) {
                            addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("工序（%1$s）最早完工时间不能晚于最晚完工时间。", "TechnicsTplValidators_594", "bd-mpdm-opplugin", new Object[0]), entryObj.getString("oprno")));
                        }
                        //最早开始时间不能晚于最早完工时间
                        if (entryObj.getDate("oprearliestbegintime") != null && entryObj.getDate("oprearliestfinishtime") != null && entryObj.getDate("oprearliestbegintime").after(entryObj.getDate("oprearliestfinishtime"))) {
                            addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("工序（%1$s）最早开始时间不能晚于最早完工时间。", "TechnicsTplValidators_595", "bd-mpdm-opplugin", new Object[0]), entryObj.getString("oprno")));
                        }
                        //最晚开始时间不能晚于最晚完工时间
                        if (entryObj.getDate("oprlatestbegintime") != null && entryObj.getDate("oprlatestfinishtime") != null && entryObj.getDate("oprlatestbegintime").after(entryObj.getDate("oprlatestfinishtime"))) {
                            addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("工序（%1$s）最晚开始时间不能晚于最晚完工时间。", "TechnicsTplValidators_596", "bd-mpdm-opplugin", new Object[0]), entryObj.getString("oprno")));
                        }
                        //启用拆分排程，拆分数量、拆分最小加工时间为大于0
                        if (entryObj.getBoolean("oprissplit")) {
                            // With split scheduling on, a zero suggested split quantity or a zero
                            // minimum work time is rejected. With it off, only negative values are
                            // rejected.
                            BigDecimal qty = entryObj.getBigDecimal("oprsuggestsplitqty");
                            if (qty.compareTo(BigDecimal.ZERO) == 0) {
                                addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("工序（%1$s）启用拆分排程，建议拆分数量须大于0。", "TechnicsTplValidators_597", "bd-mpdm-opplugin", new Object[0]), entryObj.getString("oprno")));
                            }
                            qty = entryObj.getBigDecimal("oprminworktime");
                            if (qty.compareTo(BigDecimal.ZERO) == 0) {
                                addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("工序（%1$s）工序启用拆分排程，最小加工时间须大于0。", "TechnicsTplValidators_598", "bd-mpdm-opplugin", new Object[0]), entryObj.getString("oprno")));
                            }
                        } else {
                            //建议拆分数量、最小加工时间不能小于0
                            BigDecimal qty = entryObj.getBigDecimal("oprsuggestsplitqty");
                            if (qty.compareTo(BigDecimal.ZERO) < 0) {
                                addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("工序（%1$s）建议拆分数量须大于等于0。", "TechnicsTplValidators_599", "bd-mpdm-opplugin", new Object[0]), entryObj.getString("oprno")));
                            }
                            qty = entryObj.getBigDecimal("oprminworktime");
                            if (qty.compareTo(BigDecimal.ZERO) < 0) {
                                addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("工序（%1$s）最小加工时间须大于等于0。", "TechnicsTplValidators_600", "bd-mpdm-opplugin", new Object[0]), entryObj.getString("oprno")));
                            }
                        }
                        //重叠工序
                        if (entryObj.getBoolean("oprisprocessoverlap")) {
                            // Overlap follows the same pattern as splitting: with overlap on, a
                            // zero minimum overlap time or overlap batch is rejected; with it off,
                            // only negative values are.
                            BigDecimal qty = entryObj.getBigDecimal("oprminoverlaptime");
                            if (qty.compareTo(BigDecimal.ZERO) == 0) {
                                addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("工序（%1$s）重叠工序，重叠最小时间须大于0。", "TechnicsTplValidators_601", "bd-mpdm-opplugin", new Object[0]), entryObj.getString("oprno")));
                            }
                            qty = entryObj.getBigDecimal("oproverlapqty");
                            if (qty.compareTo(BigDecimal.ZERO) == 0) {
                                addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("工序（%1$s）重叠工序，重叠批量须大于0。", "TechnicsTplValidators_602", "bd-mpdm-opplugin", new Object[0]), entryObj.getString("oprno")));
                            }

                        } else {
                            BigDecimal qty = entryObj.getBigDecimal("oprminoverlaptime");
                            if (qty.compareTo(BigDecimal.ZERO) < 0) {
                                addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("工序（%1$s）重叠最小时间不能小于0。", "TechnicsTplValidators_603", "bd-mpdm-opplugin", new Object[0]), entryObj.getString("oprno")));
                            }
                            qty = entryObj.getBigDecimal("oproverlapqty");
                            if (qty.compareTo(BigDecimal.ZERO) < 0) {
                                addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("工序（%1$s）重叠批量不能小于0。", "TechnicsTplValidators_604", "bd-mpdm-opplugin", new Object[0]), entryObj.getString("oprno")));
                            }
                        }
                    } else {
                        // Work center and control strategy are required here, on top of the
                        // quantity and time rules shared with the prop_manftech branch.
                        if (
                                (!obj.getDataEntityType().getName().equals("prop_manftech"))
                                        && isNull(entryObj.getDynamicObject("oprworkcenter"))) {
                            addErrorMessage(dataEntities[i], String.format(ResManager
                                            .loadKDString("“工作中心”不能为空（工序序列：%1$s；工序号：%2$s）。",
                                                    "TechnicsTplValidators_278", "bd-mpdm-opplugin", new Object[0]),
                                    entryObj.getString("oprparent"), entryObj.getString("oprno")));
                        }
                        if (!"prop_manftech".equalsIgnoreCase(obj.getDataEntityType().getName()) && isNull(entryObj.getDynamicObject("oprctrlstrategy"))) {
                            addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("“工序控制策略”不能为空（工序序列：%1$s；工序号：%2$s）。", "TechnicsTplValidators_281", "bd-mpdm-opplugin", new Object[0]), entryObj.getString("oprparent"), entryObj.getString("oprno")));
                        }
                        //工序标准数量不能为0
                        if (isNull(entryObj.get("oprstandardqty")) || entryObj.getBigDecimal("oprstandardqty").compareTo(BigDecimal.ZERO) == 0) {
                            addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("“工序序列”[%1$s]下工序[%2$s]“工序标准数量”不能为0。", "TechnicsTplValidators_283", "bd-mpdm-opplugin", new Object[0]), entryObj.getString("oprparent"), entryObj.getString("oprno")));
                        }
                        //表头数量不能为0
                        if (isNull(entryObj.get("headqty")) || entryObj.getBigDecimal("headqty").compareTo(BigDecimal.ZERO) == 0) {
                            addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("“工序序列”[%1$s]下工序[%2$s]“表头数量”不能为0。", "TechnicsTplValidators_289", "bd-mpdm-opplugin", new Object[0]), entryObj.getString("oprparent"), entryObj.getString("oprno")));
                        }
                        //工序数量不能为0
                        if (isNull(entryObj.get("operationqty")) || entryObj.getBigDecimal("operationqty").compareTo(BigDecimal.ZERO) == 0) {
                            addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("“工序序列”[%1$s]下工序[%2$s]“工序数量”不能为0。", "TechnicsTplValidators_290", "bd-mpdm-opplugin", new Object[0]), entryObj.getString("oprparent"), entryObj.getString("oprno")));
                        }
                        //基本批量不能为0
                        if (isNull(entryObj.get("basebatchqty")) || entryObj.getBigDecimal("basebatchqty").compareTo(BigDecimal.ZERO) == 0) {
                            addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("“工序序列”[%1$s]下工序[%2$s]“基本批量”不能为0。", "TechnicsTplValidators_291", "bd-mpdm-opplugin", new Object[0]), entryObj.getString("oprparent"), entryObj.getString("oprno")));
                        }
                        //工序说明不能为空
                        if (isNull(entryObj.getString("oprdescription"))) {
                            // Here the message shape is chosen by the entity type name rather than
                            // by isPropManftech.
                            if (!"prop_manftech".equalsIgnoreCase(obj.getDataEntityType().getName())) {
                                addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("“工序说明”不能为空（工序序列：%1$s；工序号：%2$s）。", "TechnicsTplValidators_280", "bd-mpdm-opplugin", new Object[0]), entryObj.getString("oprparent"), entryObj.getString("oprno")));
                            } else {
                                addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("工序[%1$s]工序说明不能为空。", "TechnicsTplValidators_328", "bd-mpdm-opplugin", new Object[0]), entryObj.getString("oprno")));
                            }
                        }
                        //工序单位
                        if (isNull(entryObj.getDynamicObject("oprunit"))) {
                            addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("“工序单位”不能为空（工序序列：%1$s；工序号：%2$s）。", "TechnicsTplValidators_284", "bd-mpdm-opplugin", new Object[0]), entryObj.getString("oprparent"), entryObj.getString("oprno")));
                        }
                        //计划开始时间
                        if (isNull(entryObj.get("oprplanbegintime"))) {
                            addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("“计划开始时间”不能为空（工序序列：%1$s；工序号：%2$s）。", "TechnicsTplValidators_285", "bd-mpdm-opplugin", new Object[0]), entryObj.getString("oprparent"), entryObj.getString("oprno")));
                        }
                        //计划完成时间
                        if (isNull(entryObj.get("oprplanfinishtime"))) {
                            addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("“计划完成时间”不能为空（工序序列：%1$s；工序号：%2$s）。", "TechnicsTplValidators_286", "bd-mpdm-opplugin", new Object[0]), entryObj.getString("oprparent"), entryObj.getString("oprno")));
                        }
                        //汇报上限比例
                        if (isNull(entryObj.get("upperratio")) || entryObj.getBigDecimal("upperratio").compareTo(BigDecimal.ZERO) < 0) {
                            addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("“汇报上限比例”须大于等于0（工序序列：%1$s；工序号：%2$s）。", "TechnicsTplValidators_287", "bd-mpdm-opplugin", new Object[0]), entryObj.getString("oprparent"), entryObj.getString("oprno")));
                        }
                        //汇报下限比例
                        if (isNull(entryObj.get("floorratio")) || entryObj.getBigDecimal("floorratio").compareTo(BigDecimal.ZERO) < 0) {
                            addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("“汇报下限比例”须大于等于0（工序序列：%1$s；工序号：%2$s）。", "TechnicsTplValidators_288", "bd-mpdm-opplugin", new Object[0]), entryObj.getString("oprparent"), entryObj.getString("oprno")));
                        }//表头单位
                        if (isNull(entryObj.getDynamicObject("headunit"))) {
                            addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("“表头单位”不能为空（工序序列：%1$s；工序号：%2$s）。", "TechnicsTplValidators_292", "bd-mpdm-opplugin", new Object[0]), entryObj.getString("oprparent"), entryObj.getString("oprno")));
                        }
                        //最早开始时间不能晚于最晚开始时间
                        if (entryObj.getDate("oprearliestbegintime") != null && entryObj.getDate("oprlatestbegintime") != null && entryObj.getDate("oprearliestbegintime").after(entryObj.getDate("oprlatestbegintime"))) {
                            addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("“工序序列”[%1$s]下工序[%2$s]“最早开始时间”不能晚于“最晚开始时间”。", "TechnicsTplValidators_293", "bd-mpdm-opplugin", new Object[0]), entryObj.getString("oprparent"), entryObj.getString("oprno")));
                        }
                        //最早完工时间不能晚于最晚完工时间
                        if (entryObj.getDate("oprearliestfinishtime") != null && entryObj.getDate("oprlatestfinishtime") != null && entryObj.getDate("oprearliestfinishtime").after(entryObj.getDate("oprlatestfinishtime"))) {
                            addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("工序的“最早完工时间”不能晚于“最晚完工时间”（工序序列：%1$s；工序号：%2$s）。", "TechnicsTplValidators_294", "bd-mpdm-opplugin", new Object[0]), entryObj.getString("oprparent"), entryObj.getString("oprno")));
                        }
                        //最早开始时间不能晚于最早完工时间
                        if (entryObj.getDate("oprearliestbegintime") != null && entryObj.getDate("oprearliestfinishtime") != null && entryObj.getDate("oprearliestbegintime").after(entryObj.getDate("oprearliestfinishtime"))) {
                            addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("工序的“最早开始时间”不能晚于“最早完工时间”（工序序列：%1$s；工序号：%2$s）。", "TechnicsTplValidators_295", "bd-mpdm-opplugin", new Object[0]), entryObj.getString("oprparent"), entryObj.getString("oprno")));
                        }
                        //最晚开始时间不能晚于最晚完工时间
                        if (entryObj.getDate("oprlatestbegintime") != null && entryObj.getDate("oprlatestfinishtime") != null && entryObj.getDate("oprlatestbegintime").after(entryObj.getDate("oprlatestfinishtime"))) {
                            addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("工序的“最晚开始时间”不能晚于“最晚完工时间”（工序序列：%1$s；工序号：%2$s）。", "TechnicsTplValidators_296", "bd-mpdm-opplugin", new Object[0]), entryObj.getString("oprparent"), entryObj.getString("oprno")));
                        }
                        //启用拆分排程，拆分数量、拆分最小加工时间为大于0
                        if (entryObj.getBoolean("oprissplit")) {
                            BigDecimal qty = entryObj.getBigDecimal("oprsuggestsplitqty");
                            if (qty.compareTo(BigDecimal.ZERO) == 0) {
                                addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("工序启用拆分排程，“建议拆分数量”须大于0（工序序列：%1$s；工序号：%2$s）。", "TechnicsTplValidators_297", "bd-mpdm-opplugin", new Object[0]), entryObj.getString("oprparent"), entryObj.getString("oprno")));
                            }
                            qty = entryObj.getBigDecimal("oprminworktime");
                            if (qty.compareTo(BigDecimal.ZERO) == 0) {
                                addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("工序启用拆分排程，“最小加工时间”须大于0（工序序列：%1$s；工序号：%2$s）。", "TechnicsTplValidators_298", "bd-mpdm-opplugin", new Object[0]), entryObj.getString("oprparent"), entryObj.getString("oprno")));
                            }
                        } else {
                            //建议拆分数量、最小加工时间不能小于0
                            BigDecimal qty = entryObj.getBigDecimal("oprsuggestsplitqty");
                            if (qty.compareTo(BigDecimal.ZERO) < 0) {
                                addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("“建议拆分数量”须大于等于0（工序序列：%1$s；工序号：%2$s）。", "TechnicsTplValidators_299", "bd-mpdm-opplugin", new Object[0]), entryObj.getString("oprparent"), entryObj.getString("oprno")));
                            }
                            qty = entryObj.getBigDecimal("oprminworktime");
                            if (qty.compareTo(BigDecimal.ZERO) < 0) {
                                addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("“最小加工时间”须大于等于0（工序序列：%1$s；工序号：%2$s）。", "TechnicsTplValidators_300", "bd-mpdm-opplugin", new Object[0]), entryObj.getString("oprparent"), entryObj.getString("oprno")));
                            }
                        }
                        //重叠工序
                        if (entryObj.getBoolean("oprisprocessoverlap")) {
                            BigDecimal qty = entryObj.getBigDecimal("oprminoverlaptime");
                            if (qty.compareTo(BigDecimal.ZERO) == 0) {
                                addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("重叠工序，“重叠最小时间”须大于0（工序序列：%1$s；工序号：%2$s）。", "TechnicsTplValidators_301", "bd-mpdm-opplugin", new Object[0]), entryObj.getString("oprparent"), entryObj.getString("oprno")));
                            }
                            qty = entryObj.getBigDecimal("oproverlapqty");
                            if (qty.compareTo(BigDecimal.ZERO) == 0) {
                                addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("重叠工序，“重叠批量”须大于0（工序序列：%1$s；工序号：%2$s）。", "TechnicsTplValidators_302", "bd-mpdm-opplugin", new Object[0]), entryObj.getString("oprparent"), entryObj.getString("oprno")));
                            }
                        } else {
                            BigDecimal qty = entryObj.getBigDecimal("oprminoverlaptime");
                            if (qty.compareTo(BigDecimal.ZERO) < 0) {
                                addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("“工序序列”[%1$s]下工序[%2$s]“重叠最小时间”不能小于0。", "TechnicsTplValidators_303", "bd-mpdm-opplugin", new Object[0]), entryObj.getString("oprparent"), entryObj.getString("oprno")));
                            }
                            qty = entryObj.getBigDecimal("oproverlapqty");
                            if (qty.compareTo(BigDecimal.ZERO) < 0) {
                                addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("“工序序列”[%1$s]下工序[%2$s]“重叠批量”不能小于0。", "TechnicsTplValidators_304", "bd-mpdm-opplugin", new Object[0]), entryObj.getString("oprparent"), entryObj.getString("oprno")));
                            }
                        }
                    }
                }
                //工序排程
                DynamicObjectCollection subEntryCol = entryObj.getDynamicObjectCollection("ressubentryentity");
                // Each scheduling row needs a resource. This runs for every entity,
                // sfc_mromanuftech included.
                if (isPropManftech()) {
                    for (int k = 0; k < subEntryCol.size(); k++) {
                        DynamicObject subEntryObj = subEntryCol.get(k);
                        //资源编码不能为空
                        if (isNull(subEntryObj.getDynamicObject("schresource"))) {
                            addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("工序（%1$s）工序排程子分录,资源编码不能为空。", "TechnicsTplValidators_605", "bd-mpdm-opplugin", new Object[0]), entryObj.getString("oprno")));
                        }
                    }
                } else {
                    for (int k = 0; k < subEntryCol.size(); k++) {
                        DynamicObject subEntryObj = subEntryCol.get(k);
                        //资源编码不能为空
                        if (isNull(subEntryObj.getDynamicObject("schresource"))) {
                            addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("“工序序列”[%1$s]下工序[%2$s]“工序排程”子分录,“资源编码”不能为空。", "TechnicsTplValidators_305", "bd-mpdm-opplugin", new Object[0]), entryObj.getString("oprparent"), entryObj.getString("oprno")));
                        }
                    }
                }
                //检验工序活动不能为空
                if (!isNull(obj.getDynamicObject("transactiontype"))) {
                    // Same activity rule as in saveCheck: activities are required when a
                    // transaction type is set, except for sfc_mromanuftech and for prop_manftech
                    // entries without isstage.
                    subEntryCol = entryObj.getDynamicObjectCollection("actsubentryentity");
                    if ((!obj.getDataEntityType().getName().equals("sfc_mromanuftech") && !("prop_manftech".equalsIgnoreCase(obj.getDataEntityType().getName()) && !entryObj.getBoolean("isstage"))) && subEntryCol.size() == 0) {
                        if ("prop_manftech".equalsIgnoreCase(obj.getDataEntityType().getName())) {
                            addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("工序（%1$s）至少录入一条工序活动。", "TechnicsTplValidators_326", "bd-mpdm-opplugin", new Object[0]), entryObj.getString("oprno")));
                        } else {
                            addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("工序至少录入一条工序活动（工序序列：%1$s；工序号：%2$s）。", "TechnicsTplValidators_306", "bd-mpdm-opplugin", new Object[0]), entryObj.getString("oprparent"), entryObj.getString("oprno")));
                        }
                    }
                }
                // For prop_manftech, a non-stage entry stops here, so its activity rows are not
                // checked. A stage entry needs a control strategy.
                if ("prop_manftech".equalsIgnoreCase(obj.getDataEntityType().getName())) {
                    if (!entryObj.getBoolean("isstage")) {
                        continue;
                    }
                    if (entryObj.getDynamicObject("oprctrlstrategy") == null) {
                        addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("工序[%1$s]工序控制策略不能为空。", "TechnicsTplValidators_320",
                                "bd-mpdm-opplugin", new Object[0]), entryObj.getString("oprno")));
                    }
                }
                // On each activity row, the stage and both formulas are required except on
                // sfc_mromanuftech. The non-negative base quantity and the rule that the begin
                // time is not after the finish time apply to every entity.
                if (isPropManftech()) {
                    for (int k = 0; k < subEntryCol.size(); k++) {
                        DynamicObject subEntryObj = subEntryCol.get(k);

                        if (!obj.getDataEntityType().getName().equals("sfc_mromanuftech")) {
                            if (isNull(subEntryObj.getString("processstage"))) {
                                addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("工序（%1$s）工序活动分录第%2$s行工序阶段不能为空。", "TechnicsTplValidators_607", "bd-mpdm-opplugin", new Object[0]), entryObj.getString("oprno"), k + 1));
                            }
                            if (isNull(subEntryObj.getDynamicObject("actstandardformula"))) {
                                addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("工序（%1$s）工序活动分录第%2$s行标准公式不能为空。", "TechnicsTplValidators_608", "bd-mpdm-opplugin", new Object[0]), entryObj.getString("oprno"), k + 1));
                            }
                            if (isNull(subEntryObj.getDynamicObject("actstandardformula1"))) {
                                addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("工序（%1$s）工序活动分录第%2$s行标准公式不能为空。", "TechnicsTplValidators_608", "bd-mpdm-opplugin", new Object[0]), entryObj.getString("oprno"), k + 1));
                            }
                        }
                        //基本数量不能小于0
                        if (subEntryObj.getBigDecimal("actqty").compareTo(BigDecimal.ZERO) < 0) {
                            addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("工序（%1$s）基本数量不能小于0。", "TechnicsTplValidators_609", "bd-mpdm-opplugin", new Object[0]), entryObj.getString("oprno")));
                        }
                        //检查计划开始时间、计划完成时间
                        if (subEntryObj.getDate("actplanbegintime") != null && subEntryObj
                                .getDate("actplanfinishtime") != null && subEntryObj
                                .getDate("actplanbegintime")
                                .after(subEntryObj.getDate("actplanfinishtime"))) {
                            addErrorMessage(dataEntities[i], String.format(
                                    ResManager.loadKDString("工序（%1$s）工序活动分录第%2$s行“计划开始时间”不能晚于“计划完成时间”。",
                                            "TechnicsTplValidators_611", "bd-mpdm-opplugin", new Object[0]), entryObj.getString("oprno"), k + 1));
                        }
                    }
                } else {
                    for (int k = 0; k < subEntryCol.size(); k++) {
                        DynamicObject subEntryObj = subEntryCol.get(k);

                        if (!obj.getDataEntityType().getName().equals("sfc_mromanuftech")) {
                            if (isNull(subEntryObj.getString("processstage"))) {
                                addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("工序活动分录第%3$s行“工序阶段”不能为空（工序序列：%1$s；工序号：%2$s）。", "TechnicsTplValidators_307", "bd-mpdm-opplugin", new Object[0]), entryObj.getString("oprparent"), entryObj.getString("oprno"), k + 1));
                            }
                            if (isNull(subEntryObj.getDynamicObject("actstandardformula"))) {
                                addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("工序活动分录第%3$s行“标准公式”不能为空（工序序列：%1$s；工序号：%2$s）。", "TechnicsTplValidators_308", "bd-mpdm-opplugin", new Object[0]), entryObj.getString("oprparent"), entryObj.getString("oprno"), k + 1));
                            }
                            if (isNull(subEntryObj.getDynamicObject("actstandardformula1"))) {
                                addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("工序活动分录第%3$s行“标准公式”不能为空（工序序列：%1$s；工序号：%2$s）。", "TechnicsTplValidators_308", "bd-mpdm-opplugin", new Object[0]), entryObj.getString("oprparent"), entryObj.getString("oprno"), k + 1));
                            }
                        }
                        //基本数量不能小于0
                        if (subEntryObj.getBigDecimal("actqty").compareTo(BigDecimal.ZERO) < 0) {
                            addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("“工序序列”[%1$s]下工序[%2$s]“基本数量”不能小于0。", "TechnicsTplValidators_309", "bd-mpdm-opplugin", new Object[0]), entryObj.getString("oprparent"), entryObj.getString("oprno")));
                        }
                        //检查计划开始时间、计划完成时间
                        if (subEntryObj.getDate("actplanbegintime") != null && subEntryObj
                                .getDate("actplanfinishtime") != null && subEntryObj
                                .getDate("actplanbegintime")
                                .after(subEntryObj.getDate("actplanfinishtime"))) {
                            addErrorMessage(dataEntities[i], String.format(
                                    ResManager.loadKDString("工序活动分录第%3$s行“计划开始时间”不能晚于“计划完成时间”（工序序列：%1$s；工序号：%2$s）。",
                                            "TechnicsTplValidators_311", "bd-mpdm-opplugin", new Object[0]), entryObj.getString("oprparent"), entryObj.getString("oprno"), k + 1));
                        }
                    }
                }
            }
        }
    }

    /**
     * True when another record of the same entity, with a different id, references the same order
     * line through mftentryseq. The bill's own saved row is excluded.
     */
    private boolean isExistsManuftech(DynamicObject obj) {
        if (ORM.create().exists(obj.getDataEntityType().getName(),
                new QFilter[]{new QFilter("mftentryseq", "=",
                        obj.getDynamicObject("mftentryseq").getPkValue()), new QFilter("id",
                        "!=", obj.getPkValue())})) {
            return true;
        }
        return false;
    }

    /**
     * Tests the operation's entity key, ignoring case. Several checks test the data entity type
     * name instead, so both forms appear in this class.
     */
    private boolean isPropManftech() {
        return "prop_manftech".equalsIgnoreCase(this.getEntityKey());
    }

    /**
     * 判断是否为空，字符串去除首尾空格后为空也视为空。
     */
    private boolean isNull(Object obj) {
        // Only Strings get the trim rule, so a blank value such as "  " counts as null. An empty
        // collection or the number zero does not.
        if (obj instanceof String) {
            return obj == null || obj.toString().trim().length() == 0;
        }

        return obj == null;

    }

    /**
     * 调用上游工单服务校验业务状态，返回错误信息。
     *
     * @param dataEntity 计划数据实体
     * @param entity     单据标识
     */
    public static List<String> mftOrderBizStatus(DynamicObject dataEntity, String entity) {
        // Starts as an empty list so that the caller can loop over the result without a null test
        // when the service throws.
        List<String> list = new ArrayList<>();
        // The pom order service is called through the dispatch helper with the bill and its entity
        // name. Every Throwable is caught and dropped, so when the service is unavailable or
        // fails, the result is no messages rather than a failed validation.
        try {
            list = (List<String>) DispatchServiceHelper.invokeBizService("mmc", "pom",
                    "IPomMftOrderService", "mftOrderBizstatus", new Object[]{dataEntity, entity});
        } catch (Throwable ignored) {
        }
        return list;
    }

    /**
     * Resolves which order entity the checks query. An orderBillType option variable wins;
     * otherwise om_mfttechnics maps to om_mftorder, prop_manftech to prop_mftorder, and any other
     * key to pom_mftorder. Keys are matched case-sensitively here.
     */
    protected String getOrderBillType() {
        String name = "pom_mftorder";
        if (getOption().containsVariable("orderBillType")) {
            name = getOption().getVariableValue("orderBillType");
        } else {
            String entityKey = getEntityKey();
            if ("om_mfttechnics".equals(entityKey)) {
                name = "om_mftorder";
            } else if ("prop_manftech".equals(entityKey)) {
                name = "prop_mftorder";
            }
        }
        return name;
    }

    /**
     * 获取上游实体名
     */
    protected String getOrderBillName() {
        // Localized default used in messages. An orderBillName option variable replaces it as
        // given, without localization.
        String name = ResManager.loadKDString("生产工单", "TechnicsTplValidators_151", "bd-mpdm-opplugin", new Object[0]);
        if (getOption().containsVariable("orderBillName")) {
            name = getOption().getVariableValue("orderBillName");
        }
        return name;
    }
}
