/*
 * Checks stock-change bills on save, at bill level and entry-row level, before the framework
 * accepts them. validate first scans every bill for lead entry rows, looks up the referenced
 * component lists in one batch, and passes each lead row with its component list to
 * StockChangeImportUtils.changeManuBillAfterSubmit. Each bill is then checked by validateImp,
 * which collects 1-based row numbers per error kind in a map of lists that errAdd turns into one
 * message. Only bills that pass that step go on to valdateImportOther, which compares lead rows
 * against the component list they reference and stops at the first mismatch.
 */
package kd.bd.mpdm.opplugin.stockchange.validator;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bd.mpdm.common.query.helper.TransactionTypeQueryHelper;
import kd.bd.mpdm.common.stockchange.utils.StockChangeImportUtils;
import kd.bd.mpdm.common.stockchange.utils.StockChangeUtils;
import kd.bd.mpdm.common.utils.CommonUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

public class StockChangeSaveImpValidator extends AbstractValidator {

    /**
     * Keys of the per-bill map built by getIndexList; each key names one error kind and maps to
     * the 1-based row numbers that broke that rule.
     */
    private static final String EQUALSMAINLIST = "equalsmainlist";
    private static final String ISBACKFLUSHLIST = "isbackflushlist";
    private static final String WAREHOUSELIST = "warehouselist";
    private static final String BACKFLUSHTIMELIST = "backflushtimelist";
    private static final String OVERISSUECONTRLLIST = "overissuecontrllist";
    private static final String LOCATIONLIST = "locationlist";
    private static final String OUTORGUNIT = "outorgunit";
    private static final String WASTAGERATELIST = "wastageratelist";
    private static final String SUPPLIERLIST = "supplierlist";
    private static final String SUPPLYORGLIST = "supplyorglist";
    private static final String ISSUEMODELIST = "issuemodelist";
    private static final String ISCANNEGATIVELIST = "iscannegativelist";
    private static final String ISBULKMATERIALLIST = "isbulkmateriallist";
    private static final String ISSINHIGHLIMITLIST = "issinhighlimitlist";

    /**
     * Entry fields compared as referenced objects when a row modifies a component-list row; every
     * name here must also be a key of FIELD_NAME_MAP, or the error message shows null for the
     * field.
     */
    private static final String[] ENTRY_FIELD_DYNAMICOBJECT_STR = {"materialid", "bomreversion", "entryconfiguredcode",
            "materialunitid", "workprocedureid"};
    /**
     * Entry fields compared as strings, and, on the next line, as booleans, under the same
     * modify-row rule.
     */
    private static final String[] ENTRY_FIELD_STRING_STR = {"batchno", "qtytype"};
    private static final String[] ENTRY_FIELD_BOOLEAN_STR = {"iscannegative"};

    /**
     * Maps each compared entry field key to its localized label for the mismatch messages; it is
     * filled once by the static block when the class loads.
     */
    private static Map<String, String> FIELD_NAME_MAP = new HashMap<>(16);

    static {
        FIELD_NAME_MAP.put("materialid", ResManager.loadKDString("组件编码", "StockChangeSaveImpValidator_01", "mmc-pom-opplugin", new Object[0]));
        FIELD_NAME_MAP.put("bomreversion", ResManager.loadKDString("BOM版本", "StockChangeSaveImpValidator_02", "mmc-pom-opplugin", new Object[0]));
        FIELD_NAME_MAP.put("entryconfiguredcode", ResManager.loadKDString("组件配置号", "StockChangeSaveImpValidator_03", "mmc-pom-opplugin", new Object[0]));
        FIELD_NAME_MAP.put("materialunitid", ResManager.loadKDString("基本单位", "StockChangeSaveImpValidator_04", "mmc-pom-opplugin", new Object[0]));
        FIELD_NAME_MAP.put("workprocedureid", ResManager.loadKDString("工序编码", "StockChangeSaveImpValidator_05", "mmc-pom-opplugin", new Object[0]));
        FIELD_NAME_MAP.put("batchno", ResManager.loadKDString("批号", "StockChangeSaveImpValidator_06", "mmc-pom-opplugin", new Object[0]));
        FIELD_NAME_MAP.put("qtytype", ResManager.loadKDString("用量类型", "StockChangeSaveImpValidator_07", "mmc-pom-opplugin", new Object[0]));
        FIELD_NAME_MAP.put("iscannegative", ResManager.loadKDString("退料", "StockChangeSaveImpValidator_08", "mmc-pom-opplugin", new Object[0]));
    }

