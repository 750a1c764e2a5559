/*
 * Checks that a set of component-list bills agree on every field that a merge would collapse, and
 * throws a KDBizException at the first disagreement. checkStock first passes each bill to
 * checkHeadFields, which adds each header value to sets the caller keeps for the whole call and
 * fails once any set holds two distinct values. It then groups the detail rows of all bills by
 * material, row configured code, operation number, operation sequence and a has-parent flag. It
 * hands those groups to checkEntryFields, which runs the same set-growth test over many row fields
 * within each group. The bills are only read; the result is either a normal return or an
 * exception.
 */
package kd.bd.mpdm.opplugin.ordermerge.validator;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.TimeServiceHelper;

/**
 * Holds only static checks; all working state lives in local sets and maps passed from method to
 * method, so calls share nothing.
 */
public class MergeOrderCheckHelper {


    public MergeOrderCheckHelper() {
    }

    /**
     * Validates the bills in array order: every header check for a bill runs before its rows are
     * grouped, and the row checks run only after all bills pass their header checks.
     */
    public static void checkStock(DynamicObject[] stocks){
        // A null array or a single bill has nothing to compare against, so the method returns
        // without any check.
        if( stocks == null || stocks.length < 2){
            return;
        }

        // These sets live for the whole call and checkHeadFields adds to them bill after bill, so
        // each later bill is compared against every value seen before it, not only against the
        // previous bill.
        Set<Object> orgSet = new HashSet<Object>(stocks.length);
        Set<Object> billTypeSet = new HashSet<Object>(stocks.length);
        Set<String> billStatusSet = new HashSet<String>(stocks.length);
        Set<Object> transacationSet = new HashSet<Object>(stocks.length);
        Set<Object> productSet = new HashSet<Object>(stocks.length);
        Set<Object> configCodeSet = new HashSet<Object>(stocks.length);
        Set<Object> trackNumberCodeSet = new HashSet<Object>(stocks.length);
        Set<Object> deptOrgSet = new HashSet<Object>(stocks.length);
        Set<Object> auxUnitSet = new HashSet<Object>(stocks.length);
        Set<Object> bomSet = new HashSet<Object>(stocks.length);
        Set<Object> processRouteSet = new HashSet<Object>(stocks.length);


        // Collects rows from all bills; rows in the same list are treated as the same component
        // and must agree on the fields that checkEntryFields tests. Because this is a HashMap, the
        // groups are visited in no fixed order, so when several groups conflict, which one is
        // reported does not follow input order.
        Map<Object,List<DynamicObject>> entryMap = new HashMap<>(16);

        for (int i = 0; i < stocks.length; i++) {
            DynamicObject stock = stocks[i];

            String billNo = stock.get("billno") == null ? "" : stock.getString("billno");

            // A header mismatch throws here and ends the loop, so the row checks never run for
            // that input and the partly filled entryMap is dropped.
            checkHeadFields(orgSet,billTypeSet,billStatusSet,transacationSet,productSet,configCodeSet,trackNumberCodeSet
                    ,deptOrgSet,auxUnitSet,bomSet,processRouteSet,stock,billNo);

            // Each row of each bill lands in exactly one group; rows of different bills with the
            // same key share a list.
            DynamicObjectCollection stockEntrys = stock.getDynamicObjectCollection("stockentry");
            for (DynamicObject stockEntry : stockEntrys) {
                DynamicObject entryMaterial = stockEntry.getDynamicObject("materialid");
                // getPkValue is called without a null test, so each row is expected to carry a
                // material.
                String materialPk = entryMaterial.getPkValue().toString();

                DynamicObject entryconfiguredcode = stockEntry.getDynamicObject("entryconfiguredcode");
                // A row without a configured code adds nothing to the key.
                String configuredcodePk = entryconfiguredcode == null ? "" : entryconfiguredcode.getPkValue().toString();

                String oprno = stockEntry.get("oprno") == null ? "" : stockEntry.getString("oprno");
                String processseq = stockEntry.get("processseq") == null ? "" : stockEntry.getString("processseq");
                // A missing pid is read as "0".
                String pid = stockEntry.get("pid") == null ? "0" : stockEntry.get("pid").toString();

                // Only whether pid is zero matters for grouping. For example, pids 0, 5 and 9
                // become "0", "1" and "1", so rows under any non-zero pid share a group when the
                // rest of the key matches.
                if(!StringUtils.equals("0",pid)){
                    pid = "1";
                }
                // The key parts are joined as plain strings. For example, material 100 with no
                // configured code, operation "10", sequence "1" and a zero pid gives "100" + "" +
                // "10" + "1" + "0" = "1001010".
                String key = materialPk + configuredcodePk + oprno + processseq + pid;
                // computeIfAbsent creates the list for the first row with a key and returns that
                // same list for later rows, so rows keep bill order and then row order within each
                // bill.
                List<DynamicObject> entryObjects = entryMap.computeIfAbsent(key, k -> new ArrayList<>(10));

                entryObjects.add(stockEntry);
            }
        }

        checkEntryFields(entryMap);
    }

