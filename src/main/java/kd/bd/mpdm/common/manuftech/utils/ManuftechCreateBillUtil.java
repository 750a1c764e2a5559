/*
 * Builds the rows of a process plan from production order entries and a process route.
 * getOrderEntityMap collects the order entry rows. setProEntryEntityValue and
 * setOprEntryEntityValue fill plan rows from route rows, and setActSubEntryEntityValue adds
 * activities and resources. setPorValue sorts and renumbers every sequence and operation row, so
 * it belongs after rows are added. The mapping tables drive copy, which moves only the listed
 * route fields to their plan names.
 */
package kd.bd.mpdm.common.manuftech.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Comparator;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 由工单行与工艺路线（pdm_route）生成工序计划的工序序列（proentryentity）、工序（oprentryentity）及其作业
 * （actsubentryentity）、资源（ressubentryentity）
 */
public class ManuftechCreateBillUtil {

    /** 工艺路线工序字段 -> 工序计划工序字段 */
    private static final String[][] OPR_FIELDS = {{"parent", "oprparent"}, {"operationno", "oprno"},
            {"workcenter", "oprworkcenter"}, {"productionorg", "oprorg"}, {"operationunit", "oprunit"},
            {"operationdesc", "oprdescription"}, {"issplit", "oprissplit"}, {"splitqty", "oprsuggestsplitqty"},
            {"minworktime", "oprminworktime"}, {"isprocessoverlap", "oprisprocessoverlap"},
            {"minoverlaptime", "oprminoverlaptime"}, {"overlapqty", "oproverlapqty"}, {"machiningtype", "machiningtype"},
            {"oprctrlstrategy", "oprctrlstrategy"}, {"upperratio", "upperratio"}, {"floorratio", "floorratio"},
            {"basebatchqty", "basebatchqty"}, {"headqty", "headqty"}, {"headunit", "headunit"},
            {"operationqty", "operationqty"}, {"supplier", "supplier"}};

    /** 工艺路线工序序列字段 -> 工序计划工序序列字段 */
    private static final String[][] SEQ_FIELDS = {{"processseq", "processseq"}, {"processseqname", "processseqname"},
            {"processseqtype", "processseqtype"}, {"reference", "reference"}, {"relation", "relation"},
            {"input", "input"}, {"output", "output"}};

    /** 工艺路线作业字段 -> 工序计划作业字段 */
    private static final String[][] ACT_FIELDS = {{"processstage", "processstage"}, {"standardformula", "actstandardformula"},
            {"standardformula1", "actstandardformula1"}, {"activity", "activity"}, {"baseqty", "actqty"}};

    /**
     * 工单（orderEntity）中主键在 orderEntryIds 内的分录放入 entryMap，键为分录主键
     */
    public static void getOrderEntityMap(String orderEntity, Set<Object> orderEntryIds, Map<Object, DynamicObject> entryMap) {
        // An empty id set returns at once. entryMap is filled in place and keeps whatever it
        // already held.
        if (orderEntryIds.isEmpty()) {
            return;
        }
        for (DynamicObject order : BusinessDataServiceHelper.load(orderEntity, "id,treeentryentity",
                new QFilter[]{new QFilter("treeentryentity.id", "in", orderEntryIds)})) {
            for (DynamicObject entry : order.getDynamicObjectCollection("treeentryentity")) {
                // The load returns whole orders, including entry rows that were not asked for, so
                // each row's key is checked again. Keys are compared as objects, so the set must
                // hold the same key type that getPkValue returns; for example, Long 5 does not
                // match Integer 5.
                if (orderEntryIds.contains(entry.getPkValue())) {
                    entryMap.put(entry.getPkValue(), entry);
                }
            }
        }
    }

    /**
     * 工艺路线工序序列行带入工序计划工序序列行；来源序列 sourceseqid 为工艺路线行主键的文本
     */
    public static void setProEntryEntityValue(DynamicObject routeSeq, DynamicObject orderEntry, DynamicObject planSeq) {
        copy(routeSeq, planSeq, SEQ_FIELDS);
        // Stores the route row key as text, which lets the plan row be traced back to its route
        // row. routeSeq must have a primary key.
        planSeq.set("sourceseqid", routeSeq.getPkValue().toString());
    }