    @Override
    public void validate() {
        // The whole check runs when the "aduittosave" option variable is absent, or when "mtSave"
        // is "1" (it defaults to "0"); otherwise validate adds no errors at all.
        String mtSave = getOption().getVariableValue("mtSave", "0");
        boolean aduitToSave = getOption().containsVariable("aduittosave");
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        if (!aduitToSave || "1".equals(mtSave)) {
            DynamicObject[] stockChangeBills = new DynamicObject[dataEntities.length];
            // Set when any entry row of any bill is a lead row, so the batch lookup of component
            // lists is skipped when nothing will read it.
            boolean needQuery = false; //是否需要查询关联单据

            //1.批量取单据，批量提交判断
            for (int i = 0; i < stockChangeBills.length; i++) {
                // Also fills stockChangeBills so the lookup and the per-row pass below work on the
                // same array of bills.
                stockChangeBills[i] = dataEntities[i].getDataEntity();
                DynamicObject stockChangeBill = stockChangeBills[i];

                DynamicObjectCollection entryCol = stockChangeBill.getDynamicObjectCollection("stockentry");
                for (int j = 0; j < entryCol.size(); j++) {
                    DynamicObject stockChangeEntry = entryCol.get(j);
                    if (stockChangeEntry.getBoolean("islead")) {
                        needQuery = true;
                    }
                }
            }

            Map<String, DynamicObject> stockNoDymMap = new HashMap<>(16);
            if (needQuery) {
                // needQuery can only be true if some bill has a lead row, so stockChangeBills[0]
                // exists here; the first bill's entity type name is used for the whole batch.
                // Without a lookup the map stays empty, and every stock number then resolves to
                // null.
                stockNoDymMap = StockChangeUtils.getStockNoDymMap(stockChangeBills, stockChangeBills[0].getDataEntityType().getName());
            }

            //2.自动提交主单关联单据
            for (int i = 0; i < stockChangeBills.length; i++) {
                DynamicObject stockChangeBill = stockChangeBills[i];

                DynamicObjectCollection entryCol = stockChangeBill.getDynamicObjectCollection("stockentry");
                for (int j = 0; j < entryCol.size(); j++) {
                    DynamicObject stockChangeEntry = entryCol.get(j);
                    if (stockChangeEntry.getBoolean("islead")) {
                        // Component lists are keyed by stock number, so lead rows that share a
                        // stock number get the same component-list object.
                        DynamicObject stockDy = stockNoDymMap.get(stockChangeEntry.getString("stockno"));
                        StockChangeImportUtils.changeManuBillAfterSubmit(stockChangeEntry, stockChangeBill, stockDy);
                    }
                }
            }

            //3.校验
            for (ExtendedDataEntity rowDataEntity : dataEntities) {
                //3.1其他校验在单据级校验
                boolean isValide = this.validateImp(rowDataEntity);
                // Row-level comparison against the component list is skipped for a bill that
                // already has errors from validateImp, so each bill gets the required-field
                // message or comparison messages, not both.
                if (isValide) {
                    //3.2其他校验在分录行校验
                    this.valdateImportOther(rowDataEntity, stockNoDymMap);
                }
            }
        }
    }