    /**
     * For each group of two or more rows, walks the rows in list order and adds each row's value
     * for each checked field to a set kept per group. It throws as soon as a set reaches two
     * values. The fields are tested in a fixed order inside each row, so a row that differs in
     * several fields reports only the first of them in the order below.
     */
    private static void checkEntryFields(Map<Object,List<DynamicObject>> entryMap){
        // 把明细中相同组件的分录找出来，并检查明细中能合并的字段取值是否一致
        for (List<DynamicObject> entrys : entryMap.values()) {
            // A group with a single row has nothing to compare and is skipped.
            if(entrys ==  null || entrys.size() < 2){
                continue;
            }
            // Taken once per group and used as the fallback demand date. Rows without a demand
            // date therefore all resolve to the same moment and agree with each other.
            Date date = new Date();
            //物料 配置号 工序号 工序序列
            Set<Object> configCodeSet = new HashSet<>(16);
            Set<Object> bomreversionSet = new HashSet<>(16);
            Set<String> batchNoSet = new HashSet<>(16);
            Set<String> qtyTypeSet = new HashSet<>(16);
            Set<BigDecimal> useratioSet = new HashSet<>(16);
            Set<Boolean> reworkSet = new HashSet<>(16);
            Set<BigDecimal> qtynumeratorSet = new HashSet<>(16);
            Set<BigDecimal> qtydenominatorSet = new HashSet<>(16);
            Set<String> wastformulaSet = new HashSet<>(16);
            Set<BigDecimal> fixscrapSet = new HashSet<>(16);

            Set<String> supplymodeSet = new HashSet<>(16);
            Set<Object> supplierSet = new HashSet<>(16);
            Set<Object> supplyorgSet = new HashSet<>(16);
            Set<Object> warehouseSet = new HashSet<>(16);
            Set<Object> locationSet = new HashSet<>(16);
            Set<Boolean> isstockallotSet = new HashSet<>(16);
            Set<Object> outorgunitSet = new HashSet<>(16);
            Set<Object> outWarehouseSet = new HashSet<>(16);
            Set<Object> outlocationSet = new HashSet<>(16);

            Set<String> issuemodeSet = new HashSet<>(16);
            Set<Boolean> isbulkmaterialSet = new HashSet<>(16);
            Set<String> isbackflushSet = new HashSet<>(16);
            Set<String> backflushtimeSet = new HashSet<>(16);
            Set<Boolean> iskeypartSet = new HashSet<>(16);
            Set<String> overissuecontrlSet = new HashSet<>(16);

            Set<BigDecimal> issinhighlimitSet = new HashSet<>(16);
            Set<BigDecimal> issinlowlimitSet = new HashSet<>(16);
            Set<BigDecimal> leadtimeSet = new HashSet<>(16);
            Set<String> demanddateSet = new HashSet<>(16);
            Set<Object> replaceplanSet = new HashSet<>(16);
            Set<Integer> prioritySet =new HashSet<>(16);
            Set<Boolean> ismainreplaceSet =new HashSet<>(16);

            Set<String> oprnoSet =new HashSet<>(16);
            Set<String> processseqSet =new HashSet<>(16);
            for (DynamicObject entry : entrys){
                DynamicObject parent = (DynamicObject) entry.getParent();
                String billNo = parent.get("billno") == null ? "" : parent.getString("billno");
                // seq is the row's position within its own bill and fills %1$s in every message
                // below. It names the row where the second distinct value appeared: rows with seq
                // 1 and 4 holding batch "A" and "B" report row 4.
                int seq = entry.getInt("seq");

                // A null reference is recorded as 0L, so rows that all lack it count as equal. One
                // row with a value and one without leaves two members in the set and fails.
                DynamicObject configCode = entry.get("entryconfiguredcode") == null ? null : entry.getDynamicObject("entryconfiguredcode");
                if(configCode != null){
                    configCodeSet.add(configCode.getPkValue());
                }else{
                    configCodeSet.add(0L);
                }
                if(configCodeSet.size() > 1){
                    throw new KDBizException(String.format(ResManager.loadKDString("组件清单合并失败，组件明细第%1$s行分录“组件配置号”不一致。",
                            "MergeOrderCheckHelper_2","bd-mpdm-opplugin",new Object[0]),seq));
                }

                DynamicObject bomreversion = entry.get("bomreversion")== null ? null :  entry.getDynamicObject("bomreversion");
                if(bomreversion != null){
                    bomreversionSet.add(bomreversion.getPkValue());
                }else{
                    bomreversionSet.add(0L);
                }
                if(bomreversionSet.size() > 1){
                    throw new KDBizException(String.format(ResManager.loadKDString("组件清单合并失败，组件明细第%1$s行分录“BOM版本”不一致。",
                            "MergeOrderCheckHelper_3","bd-mpdm-opplugin",new Object[0]),seq));
                }
                // Null text becomes "", so a null batch number and an empty one are treated alike;
                // the same rule applies to every text field below.
                String batchNo = entry.get("batchno") == null ? "" : entry.getString("batchno");
                batchNoSet.add(batchNo);
                if(batchNoSet.size() > 1){
                    throw new KDBizException(String.format(ResManager.loadKDString("组件清单合并失败，组件明细第%1$s行分录“批号”不一致。",
                            "MergeOrderCheckHelper_4","bd-mpdm-opplugin",new Object[0]),seq));
                }

                String qtyType = entry.get("qtytype") == null ? "" : entry.getString("qtytype");
                qtyTypeSet.add(qtyType);
                if(qtyTypeSet.size() > 1){
                    throw new KDBizException(String.format(ResManager.loadKDString("组件清单合并失败，组件明细第%1$s行分录“用量类型”不一致。",
                            "MergeOrderCheckHelper_5","bd-mpdm-opplugin",new Object[0]),seq));
                }

                // A null value is read as zero. BigDecimal equality includes scale, so 1.0 and
                // 1.00 become two set members and raise this mismatch; the same applies to every
                // BigDecimal field below.
                BigDecimal useratio = entry.get("useratio") == null ? BigDecimal.ZERO : entry.getBigDecimal("useratio");
                useratioSet.add(useratio);
                if(useratioSet.size() > 1){
                    throw new KDBizException(String.format(ResManager.loadKDString("组件清单合并失败，组件明细第%1$s行分录“使用比例”不一致。",
                            "MergeOrderCheckHelper_108","bd-mpdm-opplugin",new Object[0]),seq));
                }

                // A null value is read as false, so an unset flag matches an explicit false; the
                // same applies to every boolean field below.
                boolean rework = entry.get("rework") == null ? false : entry.getBoolean("rework");
                reworkSet.add(rework);
                if(reworkSet.size() > 1){
                    throw new KDBizException(String.format(ResManager.loadKDString("组件清单合并失败，组件明细第%1$s行分录“返工”标识不一致。",
                            "MergeOrderCheckHelper_7","bd-mpdm-opplugin",new Object[0]),seq));
                }


                BigDecimal qtynumerator = entry.get("qtynumerator") == null ? BigDecimal.ZERO : entry.getBigDecimal("qtynumerator");
                qtynumeratorSet.add(qtynumerator);
                if(qtynumeratorSet.size() > 1){
                    throw new KDBizException(String.format(ResManager.loadKDString("组件清单合并失败，组件明细第%1$s行分录“分子”不一致。",
                            "MergeOrderCheckHelper_8","bd-mpdm-opplugin",new Object[0]),seq));
                }


                BigDecimal qtydenominator = entry.get("qtydenominator") == null ? BigDecimal.ZERO : entry.getBigDecimal("qtydenominator");
                qtydenominatorSet.add(qtydenominator);
                if(qtydenominatorSet.size() > 1){
                    throw new KDBizException(String.format(ResManager.loadKDString("组件清单合并失败，组件明细第%1$s行分录“分母”不一致。",
                            "MergeOrderCheckHelper_9","bd-mpdm-opplugin",new Object[0]),seq));
                }

                String wastformula = entry.get("wastagerateformula") == null ? "" : entry.getString("wastagerateformula");
                wastformulaSet.add(wastformula);
                if(wastformulaSet.size() > 1){
                    throw new KDBizException(String.format(ResManager.loadKDString("组件清单合并失败，组件明细第%1$s行分录“损耗计算公式”不一致。",
                            "MergeOrderCheckHelper_10","bd-mpdm-opplugin",new Object[0]),seq));
                }

                BigDecimal fixscrap = entry.get("fixscrap") == null ? BigDecimal.ZERO : entry.getBigDecimal("fixscrap");
                fixscrapSet.add(fixscrap);
                if(fixscrapSet.size() > 1){
                    throw new KDBizException(String.format(ResManager.loadKDString("组件清单合并失败，组件明细第%1$s行分录“固定损耗”不一致。",
                            "MergeOrderCheckHelper_11","bd-mpdm-opplugin",new Object[0]),seq));
                }

                String supplymode = entry.get("supplymode") == null ? "" : entry.getString("supplymode");
                supplymodeSet.add(supplymode);
                if(supplymodeSet.size() > 1){
                    throw new KDBizException(String.format(ResManager.loadKDString("组件清单合并失败，组件明细第%1$s行分录“货主类型”不一致。",
                            "MergeOrderCheckHelper_12","bd-mpdm-opplugin",new Object[0]),seq));
                }

                // Supplier, supply organisation, warehouses, locations and the transfer-out
                // organisation all follow the same rule: they are compared by primary key, with 0L
                // for an unset value.
                DynamicObject supplier = entry.get("supplierid") == null ? null : entry.getDynamicObject("supplierid");
                if(supplier != null){
                    supplierSet.add(supplier.getPkValue());
                }else{
                    supplierSet.add(0L);
                }
                if(supplierSet.size() > 1){
                    throw new KDBizException(String.format(ResManager.loadKDString("组件清单合并失败，组件明细第%1$s行分录“货主”不一致。",
                            "MergeOrderCheckHelper_13","bd-mpdm-opplugin",new Object[0]),seq));
                }

                DynamicObject supplyorg = entry.get("supplyorgid") == null ? null : entry.getDynamicObject("supplyorgid");
                if(supplyorg != null){
                    supplyorgSet.add(supplyorg.getPkValue());
                }else{
                    supplyorgSet.add(0L);
                }


                if(supplyorgSet.size() > 1){
                    throw new KDBizException(String.format(ResManager.loadKDString("组件清单合并失败，组件明细第%1$s行分录“供货组织”不一致。",
                            "MergeOrderCheckHelper_14","bd-mpdm-opplugin",new Object[0]),seq));
                }

                DynamicObject warehouse = entry.get("warehouseid") == null ? null : entry.getDynamicObject("warehouseid");
                if(warehouse != null){
                    warehouseSet.add(warehouse.getPkValue());
                }else{
                    warehouseSet.add(0L);
                }
                if(warehouseSet.size() > 1){
                    throw new KDBizException(String.format(ResManager.loadKDString("组件清单合并失败，组件明细第%1$s行分录“供货仓库”不一致。",
                            "MergeOrderCheckHelper_15","bd-mpdm-opplugin",new Object[0]),seq));
                }

                DynamicObject location = entry.get("location") == null ? null : entry.getDynamicObject("location");
                if(location != null){
                    locationSet.add(location.getPkValue());
                }else{
                    locationSet.add(0L);
                }
                if(locationSet.size() > 1){
                    throw new KDBizException(String.format(ResManager.loadKDString("组件清单合并失败，组件明细第%1$s行分录“供货仓位”不一致。",
                            "MergeOrderCheckHelper_16","bd-mpdm-opplugin",new Object[0]),seq));
                }

                boolean isstockallot = entry.get("isstockallot") == null ? false : entry.getBoolean("isstockallot");
                isstockallotSet.add(isstockallot);
                if(isstockallotSet.size() > 1){
                    throw new KDBizException(String.format(ResManager.loadKDString("组件清单合并失败，组件明细第%1$s行分录“备料调拨”标识不一致。",
                            "MergeOrderCheckHelper_17","bd-mpdm-opplugin",new Object[0]),seq));
                }

                DynamicObject outorgunit = entry.get("outorgunitid") == null ? null : entry.getDynamicObject("outorgunitid");
                if(outorgunit != null){
                    outorgunitSet.add(outorgunit.getPkValue());
                }else{
                    outorgunitSet.add(0L);
                }
                if(outorgunitSet.size() > 1){
                    throw new KDBizException(String.format(ResManager.loadKDString("组件清单合并失败，组件明细第%1$s行分录“调出组织”不一致。",
                            "MergeOrderCheckHelper_18","bd-mpdm-opplugin",new Object[0]),seq));
                }

                DynamicObject outWarehouse = entry.get("outwarehouseid") == null ? null : entry.getDynamicObject("outwarehouseid");
                if(outWarehouse != null){
                    outWarehouseSet.add(outWarehouse.getPkValue());
                }else{
                    outWarehouseSet.add(0L);
                }
                if(outWarehouseSet.size() > 1){
                    throw new KDBizException(String.format(ResManager.loadKDString("组件清单合并失败，组件明细第%1$s行分录“调出仓库”不一致。",
                            "MergeOrderCheckHelper_19","bd-mpdm-opplugin",new Object[0]),seq));
                }

                DynamicObject outlocation = entry.get("outlocation") == null ? null : entry.getDynamicObject("outlocation");
                if(outlocation != null){
                    outlocationSet.add(outlocation.getPkValue());
                }else{
                    outlocationSet.add(0L);
                }
                if(outlocationSet.size() > 1){
                    throw new KDBizException(String.format(ResManager.loadKDString("组件清单合并失败，组件明细第%1$s行分录“调出仓位”不一致。",
                            "MergeOrderCheckHelper_20","bd-mpdm-opplugin",new Object[0]),seq));
                }

                String issuemode = entry.get("issuemode") == null ? "" : entry.getString("issuemode");
                issuemodeSet.add(issuemode);
                if(issuemodeSet.size() > 1){
                    throw new KDBizException(String.format(ResManager.loadKDString("组件清单合并失败，组件明细第%1$s行分录“领送料方式”不一致。",
                            "MergeOrderCheckHelper_21","bd-mpdm-opplugin",new Object[0]),seq));
                }

                boolean isbulkmaterial = entry.get("isbulkmaterial") == null ? false : entry.getBoolean("isbulkmaterial");
                isbulkmaterialSet.add(isbulkmaterial);
                if(isbulkmaterialSet.size() > 1){
                    throw new KDBizException(String.format(ResManager.loadKDString("组件清单合并失败，组件明细第%1$s行分录“散装物料”标识不一致。",
                            "MergeOrderCheckHelper_22","bd-mpdm-opplugin",new Object[0]),seq));
                }

                String isbackflush = entry.get("isbackflush") == null ? "" : entry.getString("isbackflush");
                isbackflushSet.add(isbackflush);
                if(isbackflushSet.size() > 1){
                    throw new KDBizException(String.format(ResManager.loadKDString("组件清单合并失败，组件明细第%1$s行分录“倒冲”不一致。",
                            "MergeOrderCheckHelper_23","bd-mpdm-opplugin",new Object[0]),seq));
                }


                String backflushtime = entry.get("backflushtime") == null ? "" : entry.getString("backflushtime");
                backflushtimeSet.add(backflushtime);
                if(backflushtimeSet.size() > 1){
                    throw new KDBizException(String.format(ResManager.loadKDString("组件清单合并失败，组件明细第%1$s行分录“倒冲时机”不一致。",
                            "MergeOrderCheckHelper_24","bd-mpdm-opplugin",new Object[0]),seq));
                }

                boolean iskeypart = entry.get("iskeypart") == null ? false : entry.getBoolean("iskeypart");
                iskeypartSet.add(iskeypart);
                if(iskeypartSet.size() > 1){
                    throw new KDBizException(String.format(ResManager.loadKDString("组件清单合并失败，组件明细第%1$s行分录“关键件”标识不一致。",
                            "MergeOrderCheckHelper_25","bd-mpdm-opplugin",new Object[0]),seq));
                }

                String overissuecontrl = entry.get("overissuecontrl") == null ? "" : entry.getString("overissuecontrl");
                overissuecontrlSet.add(overissuecontrl);
                if(overissuecontrlSet.size() > 1){
                    throw new KDBizException(String.format(ResManager.loadKDString("组件清单合并失败，组件明细第%1$s行分录“超发控制”不一致。",
                            "MergeOrderCheckHelper_26","bd-mpdm-opplugin",new Object[0]),seq));
                }

                BigDecimal issinhighlimit = entry.get("issinhighlimit") == null ? BigDecimal.ZERO : entry.getBigDecimal("issinhighlimit");
                issinhighlimitSet.add(issinhighlimit);
                if(issinhighlimitSet.size() > 1){
                    // In the String.format pattern, %% prints a literal percent sign, while %1$s
                    // is still replaced by seq.
                    throw new KDBizException(String.format(ResManager.loadKDString("组件清单合并失败，组件明细第%1$s行分录“领料上限允差（%%）”不一致。",
                            "MergeOrderCheckHelper_27","bd-mpdm-opplugin",new Object[0]),seq));
                }

                BigDecimal issinlowlimit = entry.get("issinlowlimit") == null ? BigDecimal.ZERO : entry.getBigDecimal("issinlowlimit");
                issinlowlimitSet.add(issinlowlimit);
                if(issinlowlimitSet.size() > 1){
                    throw new KDBizException(String.format(ResManager.loadKDString("组件清单合并失败，组件明细第%1$s行分录“领料下限允差（%%）”不一致。",
                            "MergeOrderCheckHelper_28","bd-mpdm-opplugin",new Object[0]),seq));
                }

                BigDecimal leadtime = entry.get("leadtime") == null ? BigDecimal.ZERO : entry.getBigDecimal("leadtime");
                leadtimeSet.add(leadtime);
                if(leadtimeSet.size() > 1){
                    throw new KDBizException(String.format(ResManager.loadKDString("组件清单合并失败，组件明细第%1$s行分录“提前期偏置”不一致。",
                            "MergeOrderCheckHelper_29","bd-mpdm-opplugin",new Object[0]),seq));
                }

                // Dates are compared as strings from TimeServiceHelper.formatDate, so two Date
                // values that format alike count as equal even if the underlying instants differ.
                Date demanddate = entry.get("demanddate") == null ? date : entry.getDate("demanddate");
                String dateStr = TimeServiceHelper.formatDate(demanddate);
                demanddateSet.add(dateStr);
                if(demanddateSet.size() > 1){
                    throw new KDBizException(String.format(ResManager.loadKDString("组件清单合并失败，组件明细第%1$s行分录“需求时间”不一致。",
                            "MergeOrderCheckHelper_30","bd-mpdm-opplugin",new Object[0]),seq));
                }

                DynamicObject replaceplan = entry.get("replaceplan") == null ? null : entry.getDynamicObject("replaceplan");
                if(replaceplan != null){
                    replaceplanSet.add(replaceplan.getPkValue());
                }else{
                    replaceplanSet.add(0L);
                }
                if(replaceplanSet.size() > 1){
                    throw new KDBizException(String.format(ResManager.loadKDString("组件清单合并失败，组件明细第%1$s行分录“组件替代关系”不一致。",
                            "MergeOrderCheckHelper_81","bd-mpdm-opplugin",new Object[0]),seq));
                }

                // A null priority is read as 0 and so matches an explicit 0.
                int priority = entry.get("priority") == null ? 0 : entry.getInt("priority");
                prioritySet.add(priority);
                if(prioritySet.size() > 1){
                    throw new KDBizException(String.format(ResManager.loadKDString("组件清单合并失败，组件明细第%1$s行分录“替代优先级”不一致。",
                            "MergeOrderCheckHelper_32","bd-mpdm-opplugin",new Object[0]),seq));
                }

                boolean ismainreplace = entry.get("ismainreplace") == null ? false : entry.getBoolean("ismainreplace");
                ismainreplaceSet.add(ismainreplace);
                if(ismainreplaceSet.size() > 1){
                    throw new KDBizException(String.format(ResManager.loadKDString("组件清单合并失败，组件明细第%1$s行分录“替代主料”标识不一致。",
                            "MergeOrderCheckHelper_33","bd-mpdm-opplugin",new Object[0]),seq));
                }

                // Operation number and sequence also feed the grouping key; here each is compared
                // on its own, as text, with null read as "".
                String oprno =entry.get("oprno") == null ? "" : entry.getString("oprno");
                oprnoSet.add(oprno);
                if(oprnoSet.size() > 1){
                    throw new KDBizException(String.format(ResManager.loadKDString("组件清单合并失败，失组件明细第%1$s行分录“工序号”不一致。",
                            "MergeOrderCheckHelper_82","bd-mpdm-opplugin",new Object[0]),seq));
                }

                String processseq = entry.get("processseq") == null ? "" : entry.getString("processseq");
                processseqSet.add(processseq);
                if(processseqSet.size() > 1){
                    throw new KDBizException(String.format(ResManager.loadKDString("组件清单合并失败，组件明细第%1$s行分录“工序序列”不一致。",
                            "MergeOrderCheckHelper_83","bd-mpdm-opplugin",new Object[0]),seq));
                }
            }

        }
    }