    /**
     * 工艺路线工序行带入工序计划工序行；来源工序 oprsourceentryid 为工艺路线行主键的文本。工序数量、标准数量为工单行
     * 基本数量 × 工序数量 / 表头数量，计划时间取工单行计划开工、完工时间；新工序为“创建”（A）、未作废。
     */
    public static void setOprEntryEntityValue(DynamicObject routeOpr, DynamicObject orderEntry, DynamicObject planOpr) {
        copy(routeOpr, planOpr, OPR_FIELDS);
        planOpr.set("oprsourceentryid", routeOpr.getPkValue().toString());
        // Only a row with no status is set to A and marked valid, so a row being refilled keeps
        // its current status.
        if (planOpr.getString("oprstatus") == null || planOpr.getString("oprstatus").isEmpty()) {
            planOpr.set("oprstatus", "A");
            planOpr.set("oprinvalid", false);
        }
        // Without an order entry, the quantities and plan times stay as they were.
        if (orderEntry == null) {
            return;
        }
        BigDecimal headQty = routeOpr.getBigDecimal("headqty");
        // A missing or zero header quantity skips the quantity step, so there is no division by
        // zero. The plan times below are still set.
        if (headQty != null && headQty.signum() != 0) {
            // For example, base qty 100 with operation qty 3 and header qty 2 gives 100 × 3 / 2 =
            // 150. Base qty 1 with operation qty 1 and header qty 3 gives 0.3333333333 (10
            // decimals, half up). Trailing zeros are stripped, and the same value goes to both
            // quantity fields.
            BigDecimal qty = orderEntry.getBigDecimal("baseqty").multiply(routeOpr.getBigDecimal("operationqty"))
                    .divide(headQty, 10, RoundingMode.HALF_UP).stripTrailingZeros();
            planOpr.set("oprqty", qty);
            planOpr.set("oprstandardqty", qty);
        }
        planOpr.set("oprplanbegintime", orderEntry.getDate("planbegintime"));
        planOpr.set("oprplanfinishtime", orderEntry.getDate("planendtime"));
    }

    /**
     * 工艺路线工序的作业（actentryentity）、资源（subentryentity）加入工序计划工序行的作业、资源分录
     */
    public static void setActSubEntryEntityValue(DynamicObject routeOpr, DynamicObject orderEntry, DynamicObject planOpr) {
        DynamicObjectCollection acts = planOpr.getDynamicObjectCollection("actsubentryentity");
        for (DynamicObject routeAct : routeOpr.getDynamicObjectCollection("actentryentity")) {
            // addNew appends, so calling this twice for one operation duplicates its activities
            // and resources. Only the fields in ACT_FIELDS are copied.
            copy(routeAct, acts.addNew(), ACT_FIELDS);
        }
        DynamicObjectCollection resources = planOpr.getDynamicObjectCollection("ressubentryentity");
        for (DynamicObject routeRes : routeOpr.getDynamicObjectCollection("subentryentity")) {
            // Each route resource becomes one resource row that holds only schresource.
            resources.addNew().set("schresource", routeRes.get("resource"));
        }
    }

    /**
     * 重新排序：工序序列按 field 排序，工序按工序序列、工序号排序，行号从 1 重排
     */
    public static void setPorValue(DynamicObject plan, String field) {
        DynamicObjectCollection seqs = plan.getDynamicObjectCollection("proentryentity");
        // Sequence rows sort by the text of field, with null first. Because the order is textual,
        // "10" sorts before "9".
        seqs.sort(Comparator.comparing(row -> row.getString(field), Comparator.nullsFirst(Comparator.naturalOrder())));
        DynamicObjectCollection oprs = plan.getDynamicObjectCollection("oprentryentity");
        // Operations sort by parent text, with null first, then by operation number as a long, so
        // operation 9 comes before operation 10.
        oprs.sort(Comparator.comparing((DynamicObject row) -> row.getString("oprparent"), Comparator.nullsFirst(Comparator.naturalOrder()))
                .thenComparingLong(row -> row.getLong("oprno")));
        // Rewriting seq after sorting makes the row numbers follow the new order, starting at 1.
        for (int i = 0; i < seqs.size(); i++) {
            seqs.get(i).set("seq", i + 1);
        }
        for (int i = 0; i < oprs.size(); i++) {
            oprs.get(i).set("seq", i + 1);
        }
    }

    /** 来源行有的字段复制到目标行 */
    private static void copy(DynamicObject from, DynamicObject to, String[][] fields) {
        for (String[] field : fields) {
            // A field the source type lacks is skipped, and the target's value stays as it was.
            if (from.containsProperty(field[0])) {
                to.set(field[1], from.get(field[0]));
            }
        }
    }
}