    /**
     * 逐单校验分录必填项，存在错误时添加错误信息
     *
     * @param rowDataEntity 单据
     * @return 校验是否通过
     */
    private boolean validateImp(ExtendedDataEntity rowDataEntity) {
        // A fresh map per bill, with every error-kind key already holding an empty list, so errAdd
        // can read each key without null checks.
        Map<String, List<Integer>> indexList = this.getIndexList();
        DynamicObject stock = rowDataEntity.getDataEntity();
        String stockName = stock.getDataEntityType().getName();

        // The transaction type decides whether added rows may use the product itself as component.
        // For a "mpdm_transactout" type, feedtype "E" turns the check off and any other value
        // turns it on; for "mpdm_transactproduct", stockmaterials "B" turns it off. Any other
        // entity type or a missing type leaves it off, and a rework type always turns it off.
        DynamicObject transactionType = stock.getDynamicObject("transactiontypeid");
        String bizBomType = "";
        boolean checkMain = false;
        if (transactionType != null) {
            if ("mpdm_transactout".equals(transactionType.getDataEntityType().getName())) {
                bizBomType = transactionType.getString("feedtype");
                checkMain = !"E".equals(bizBomType);
            } else if ("mpdm_transactproduct".equals(transactionType.getDataEntityType().getName())) {
                bizBomType = transactionType.getString("stockmaterials");
                checkMain = !"B".equals(bizBomType);
            }
            if (TransactionTypeQueryHelper.isReworkTransType(transactionType)) {
                checkMain = false;
            }
        }
        if (checkMain) {
            // Replaces the empty list put there by getIndexList with the rows whose component
            // equals their product.
            indexList.put("equalsmainlist", this.getEqualsMainList(stockName, stock));
        }
        DynamicObjectCollection listdym = stock.getDynamicObjectCollection("stockentry");
        int rowcount = listdym.size();

        for (int index = 0; index < rowcount; ++index) {
            DynamicObject stockdym = listdym.get(index);

            // Only lead rows are checked; other rows add no row numbers to any list.
            Boolean isLead = stockdym.getBoolean("islead");
            if (isLead) {//主要物料
                // The loss formula is required only when the transaction type asks for loss
                // confirmation; a row whose wastagerateformula is anything but "A" or "B", null
                // included, is recorded.
                boolean considerLoss = transactionType != null && transactionType.getBoolean("isconsiderloss");
                if (considerLoss) {//领料明细-是否损耗确认	=是
                    String wastagerate = (String) stockdym.get("wastagerateformula");
                    if (!"A".equals(wastagerate) && !"B".equals(wastagerate)) {//损耗计算公式
                        this.mapListAdd("wastageratelist", indexList, index);
                    }
                }
                // All three row checks add to the same map, so one row can appear under several
                // error kinds.
                this.validateBackflush(stockdym, indexList, index);
                this.validateSupply(stockdym, indexList, index, stockName);
                this.validateIssueRules(stockdym, indexList, index);

            }

        }

        StringBuilder err = new StringBuilder();
        // errAdd appends one sentence per non-empty list; an empty builder therefore means no rule
        // failed for this bill.
        this.errAdd(indexList, err);

        if (!"".equals(err.toString())) {
            // All row errors of the bill go out as one message on the bill, and false tells
            // validate to skip the row comparison.
            this.addErrorMessage(rowDataEntity, err.toString());
            return false;
        }
        return true;
    }