    /**
     * Compares one bill's header against the bills passed in earlier calls, through the sets that
     * the caller keeps across those calls. Each reference field adds its primary key, or 0L when
     * unset, and billstatus adds its text or "". These messages carry no row number, only the
     * field name. For example, bills with org keys 100, 100 and 200 pass the first two calls and
     * fail on the third, when orgSet becomes {100, 200}.
     */
    private static void checkHeadFields(Set<Object> orgSet, Set<Object> billTypeSet, Set<String> billStatusSet
            , Set<Object> transacationSet, Set<Object> productSet, Set<Object> configCodeSet, Set<Object> trackNumberCodeSet
            , Set<Object> deptOrgSet, Set<Object> auxUnitSet, Set<Object> bomSet, Set<Object> processRouteSet
            , DynamicObject stock,String billNo) {

        // The fields are checked in a fixed order starting with org, so a bill that differs in
        // several header fields reports only the first of them.
        DynamicObject orgObject = stock.get("org") == null ? null : stock.getDynamicObject("org");
        if(orgObject != null){
            orgSet.add(orgObject.getPkValue());
        }else{
            orgSet.add(0L);
        }
        if(orgSet.size() > 1){
            throw new KDBizException(String.format(ResManager.loadKDString("组件清单合并失败，“生产组织”不一致。",
                    "MergeOrderCheckHelper_34","bd-mpdm-opplugin",new Object[0])));
        }

        DynamicObject billType = stock.get("billtype") == null ? null : stock.getDynamicObject("billtype");
        if(billType != null){
            billTypeSet.add(billType.getPkValue());
        }else{
            billTypeSet.add(0L);
        }
        if(billTypeSet.size() > 1){
            throw new KDBizException(String.format(ResManager.loadKDString("组件清单合并失败，“单据类型”不一致。",
                    "MergeOrderCheckHelper_35","bd-mpdm-opplugin",new Object[0])));
        }

        // billstatus is compared as a string, so a null status and an empty one count as the same.
        String billStatus = stock.get("billstatus") == null ? "" : stock.getString("billstatus");
        billStatusSet.add(billStatus);
        if(billStatusSet.size() > 1){
            throw new KDBizException(String.format(ResManager.loadKDString("组件清单合并失败，“单据状态”不一致。",
                    "MergeOrderCheckHelper_36","bd-mpdm-opplugin",new Object[0])));
        }

        DynamicObject transaction = stock.get("transactiontypeid") == null ? null : stock.getDynamicObject("transactiontypeid");
        if(transaction != null){
            transacationSet.add(transaction.getPkValue());
        }else{
            transacationSet.add(0L);
        }
        if(transacationSet.size() > 1){
            throw new KDBizException(String.format(ResManager.loadKDString("组件清单合并失败，“生产事务类型”不一致。",
                    "MergeOrderCheckHelper_37","bd-mpdm-opplugin",new Object[0])));
        }

        DynamicObject product = stock.get("productid") == null ? null : stock.getDynamicObject("productid");
        if(product != null){
            productSet.add(product.getPkValue());
        }else{
            productSet.add(0L);
        }
        if(productSet.size() > 1){
            throw new KDBizException(String.format(ResManager.loadKDString("组件清单合并失败，“产品编码”不一致。",
                    "MergeOrderCheckHelper_38","bd-mpdm-opplugin",new Object[0])));
        }
        // This compares the header configured code. The row-level configured code is checked
        // separately, per group, in checkEntryFields.
        DynamicObject configCode = stock.get("configuredcode") == null ? null : stock.getDynamicObject("configuredcode");
        if(configCode != null){
            configCodeSet.add(configCode.getPkValue());
        }else{
            configCodeSet.add(0L);
        }
        if(configCodeSet.size() > 1){
            throw new KDBizException(String.format(ResManager.loadKDString("组件清单合并失败，“产品配置号”不一致。",
                    "MergeOrderCheckHelper_39","bd-mpdm-opplugin",new Object[0])));
        }

        DynamicObject tracknumber = stock.get("tracknumber") == null ? null : stock.getDynamicObject("tracknumber");
        if(tracknumber != null){
            trackNumberCodeSet.add(tracknumber.getPkValue());
        }else{
            trackNumberCodeSet.add(0L);
        }
        if(trackNumberCodeSet.size() > 1){
            throw new KDBizException(String.format(ResManager.loadKDString("组件清单合并失败，“跟踪号”不一致。",
                    "MergeOrderCheckHelper_40","bd-mpdm-opplugin",new Object[0])));
        }
        DynamicObject deptOrg = stock.get("mftdeptorgid") == null ? null : stock.getDynamicObject("mftdeptorgid");
        if(deptOrg != null){
            deptOrgSet.add(deptOrg.getPkValue());
        }else{
            deptOrgSet.add(0L);
        }
        if(deptOrgSet.size() > 1){
            throw new KDBizException(String.format(ResManager.loadKDString("组件清单合并失败，“生产部门”不一致。",
                    "MergeOrderCheckHelper_41","bd-mpdm-opplugin",new Object[0])));
        }

        DynamicObject auxUnit = stock.get("billauxunit") == null ? null : stock.getDynamicObject("billauxunit");
        if(auxUnit != null){
            auxUnitSet.add(auxUnit.getPkValue());
        }else{
            auxUnitSet.add(0L);
        }
        if(auxUnitSet.size() > 1){
            throw new KDBizException(String.format(ResManager.loadKDString("组件清单合并失败，“辅助单位”不一致。",
                    "MergeOrderCheckHelper_42","bd-mpdm-opplugin",new Object[0])));
        }

        DynamicObject bom = stock.get("bomid") == null ? null : stock.getDynamicObject("bomid");
        if(bom != null){
            bomSet.add(bom.getPkValue());
        }else{
            bomSet.add(0L);
        }
        if(bomSet.size() > 1){
            throw new KDBizException(String.format(ResManager.loadKDString("组件清单合并失败，“BOM”不一致。",
                    "MergeOrderCheckHelper_43","bd-mpdm-opplugin",new Object[0])));
        }
        DynamicObject processroute = stock.get("processroute") == null ? null : stock.getDynamicObject("processroute");
        if(processroute != null){
            processRouteSet.add(processroute.getPkValue());
        }else{
            processRouteSet.add(0L);
        }
        if(processRouteSet.size() > 1){
            throw new KDBizException(String.format(ResManager.loadKDString("组件清单合并失败，“工艺路线”不一致。",
                    "MergeOrderCheckHelper_44","bd-mpdm-opplugin",new Object[0])));
        }
    }

    public static void checkManuftech(DynamicObject[] manuftechs,Map<Object,String> idNoMapping){
    }

    private static void checkProcessSeqEntry(Map<String, List<DynamicObject>> proentryMap) {
    }

    private static void checkManutechEntry(Map<String, List<DynamicObject>> entryMap) {
    }

    private static void checkManuftechHead(Set<Object> orgSet, Set<Object> billTypeSet, Set<String> planTypeSet
            , Set<String> billStatusSet, Set<Object> transacationSet, Set<Object> productSet, Set<Object> configCodeSet
            , Set<Object> trackNumberCodeSet, Set<Object> baseUnitSet, Set<Object> bomSet, Set<Object> processRouteSet
            , DynamicObject manuftech,String billNo) {
    }
}
