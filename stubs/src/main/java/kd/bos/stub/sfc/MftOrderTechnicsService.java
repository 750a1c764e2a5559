package kd.bos.stub.sfc;

import java.util.ArrayList;
import java.util.List;

import kd.bd.mpdm.common.manuftech.utils.ManuftechCreateBillUtil;
import kd.bd.mpdm.common.mftorder.entity.OrderManuftechTypeInfo;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.ErrorCode;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Stand-in for the manufacturing application's operation-plan service (mmc/sfc
 * MftOrderTechnicsService) on the store. It makes an order line's operation plan (the plan entity
 * of the order's family) from the line and its process route, with the project's
 * ManuftechCreateBillUtil, or deletes the lines' plans. It releases a plan's operations (status A, B,
 * C to D) and un-releases them: a released operation (status D) goes back to confirmed (C); a
 * started, finished or closed one (E, F, G) cannot go back; voided operations (oprinvalid) are
 * left alone.
 */
public class MftOrderTechnicsService {

    private static final List<String> DONE = List.of("E", "F", "G");

    /** The reasons the plan cannot be un-released, one per started, finished or closed operation. */
    public List<String> autoDoUnReleaseVal(DynamicObject plan) {
        List<String> errors = new ArrayList<>();
        for (DynamicObject opr : plan.getDynamicObjectCollection("oprentryentity")) {
            if (!opr.getBoolean("oprinvalid") && DONE.contains(opr.getString("oprstatus"))) {
                errors.add(String.format("工序计划%1$s的工序%2$s不能反下达，工序计划的工序状态不能存在下达、开工、完工、关闭状态。",
                        plan.getString("billno"), opr.getString("oprno")));
            }
        }
        return errors;
    }

    /** Un-releases the plan's released operations and saves the plan, unless a check fails. */
    public List<String> autoDoUnReleaseOp(DynamicObject plan) {
        List<String> errors = autoDoUnReleaseVal(plan);
        if (errors.isEmpty()) {
            for (DynamicObject opr : plan.getDynamicObjectCollection("oprentryentity")) {
                if (!opr.getBoolean("oprinvalid") && "D".equals(opr.getString("oprstatus"))) {
                    opr.set("oprstatus", "C");
                }
            }
            SaveServiceHelper.update(plan);
        }
        return errors;
    }

    /**
     * "delete": deletes the plans of the orders' lines; otherwise saves a plan for each line with a
     * process route and no plan yet, audited when the order's transaction type audits plans
     * (isaudittechnis), else temp-saved. Returns null (no error).
     */
    public ErrorCode createMftOrderTechnicsBill(DynamicObject[] orders, String option) {
        for (DynamicObject order : orders) {
            String planEntity = new OrderManuftechTypeInfo(order.getDataEntityType().getName()).getTarname();
            for (DynamicObject line : order.getDynamicObjectCollection("treeentryentity")) {
                QFilter[] ofLine = {new QFilter("mftentryseq", "=", line.getPkValue())};
                if ("delete".equals(option)) {
                    DeleteServiceHelper.delete(planEntity, ofLine);
                } else if (line.getDynamicObject("processroute") != null && !QueryServiceHelper.exists(planEntity, ofLine)) {
                    SaveServiceHelper.save(new DynamicObject[]{newPlan(order, line, planEntity)});
                }
            }
        }
        return null;
    }

    /**
     * Plans of orders made from an operation of another plan (line oprentryid): made as above, and
     * parentplanid is the plan holding that operation.
     */
    public void createInnerTechnicsBill(DynamicObject[] orders, String option) {
        createMftOrderTechnicsBill(orders, option);
        for (DynamicObject order : orders) {
            String planEntity = new OrderManuftechTypeInfo(order.getDataEntityType().getName()).getTarname();
            for (DynamicObject line : order.getDynamicObjectCollection("treeentryentity")) {
                DynamicObject parent = QueryServiceHelper.queryOne(planEntity, "id",
                        new QFilter[]{new QFilter("oprentryentity.id", "=", line.get("oprentryid"))});
                for (DynamicObject plan : BusinessDataServiceHelper.load(planEntity, "id,parentplanid",
                        new QFilter[]{new QFilter("mftentryseq", "=", line.getPkValue())})) {
                    plan.set("parentplanid", parent == null ? null : parent.get("id"));
                    SaveServiceHelper.update(plan);
                }
            }
        }
    }

    /** Releases the plan's operations that are not voided and are in status A, B or C; the plan must be audited. */
    public List<String> autoDoRelease(DynamicObject plan) {
        List<String> errors = new ArrayList<>();
        if (!"C".equals(plan.getString("billstatus"))) {
            errors.add(String.format("工序计划%1$s未审核，不能下达。", plan.getString("billno")));
            return errors;
        }
        for (DynamicObject opr : plan.getDynamicObjectCollection("oprentryentity")) {
            if (!opr.getBoolean("oprinvalid") && List.of("A", "B", "C").contains(opr.getString("oprstatus"))) {
                opr.set("oprstatus", "D");
            }
        }
        SaveServiceHelper.update(plan);
        return errors;
    }

    public List<String> autoDoUnRelease(DynamicObject plan) {
        return autoDoUnReleaseOp(plan);
    }

    /** The plan of the order line: header from the order and line, sequences and operations from the line's route. */
    private static DynamicObject newPlan(DynamicObject order, DynamicObject line, String planEntity) {
        DynamicObject plan = new DynamicObject(EntityMetadataCache.getDataEntityType(planEntity));
        plan.set("billno", order.getString("billno") + "-" + line.getString("seq"));
        DynamicObject type = order.getDynamicObject("transactiontype");
        plan.set("billstatus", type != null && type.getBoolean("isaudittechnis") ? "C" : "A");
        plan.set("org", order.get("org"));
        plan.set("transactiontype", order.get("transactiontype"));
        plan.set("manufactureorderid", order.getPkValue());
        plan.set("mftentryseq", line.getPkValue());
        for (String field : new String[]{"material", "qty", "baseunit", "baseqty", "processroute"}) {
            plan.set(field, line.get(field));
        }
        plan.set("planstarttime", line.get("planbegintime"));
        plan.set("planfinishtime", line.get("planendtime"));
        DynamicObject route = BusinessDataServiceHelper.loadSingle(line.getDynamicObject("processroute").getPkValue(), "pdm_route");
        for (DynamicObject routeSeq : route.getDynamicObjectCollection("entryentity")) {
            ManuftechCreateBillUtil.setProEntryEntityValue(routeSeq, line, plan.getDynamicObjectCollection("proentryentity").addNew());
        }
        DynamicObjectCollection oprs = plan.getDynamicObjectCollection("oprentryentity");
        for (DynamicObject routeOpr : route.getDynamicObjectCollection("processentry")) {
            DynamicObject opr = oprs.addNew();
            opr.set("oprproductionqty", plan.get("qty"));
            ManuftechCreateBillUtil.setOprEntryEntityValue(routeOpr, line, opr);
            ManuftechCreateBillUtil.setActSubEntryEntityValue(routeOpr, line, opr);
        }
        ManuftechCreateBillUtil.setPorValue(plan, "processseq");
        return plan;
    }
}