    private void valdateImportOther(ExtendedDataEntity rowDataEntity, Map<String, DynamicObject> stockNoDymMap) {
        DynamicObject xstock = rowDataEntity.getDataEntity();

        DynamicObjectCollection listdym = xstock.getDynamicObjectCollection("stockentry");
        int rowcount = listdym.size();
        // The comparison covers lead rows only. Every failure adds one message and returns, so at
        // most one message per bill comes from here and later rows are not checked.
        for (int index = 0; index < rowcount; ++index) {
            DynamicObject xstockdym = listdym.get(index);

            if (xstockdym.getBoolean("islead")) {//主要物料
                //校验"组件清单单据编号"对应的单据存在
                String stockNo = xstockdym.getString("stockno");
                // A null result covers both a stock number with no component list and the case
                // where the batch lookup was skipped.
                DynamicObject stock = getStock(stockNoDymMap, stockNo);
                if (stock == null) {
                    this.addErrorMessage(rowDataEntity, String.format(ResManager.loadKDString("组件清单（%1$s）在系统中不存在，请检查数据。",
                            "StockChangeSaveImpValidator_09", "bd-mpdm-opplugin", new Object[0]), stockNo));
                    return;
                }

                //事务类型一致
                if (!stock.getDynamicObject("transactiontypeid").getPkValue().equals(xstock.getDynamicObject("transactiontypeid").getPkValue())) {
                    this.addErrorMessage(rowDataEntity, String.format(ResManager.loadKDString("第%1$s行分录数据：变更单的事务类型必须与组件清单的事务类型一致。",
                            "StockChangeSaveImpValidator_11", "bd-mpdm-opplugin", new Object[0]), index + 1));
                    return;
                }

                // Only rows with entry change type "B" must point at an existing component-list
                // row, found by matching stockentryseq against that row's seq.
                if ("B".equals(xstockdym.getString("entrychangetype"))) {
                    //【变更单】-【分录】行为“修改”分录行必须存在”分录行序号“：存在于组件清单
                    String stockSeq = xstockdym.getString("stockentryseq");
                    DynamicObject entry = getStockEntry(stock, stockSeq);
                    if (entry == null) {
                        this.addErrorMessage(rowDataEntity, String.format(ResManager.loadKDString("组件清单（%1$s）中不存在分录序号为“%2$s”的数据。",
                                "StockChangeSaveImpValidator_10", "bd-mpdm-opplugin", new Object[0]), stockNo, stockSeq));
                        return;
                    }

                    //当分录行为“修改”时，以下字段与组件清单相应字段一致：组件编码、BOM版本、组件配置号、基本单位、工序编码、批号、用量类型、退料
                    for (String entryField : ENTRY_FIELD_DYNAMICOBJECT_STR) {
                        DynamicObject stockValue = entry.getDynamicObject(entryField);
                        DynamicObject changeValue = xstockdym.getDynamicObject(entryField);
                        if (!CommonUtils.isEqualsDynamicObject(stockValue, changeValue)) {
                            String fildName = FIELD_NAME_MAP.get(entryField);
                            // The same label fills both placeholders, because the field has the
                            // same name on the change bill and on the component list.
                            this.addErrorMessage(rowDataEntity, String.format(ResManager.loadKDString("第%1$s行分录数据：当变更方式为修改时，变更单的“%2$s”必须与组件清单的“%3$s”一致。",
                                    "StockChangeSaveImpValidator_12", "bd-mpdm-opplugin", new Object[0]), index + 1, fildName, fildName));
                            return;
                        }

                    }

                    for (String entryField : ENTRY_FIELD_STRING_STR) {
                        String stockValue = entry.getString(entryField);
                        String changeValue = xstockdym.getString(entryField);
                        if (!CommonUtils.isEqualsString(stockValue, changeValue)) {
                            String fildName = FIELD_NAME_MAP.get(entryField);
                            this.addErrorMessage(rowDataEntity, String.format(ResManager.loadKDString("第%1$s行分录数据：当变更方式为修改时，变更单的“%2$s”必须与组件清单的“%3$s”一致。",
                                    "StockChangeSaveImpValidator_12", "bd-mpdm-opplugin", new Object[0]), index + 1, fildName, fildName));
                            return;
                        }

                    }

                    for (String entryField : ENTRY_FIELD_BOOLEAN_STR) {
                        boolean stockValue = entry.getBoolean(entryField);
                        boolean changeValue = xstockdym.getBoolean(entryField);
                        if (!CommonUtils.isEqualsBoolean(stockValue, changeValue)) {
                            String fildName = FIELD_NAME_MAP.get(entryField);
                            this.addErrorMessage(rowDataEntity, String.format(ResManager.loadKDString("第%1$s行分录数据：当变更方式为修改时，变更单的“%2$s”必须与组件清单的“%3$s”一致。",
                                    "StockChangeSaveImpValidator_12", "bd-mpdm-opplugin", new Object[0]), index + 1, fildName, fildName));
                            return;
                        }

                    }
                }
            }
        }
    }

    /**
     * Plain map lookup by stock number; it returns null when the number is absent.
     */
    private DynamicObject getStock(Map<String, DynamicObject> stockMap, String stockNo) {
        return stockMap.get(stockNo);
    }

    /**
     * Finds a component-list row by its seq, compared as strings; the first match wins, and it
     * returns null when nothing matches or the collection is null.
     */
    private DynamicObject getStockEntry(DynamicObject stock, String seq) {
        DynamicObjectCollection entryCol = stock.getDynamicObjectCollection("stockentry");
        if (entryCol == null) {
            return null;
        }
        for (DynamicObject stockBillEntry : entryCol) {
            if (StringUtils.equals(stockBillEntry.getString("seq"), seq)) {
                return stockBillEntry;
            }
        }

        return null;
    }

    /**
     * Checks how the issue settings combine; here, unlike validateSupply and validateBackflush, a
     * missing value only counts when a rule needs it.
     */
    private void validateIssueRules(DynamicObject stockdym, Map<String, List<Integer>> indexList, int index) {
//        领送料方式
        String issuemode = (String) stockdym.get("issuemode");
//        是否倒冲
        String isbackflush = stockdym.getString("isbackflush");
        String overissuecontrl = stockdym.getString("overissuecontrl");
        Boolean iscannegative = stockdym.getBoolean("iscannegative");
        Boolean isbulkmaterial = stockdym.getBoolean("isbulkmaterial");
        // The return-material flag requires all three of issuemode "C", isbackflush "A" and
        // overissuecontrl "A". For example, "C", "A", "B" records the row because the overissue
        // control is not "A".
        if (iscannegative && (!"C".equals(issuemode) || !"A".equals(isbackflush) || !"A".equals(overissuecontrl))) {
            this.mapListAdd("iscannegativelist", indexList, index);
        }

        // A bulk material must use issue mode "C"; otherwise the row is recorded.
        if (isbulkmaterial && !"C".equals(issuemode)) {
            this.mapListAdd("isbulkmateriallist", indexList, index);
        }

        BigDecimal high = stockdym.getBigDecimal("issinhighlimit");
        BigDecimal low = stockdym.getBigDecimal("issinlowlimit");
        // When overissue control is "A", both tolerance limits must be zero. compareTo ignores
        // scale, so 0.00 counts as zero, where BigDecimal.equals would treat it as different.
        if ("A".equals(overissuecontrl) && (BigDecimal.ZERO.compareTo(high) != 0 || BigDecimal.ZERO.compareTo(low) != 0)) {
            this.mapListAdd("issinhighlimitlist", indexList, index);
        }
    }

    /**
     * Checks the supply-side fields of one lead row; name is the bill's entity type name.
     */
    private void validateSupply(DynamicObject stockdym, Map<String, List<Integer>> indexList, int index, String name) {
//                是否备料调拨
        Boolean isstockallot = (Boolean) stockdym.get("isstockallot");
        // The outgoing org is required only on "om_mftstock" bills and only when the stock-allot
        // flag is set.
        if (isstockallot && StringUtils.equals("om_mftstock", name)) {
//                    调出组织
            Object outorg = stockdym.get("outorgunitid");
            if (outorg == null) {
                this.mapListAdd("outorgunit", indexList, index);
            }
        }

        String supplyfield = (String) stockdym.get("supplymode");
        DynamicObject supply = (DynamicObject) stockdym.get("supplierid");
        // A supplier is needed only when the supply mode is "bos_org". The supply org, checked
        // next, is required on every lead row.
        if (supply == null && "bos_org".equals(supplyfield)) {
            this.mapListAdd("supplierlist", indexList, index);
        }
        DynamicObject supplyorg = (DynamicObject) stockdym.get("supplyorgid");
        if (supplyorg == null) {
            this.mapListAdd("supplyorglist", indexList, index);
        }
//                领送料方式
        String issuemode = (String) stockdym.get("issuemode");
        // Issue mode must be one of "A", "B" or "C"; null or any other code is recorded.
        if (!"A".equals(issuemode) && !"B".equals(issuemode) && !"C".equals(issuemode)) {
            this.mapListAdd("issuemodelist", indexList, index);
        }
    }

    /**
     * Validates the backflush settings of one lead row; backflush code "B" adds the warehouse,
     * timing and location rules below.
     */
    private void validateBackflush(DynamicObject stockdym, Map<String, List<Integer>> indexList, int index) {
//        是否倒冲
        String isbackflush = stockdym.getString("isbackflush");
        // isbackflush must be "A", "B" or "C"; a null or unknown code is recorded here and then
        // skips the "B"-only rules.
        if (!"A".equals(isbackflush) && !"B".equals(isbackflush) && !"C".equals(isbackflush)) {
            this.mapListAdd("isbackflushlist", indexList, index);
        }

        DynamicObject warehouse = stockdym.getDynamicObject("warehouseid");
        // A warehouse is required only for backflush "B"; with other codes a missing warehouse
        // adds nothing.
        if (warehouse == null && "B".equals(isbackflush)) {
            this.mapListAdd("warehouselist", indexList, index);
        }

//        倒冲时机
        if ("B".equals(isbackflush)) {
            // With backflush "B", the timing must be "A" or "B".
            String backflushtime = stockdym.getString("backflushtime");
            if (!"A".equals(backflushtime) && !"B".equals(backflushtime)) {
                this.mapListAdd("backflushtimelist", indexList, index);
            }
        }

//        超发控制
        String overissuecontrl = stockdym.getString("overissuecontrl");
        // Overissue control must be "A" or "B" on every lead row, whatever the backflush setting.
        if (!"A".equals(overissuecontrl) && !"B".equals(overissuecontrl)) {
            this.mapListAdd("overissuecontrllist", indexList, index);
        }
        // The location rule needs a warehouse that has location management on. So with backflush
        // "B" and no warehouse, the row goes to the warehouse list only, not also to the location
        // list.
        if (warehouse != null) {
            Boolean isopenlocation = warehouse.getBoolean("isopenlocation");
//            供货仓位
            if ("B".equals(isbackflush) && isopenlocation) {
                Object location = stockdym.get("location");
                if (location == null) {
                    this.mapListAdd("locationlist", indexList, index);
                }
            }
        }
    }

    /**
     * Builds the bill's error text by reading every error-kind list in a fixed order and appending
     * one localized sentence for each non-empty list. The row numbers are joined with commas into
     * the %1$s placeholder, so rows 2 and 5 missing a supply org give one sentence carrying "2,5".
     * Every key read here must have been put by getIndexList, or get returns null.
     */
    private void errAdd(Map<String, List<Integer>> indexList, StringBuilder err) {
        if (!indexList.get(EQUALSMAINLIST).isEmpty()) {
            err.append(String.format(ResManager.loadKDString("第%1$s行分录对应的组件编码等于产品编码。",
                    "StockChangeSaveImpValidator_15", "bd-mpdm-opplugin", new Object[0]),
                    indexList.get(EQUALSMAINLIST).stream().map(String::valueOf).collect(Collectors.joining(","))));
        }

        if (!indexList.get(WAREHOUSELIST).isEmpty()) {
            err.append(String.format(ResManager.loadKDString("第%1$s行分录“倒冲”为“始终倒冲”,“供货仓库”必填。",
                    "StockChangeSaveImpValidator_16", "bd-mpdm-opplugin", new Object[0]),
                    indexList.get(WAREHOUSELIST).stream().map(String::valueOf).collect(Collectors.joining(","))));
        }

        if (!indexList.get(LOCATIONLIST).isEmpty()) {
            err.append(String.format(ResManager.loadKDString("第%1$s行分录“倒冲”为“始终倒冲”且仓库启用仓位管理,“供货仓位”必填。",
                    "StockChangeSaveImpValidator_17", "bd-mpdm-opplugin", new Object[0]),
                    indexList.get(LOCATIONLIST).stream().map(String::valueOf).collect(Collectors.joining(","))));
        }

        if (!indexList.get(BACKFLUSHTIMELIST).isEmpty()) {
            err.append(String.format(ResManager.loadKDString("第%1$s行分录“倒冲”为“始终倒冲”,“倒冲时机”必填。",
                    "StockChangeSaveImpValidator_18", "bd-mpdm-opplugin", new Object[0]),
                    indexList.get(BACKFLUSHTIMELIST).stream().map(String::valueOf).collect(Collectors.joining(","))));
        }

        if (!indexList.get(OVERISSUECONTRLLIST).isEmpty()) {
            err.append(String.format(ResManager.loadKDString("第%1$s行分录“超发控制”必填。",
                    "StockChangeSaveImpValidator_19", "bd-mpdm-opplugin", new Object[0]),
                    indexList.get(OVERISSUECONTRLLIST).stream().map(String::valueOf).collect(Collectors.joining(","))));
        }

        if (!indexList.get(OUTORGUNIT).isEmpty()) {
            err.append(String.format(ResManager.loadKDString("第%1$s行分录物料启用备料调拨,调出组织必填。",
                    "StockChangeSaveImpValidator_20", "bd-mpdm-opplugin", new Object[0]),
                    indexList.get(OUTORGUNIT).stream().map(String::valueOf).collect(Collectors.joining(","))));
        }

        if (!indexList.get(WASTAGERATELIST).isEmpty()) {
            err.append(String.format(ResManager.loadKDString("第%1$s行分录“损耗计算公式”必填。",
                    "StockChangeSaveImpValidator_21", "bd-mpdm-opplugin", new Object[0]),
                    indexList.get(WASTAGERATELIST).stream().map(String::valueOf).collect(Collectors.joining(","))));
        }

        if (!indexList.get(SUPPLIERLIST).isEmpty()) {
            err.append(String.format(ResManager.loadKDString("第%1$s行分录货主类型为业务单元，货主必填。",
                    "StockChangeSaveImpValidator_22", "bd-mpdm-opplugin", new Object[0]),
                    indexList.get(SUPPLIERLIST).stream().map(String::valueOf).collect(Collectors.joining(","))));
        }

        if (!indexList.get(SUPPLYORGLIST).isEmpty()) {
            err.append(String.format(ResManager.loadKDString("第%1$s行分录供货组织必填。",
                    "StockChangeSaveImpValidator_23", "bd-mpdm-opplugin", new Object[0]),
                    indexList.get(SUPPLYORGLIST).stream().map(String::valueOf).collect(Collectors.joining(","))));
        }

        if (!indexList.get(ISBACKFLUSHLIST).isEmpty()) {
            err.append(String.format(ResManager.loadKDString("第%1$s行分录“倒冲”必填。",
                    "StockChangeSaveImpValidator_24", "bd-mpdm-opplugin", new Object[0]),
                    indexList.get(ISBACKFLUSHLIST).stream().map(String::valueOf).collect(Collectors.joining(","))));
        }

        if (!indexList.get(ISSUEMODELIST).isEmpty()) {
            err.append(String.format(ResManager.loadKDString("第%1$s行分录领送料方式必填。",
                    "StockChangeSaveImpValidator_25", "bd-mpdm-opplugin", new Object[0]),
                    indexList.get(ISSUEMODELIST).stream().map(String::valueOf).collect(Collectors.joining(","))));
        }

        if (!indexList.get(ISCANNEGATIVELIST).isEmpty()) {
            err.append(String.format(ResManager.loadKDString("第%1$s行分录“退料”为是，须满足：领料方式为“不领料”，倒冲未“不倒冲”，超发控制为“可超发”。",
                    "StockChangeSaveImpValidator_26", "bd-mpdm-opplugin", new Object[0]),
                    indexList.get(ISCANNEGATIVELIST).stream().map(String::valueOf).collect(Collectors.joining(","))));
        }

        if (!indexList.get(ISBULKMATERIALLIST).isEmpty()) {
            err.append(String.format(ResManager.loadKDString("第%1$s行分录“散装物料”为是，须满足：领料方式为“不领料”。",
                    "StockChangeSaveImpValidator_27", "bd-mpdm-opplugin", new Object[0]),
                    indexList.get(ISBULKMATERIALLIST).stream().map(String::valueOf).collect(Collectors.joining(","))));
        }

        if (!indexList.get(ISSINHIGHLIMITLIST).isEmpty()) {
            err.append(String.format(ResManager.loadKDString("第%1$s行分录“超发控制”为可超发，须满足：领料上限允差为0、领料下限允差为0。",
                    "StockChangeSaveImpValidator_28", "bd-mpdm-opplugin", new Object[0]),
                    indexList.get(ISSINHIGHLIMITLIST).stream().map(String::valueOf).collect(Collectors.joining(","))));
        }

    }

    /**
     * Records a row under one error kind, stored 1-based, so loop index 0 becomes row 1 in the
     * message. listName must be one of the keys set up by getIndexList.
     */
    private void mapListAdd(String listName, Map<String, List<Integer>> indexList, int index) {
        List<Integer> list = indexList.get(listName);
        list.add(index + 1);
        indexList.put(listName, list);
    }

    /**
     * One empty list per error kind; errAdd reads all fourteen keys, so a new error kind needs a
     * key here as well as a branch in errAdd.
     */
    private Map<String, List<Integer>> getIndexList() {
        Map<String, List<Integer>> indexList = new HashMap<>(16);
        indexList.put(WAREHOUSELIST, new ArrayList<>(10));
        indexList.put(LOCATIONLIST, new ArrayList<>(10));
        indexList.put(BACKFLUSHTIMELIST, new ArrayList<>(10));
        indexList.put(OVERISSUECONTRLLIST, new ArrayList<>(10));
        indexList.put(OUTORGUNIT, new ArrayList<>(10));
        indexList.put(WASTAGERATELIST, new ArrayList<>(10));
        indexList.put(SUPPLIERLIST, new ArrayList<>(10));
        indexList.put(SUPPLYORGLIST, new ArrayList<>(10));
        indexList.put(ISBACKFLUSHLIST, new ArrayList<>(10));
        indexList.put(ISSUEMODELIST, new ArrayList<>(10));
        indexList.put(EQUALSMAINLIST, new ArrayList<>(10));
        indexList.put(ISCANNEGATIVELIST, new ArrayList<>(10));
        indexList.put(ISBULKMATERIALLIST, new ArrayList<>(10));
        indexList.put(ISSINHIGHLIMITLIST, new ArrayList<>(10));
        return indexList;
    }

    /**
     * Returns the 1-based numbers of added rows whose component equals their product. For
     * "om_xxcomponentlist" bills it returns an empty list without looking at rows.
     */
    private List<Integer> getEqualsMainList(String entityName, DynamicObject stock) {
        List<Integer> equalsMainList = new ArrayList<>();
        DynamicObjectCollection entryEntity = stock.getDynamicObjectCollection("stockentry");
        if (!entityName.equals("om_xxcomponentlist")) {
            for (int i = 0; i < entryEntity.size(); i++) {
                DynamicObject entry = entryEntity.get(i);
                //操作类型为”增加“的明细
                String changeType = entry.getString("entrychangetype"); //明细操作类型
                // Only rows with change type "A" are compared; rows of other change types are
                // never recorded.
                if ("A".equals(changeType)) {
                    // Product and component are compared by their primary key values as strings; a
                    // missing reference gives an empty string.
                    String productId = "";
                    DynamicObject productDym = entry.getDynamicObject("productno"); //产品编码
                    if (productDym != null) {
                        productId = productDym.getPkValue().toString();
                    }
                    DynamicObject material = entry.getDynamicObject("materialid"); //组件编码
                    String materialId = "";
                    if (material != null) {
                        materialId = material.getPkValue().toString();
                    }
                    //组件编码等于产品编码时记录行号
                    if (productId.equals(materialId)) {
                        // Stored as i + 1 to match the 1-based numbering used by mapListAdd.
                        equalsMainList.add(i + 1);
                    }
                }
            }
        }
        return equalsMainList;
    }
}
