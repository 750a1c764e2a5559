/*
 * Rewrites the entry rows of each bill produced by a business-object conversion. A row that
 * already has a quality status is kept as it is. A row with a blank status is replaced by one row
 * per quality category that has a positive source quantity: A for qualified, B for bad or rework,
 * and D for scrap. Source quantities come from the loaded summary entry of a production report,
 * or, when that load finds nothing, from a query on a process report subentry or a transfer-bill
 * out-entry, depending on the row's srcbillentity. Conversion variables may override those
 * quantities. Each new row is a clone of the original row, with base quantities rounded to the
 * base unit's precision and the main and secondary quantities converted from base.
 */
package kd.bd.mpdm.opplugin.botp;

import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bd.mpdm.common.mftorder.enums.PrecisionAccountEnum;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.UnitConvertHelper;

/**
 * Runs as a conversion plug-in, so afterConvert is called once per conversion, after the target
 * bills have been built.
 */
public class OrderRepToInWareConvertPlugin extends AbstractConvertPlugIn {

    @Override
    public void afterConvert(AfterConvertEventArgs e) {
        super.afterConvert(e);
        String tgtMainType = getTgtMainType().toString(); // 目标单主实体
        // Only extended entities of the target main entity are processed; their entry collection
        // is rebuilt in place.
        ExtendedDataEntity[] billDataEntitys = e.getTargetExtDataEntitySet().FindByEntityKey(tgtMainType);
        for (ExtendedDataEntity extendedDataEntity : billDataEntitys) {
            DynamicObjectCollection rows = (DynamicObjectCollection)extendedDataEntity
                    .getValue("billentry");
            // Collects the final rows in output order, so the kept and split rows appear in the
            // same sequence as the rows they came from.
            List<DynamicObject> tgtList = new ArrayList<>(rows.getRowCount());
            for (DynamicObject row : rows) {
                String qualitystatus = row.getString("qualitystatus");
                // A blank quality status marks a row that still has to be split. oneToMany may add
                // zero, one or several rows for it, and the original row itself is never added.
                if (StringUtils.isBlank(qualitystatus)) {
                    oneToMany(row, tgtList);
                } else {
                    tgtList.add(row);
                }
            }
            // The collection is rebuilt only if at least one row was collected; if nothing was
            // collected, every original row stays, including the unsplit ones.
            if (tgtList.size() > 0) {
                // Clearing and then re-adding replaces the rows while keeping the same collection
                // object held by the bill.
                rows.clear();
                for (DynamicObject tgt : tgtList) {
                    rows.add(tgt);
                }
            }
        }
    }

    /**
     * 拆分为多行（合格/不合格/废品/返修）
     * 
     * @param inWareRow 行
     * @param tgtList 目标单行
     */
    @SuppressWarnings("unchecked")
    private void oneToMany(DynamicObject inWareRow, List<DynamicObject> tgtList) {
        // The source entry id links this row to a report summary entry, a process report subentry
        // or a transfer out-entry; zero means there is no link.
        Long srcbillentryid = inWareRow.getLong("srcbillentryid");
        String srcBillEntry = inWareRow.getString("srcbillentity");
        DynamicObject material = inWareRow.getDynamicObject("material");// 物料
        if(material == null) {
            return;
        }
        // 物料信息获取
        DynamicObject masterId = material.getDynamicObject("masterid");
        // The unit is always reset to the material's inventory unit, whatever the conversion put
        // there.
        inWareRow.set("unit", material.getDynamicObject("inventoryunit"));
        // The secondary unit is replaced only when the master material defines one; otherwise the
        // converted value stays.
        if (Objects.nonNull(masterId.getDynamicObject("auxptyunit"))) {
            inWareRow.set("unit2nd", masterId.getDynamicObject("auxptyunit"));
        }
        DynamicObject unit = inWareRow.getDynamicObject("unit");// 单位
        DynamicObject baseunit = inWareRow.getDynamicObject("baseunit");// 基本单位
        DynamicObject unit2nd = inWareRow.getDynamicObject("unit2nd");// 辅计量单位
        // The master material's base unit is used only when the row has none. Later rounding reads
        // precision from this unit, so it must not be null.
        if (Objects.isNull(baseunit)) {
            baseunit = masterId.getDynamicObject("baseunit");
            inWareRow.set("baseunit", baseunit);
        }
        // The unit fields are already set at this point, but with no source entry id no split rows
        // are added, so the row drops out of the rebuilt collection.
        if (0L == srcbillentryid) {
            return;
        }
        // 生产订单汇报单
        QFilter qFilter = new QFilter("sumentry.id", "=", srcbillentryid);
        String querySrcEntity = "pom_mftorderreport";
        if ("prop_mftorderreport".equals(srcBillEntry)) {
            querySrcEntity = srcBillEntry;
        }
        // Loads only the summary-entry quantity fields. The result is null when no report of that
        // entity has the entry, which routes control to the process-report and transfer branches
        // below.
        DynamicObject srcbillentry = BusinessDataServiceHelper.loadSingle(querySrcEntity,
                "sumentry,sumentry.id,sumentry.qualifybsqty,sumentry.concesionbsqty,sumentry.qualifywareqty,sumentry.scrappedbsqty,sumentry.scrappedwareqty,sumentry.reworkbsqty,sumentry.repairbsqty,sumentry.unqualifywareqty",
                new QFilter[] {qFilter});
        // 获取废品、不合格品库存状态
        String invstatusEntityName = "bd_invstatus";
        // Inventory statuses loaded from cache by fixed ids. The first is set on every D row; the
        // second is set only on B rows built from a production report.
        long scrappedInvstatusId = 691928796160567296L;
        DynamicObject scrappedInvstatus = BusinessDataServiceHelper.loadSingleFromCache(scrappedInvstatusId, invstatusEntityName);
        DynamicObject unqualifiedInvstatus = BusinessDataServiceHelper.loadSingleFromCache(Long.parseLong("1536101894978546688"), invstatusEntityName);
        // 定制化：单据转换过程中通过 Variables 传入需替换的字段值
        Map<String, String> customs = this.getOption().getVariables();
        boolean isNeedReplace = customs != null && !customs.isEmpty();
        // The process-report branch applies only when the production-report load found nothing and
        // the source is one of the two process report entities.
        if (srcbillentry == null && ("sfc_processreportbill".equals(srcBillEntry) || "prop_processreportbill".equals(srcBillEntry))) {
            Map<String, Map<String, Object>> map = this.getBySfcReportMainBillEntryIds(srcBillEntry, Sets.newHashSet(new Long[]{srcbillentryid}));
            // The query result is keyed by the subentry id as a string, so the Long id is
            // converted before the lookup.
            Map<String, Object> objectMap = map.get(srcbillentryid.toString());
            // Overrides in this branch are keyed by the target row's manuentryid, not by the
            // source entry id used in the production-report branch.
            String manuEntryId = inWareRow.getString("manuentryid");
            if (isNeedReplace && customs.get(manuEntryId) != null) { // 定制化
                String value = customs.get(manuEntryId);
                // The deserialized map replaces the reported quantities before any split row is
                // built.
                Map<String, BigDecimal> fieldAndValue = (Map<String, BigDecimal>)SerializationUtils.deSerializeFromBase64(value);
                this.replaceProcessFieldAndValue(fieldAndValue, objectMap);
            }
            BigDecimal qualifyqty3 = (BigDecimal)objectMap.get("qualifyqty3");
            BigDecimal badqualifyqty3 = (BigDecimal)objectMap.get("badqualifyqty3");
            BigDecimal scrapqty3 = (BigDecimal)objectMap.get("scrapqty3");
            BigDecimal qualifiedinqty3 = (BigDecimal)objectMap.get("qualifiedinqty3");
            BigDecimal badqualifiedinqty3 = (BigDecimal)objectMap.get("badqualifiedinqty3");
            BigDecimal scrapinqty3 = (BigDecimal)objectMap.get("scrapinqty3");
            DynamicObject tempRow;
            // A row is added for each category whose reported quantity is positive. For example,
            // qualified 10 and scrap 2 with bad 0 yield an A row and a D row only.
            if (qualifyqty3.compareTo(BigDecimal.ZERO) > 0) {
                tempRow = this.setTempRow(inWareRow, qualifyqty3, qualifiedinqty3, baseunit, masterId, unit, unit2nd, "A");
                tgtList.add(tempRow);
            }
            if (badqualifyqty3.compareTo(BigDecimal.ZERO) > 0) {
                // B rows in this branch keep whatever inventory status was cloned from the
                // original row; only D rows get the scrapped status.
                tempRow = this.setTempRow(inWareRow, badqualifyqty3, badqualifiedinqty3, baseunit, masterId, unit, unit2nd, "B");
                tgtList.add(tempRow);
            }
            if (scrapqty3.compareTo(BigDecimal.ZERO) > 0) {
                tempRow = this.setTempRow(inWareRow, scrapqty3, scrapinqty3, baseunit, masterId, unit, unit2nd, "D");
                tempRow.set("invstatus", scrappedInvstatus);
                tgtList.add(tempRow);
            }
        } else if (srcbillentry == null && "sfc_protransferbill".equals(srcBillEntry)) {
            Map<String, Map<String, Object>> map = this.getByProtransferMainBillEntryIds(Sets.newHashSet(new Long[]{srcbillentryid}));
            Map<String, Object> objectMap = map.get(srcbillentryid.toString());
            BigDecimal conformitybaseqty = (BigDecimal)objectMap.get("conformitybaseqty");
            BigDecimal badconformitybaseqty = (BigDecimal)objectMap.get("badconformitybaseqty");
            BigDecimal discardbaseqty = (BigDecimal)objectMap.get("discardbaseqty");
            BigDecimal qualifiedinbaseqty = (BigDecimal)objectMap.get("qualifiedinbaseqty");
            BigDecimal badqualifiedinbaseqty = (BigDecimal)objectMap.get("badqualifiedinbaseqty");
            BigDecimal scrapinbaseqty = (BigDecimal)objectMap.get("scrapinbaseqty");
            DynamicObject tempRow;
            if (conformitybaseqty.compareTo(BigDecimal.ZERO) > 0) {
                tempRow = this.setTempRow(inWareRow, conformitybaseqty, qualifiedinbaseqty, baseunit, masterId, unit, unit2nd, "A");
                tgtList.add(tempRow);
            }
            if (badconformitybaseqty.compareTo(BigDecimal.ZERO) > 0) {
                tempRow = this.setTempRow(inWareRow, badconformitybaseqty, badqualifiedinbaseqty, baseunit, masterId, unit, unit2nd, "B");
                tgtList.add(tempRow);
            }
            if (discardbaseqty.compareTo(BigDecimal.ZERO) > 0) {
                tempRow = this.setTempRow(inWareRow, discardbaseqty, scrapinbaseqty, baseunit, masterId, unit, unit2nd, "D");
                tempRow.set("invstatus", scrappedInvstatus);
                tgtList.add(tempRow);
            }
        } else if (srcbillentry != null) {
            // 分录信息
            DynamicObjectCollection reportBillEntrys = srcbillentry.getDynamicObjectCollection("sumentry");
            // The loaded report carries all of its summary entries; only the one whose id equals
            // the source entry id produces rows.
            for (DynamicObject reportEntry : reportBillEntrys) {
                Long sumentryId = reportEntry.getLong("id");
                if (0L == sumentryId || !srcbillentryid.equals(sumentryId)) {
                    continue;
                }
                // Here the override is keyed by the summary entry id. It changes the loaded entry
                // in memory only, and nothing here saves it.
                if (isNeedReplace && customs.get(sumentryId.toString()) != null) { // 定制化
                    String value = customs.get(sumentryId.toString());
                    Map<String, BigDecimal> fieldAndValue = (Map<String, BigDecimal>)SerializationUtils.deSerializeFromBase64(value);
                    replaceFieldAndValue(fieldAndValue, reportEntry);
                }
                BigDecimal qualifybsqty = reportEntry.getBigDecimal("qualifybsqty"); // 合格基本数量
                BigDecimal concesionbsqty = reportEntry.getBigDecimal("concesionbsqty"); // 让步基本数量
                BigDecimal qualifywareqty = reportEntry.getBigDecimal("qualifywareqty"); // 合格入库基本数量
                // Concession quantity counts as qualified. Open quantity = qualified + concession
                // − already warehoused, e.g. 10 + 2 − 5 = 7. It is not clamped at zero here,
                // unlike in setTempRow.
                if (qualifybsqty.compareTo(BigDecimal.ZERO) > 0 || concesionbsqty.compareTo(BigDecimal.ZERO) > 0) { // 生产汇报合格基本数量+生产汇报让步基本数量
                    DynamicObject tempRow = (DynamicObject)OrmUtils.clone(inWareRow, false, true);
                    BigDecimal bsqty = qualifybsqty.add(concesionbsqty).subtract(qualifywareqty);
                    tempRow.set("receivalqty", this.processPrecision(bsqty, baseunit)); // 应收数量
                    tempRow.set("baseqty", this.processPrecision(bsqty, baseunit)); // 实发数量
                    BigDecimal receivedqty = reportEntry.getBigDecimal("qualifywareqty");
                    // The received quantity is the already-warehoused amount, kept apart from the
                    // open quantity written to baseqty and receivalqty.
                    tempRow.set("receivedqty", this.processPrecision(receivedqty, baseunit)); // 实收数量
                    // The main and secondary quantities are converted from the open base quantity;
                    // a missing secondary unit gives zero.
                    tempRow.set("qty", this.getQtyByUnit(masterId, baseunit, unit, bsqty)); // 主数量
                    tempRow.set("qtyunit2nd", this.getQtyByUnit(masterId, baseunit, unit2nd, bsqty)); // 辅数量
                    tempRow.set("qualitystatus", "A");
                    tgtList.add(tempRow);
                }
                BigDecimal scrappedbsqty = reportEntry.getBigDecimal("scrappedbsqty"); // 生产报废基本数量
                BigDecimal scrappedwareqty = reportEntry.getBigDecimal("scrappedwareqty"); // 报废入库基本数量
                if (scrappedbsqty.compareTo(BigDecimal.ZERO) > 0) { // 报废
                    DynamicObject tempRow = (DynamicObject)OrmUtils.clone(inWareRow, false, true);
                    // The scrap row's open quantity is scrapped minus scrapped-warehoused, e.g. 4
                    // − 1 = 3, and the row gets status D with the scrapped inventory status.
                    BigDecimal bsqty = scrappedbsqty.subtract(scrappedwareqty);
                    tempRow.set("receivalqty", this.processPrecision(bsqty, baseunit)); // 应收数量
                    tempRow.set("baseqty", this.processPrecision(bsqty, baseunit)); // 实发数量
                    BigDecimal receivedqty = reportEntry.getBigDecimal("scrappedwareqty");
                    tempRow.set("receivedqty", this.processPrecision(receivedqty, baseunit)); // 实收数量
                    tempRow.set("qty", this.getQtyByUnit(masterId, baseunit, unit, bsqty)); // 主数量
                    tempRow.set("qtyunit2nd", this.getQtyByUnit(masterId, baseunit, unit2nd, bsqty)); // 辅数量
                    tempRow.set("qualitystatus", "D");
                    tempRow.set("invstatus", scrappedInvstatus);
                    tgtList.add(tempRow);
                }
                // Rework quantity is read through the property check because the loaded entry may
                // lack that field; a missing field counts as zero, so no B row is built.
                BigDecimal reworkbsqty = this.getPropBigDecimalValue(reportEntry, "reworkbsqty"); // 生产返修基本数量
                BigDecimal unqualifywareqty = reportEntry.getBigDecimal("unqualifywareqty"); // 不良入库基本数量
                if (reworkbsqty.compareTo(BigDecimal.ZERO) > 0) { // 返修
                    DynamicObject tempRow = (DynamicObject)OrmUtils.clone(inWareRow, false, true);
                    // The rework row's open quantity subtracts the bad-warehoused amount and is
                    // tagged B with the unqualified inventory status.
                    BigDecimal bsqty = reworkbsqty.subtract(unqualifywareqty);
                    tempRow.set("receivalqty", this.processPrecision(bsqty, baseunit)); // 应收数量
                    tempRow.set("baseqty", this.processPrecision(bsqty, baseunit)); // 实发数量
                    BigDecimal receivedqty = reportEntry.getBigDecimal("unqualifywareqty");
                    tempRow.set("receivedqty", this.processPrecision(receivedqty, baseunit)); // 实收数量
                    tempRow.set("qty", this.getQtyByUnit(masterId, baseunit, unit, bsqty)); // 主数量
                    tempRow.set("qtyunit2nd", this.getQtyByUnit(masterId, baseunit, unit2nd, bsqty)); // 辅数量
                    tempRow.set("qualitystatus", "B");
                    tempRow.set("invstatus", unqualifiedInvstatus);
                    tgtList.add(tempRow);
                }
            }
        }

    }

    /**
     * 使用传入的值替换工序汇报数据的原值进行计算
     *
     * @param fieldAndValue 字段和值的map
     * @param objectMap 工序汇报单的值
     */
    private void replaceProcessFieldAndValue(Map<String, BigDecimal> fieldAndValue, Map<String, Object> objectMap) {
        // Zeroing the three reported quantities first means any category missing from the override
        // map produces no row. Warehoused quantities keep their queried values unless the override
        // names them.
        objectMap.put("qualifyqty3", BigDecimal.ZERO);
        objectMap.put("badqualifyqty3", BigDecimal.ZERO);
        objectMap.put("scrapqty3", BigDecimal.ZERO);
        for (Map.Entry<String, BigDecimal> entry : fieldAndValue.entrySet()) {
            String field = entry.getKey();
            BigDecimal value = entry.getValue();
            // Only keys the query already returned are written, so unknown field names in the
            // override are ignored.
            if (objectMap.containsKey(field)) {
                objectMap.put(field, value);
            }
        }
    }

    /**
     * 使用传入的值替换生产汇报分录的原值进行计算
     *
     * @param fieldAndValue 字段和值的map
     * @param reportEntry 生产汇报分录
     */
    private void replaceFieldAndValue(Map<String, BigDecimal> fieldAndValue, DynamicObject reportEntry) {
        // The four reported quantities are reset so that only categories named in the override can
        // produce rows. Warehoused quantities are left unchanged unless named.
        reportEntry.set("qualifybsqty", BigDecimal.ZERO);
        reportEntry.set("concesionbsqty", BigDecimal.ZERO);
        reportEntry.set("scrappedbsqty", BigDecimal.ZERO);
        reportEntry.set("reworkbsqty", BigDecimal.ZERO);
        for (Map.Entry<String, BigDecimal> entry : fieldAndValue.entrySet()) {
            // Fields not defined on the entry are skipped, so the override cannot add new
            // properties.
            if (reportEntry.containsProperty(entry.getKey())) {
                reportEntry.set(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * Builds one split row for the process-report and transfer branches from a reported base
     * quantity and the amount already warehoused.
     */
    private DynamicObject setTempRow(DynamicObject inWareRow, BigDecimal baseqty, BigDecimal baseInqty, DynamicObject baseunit,
            DynamicObject masterId, DynamicObject unit, DynamicObject unit2nd, String qualitystatus) {
        DynamicObject tempRow = (DynamicObject)OrmUtils.clone(inWareRow, false, true);
        BigDecimal openQty = baseqty.subtract(baseInqty);
        // A negative open quantity is clamped to zero: reported 8 with 10 warehoused gives baseqty
        // 0 and receivedqty 10.
        openQty = openQty.compareTo(BigDecimal.ZERO) > 0 ? openQty : BigDecimal.ZERO;
        tempRow.set("baseqty", this.processPrecision(openQty, baseunit));
        tempRow.set("receivalqty", this.processPrecision(openQty, baseunit));
        tempRow.set("receivedqty", this.processPrecision(baseInqty, baseunit));
        tempRow.set("qty", this.getQtyByUnit(masterId, baseunit, unit, openQty)); // 主数量转换
        tempRow.set("qtyunit2nd", this.getQtyByUnit(masterId, baseunit, unit2nd, openQty)); // 辅数量
        tempRow.set("qualitystatus", qualitystatus);
        return tempRow;
    }

    /**
     * 单位转换
     * 
     * @param masterid 物料id
     * @param baseunit 基本单位
     * @param unit 单位
     * @param baseqty 基本数量
     * @return BigDecimal
     */
    private BigDecimal getQtyByUnit(DynamicObject masterid, DynamicObject baseunit, DynamicObject unit, BigDecimal baseqty) {
        // A missing unit, base unit or material yields zero instead of a conversion, which is how
        // rows without a secondary unit get a secondary quantity of 0.
        if (unit == null || baseunit == null || masterid == null) {
            return BigDecimal.ZERO;
        }
        // The quantity is converted from the base unit to the target unit for the given material;
        // the StringBuilder is passed in and then discarded, so its content is not used here.
        return UnitConvertHelper.calculateNewQty(baseqty, (Long)unit.getPkValue(), (Long)baseunit.getPkValue(),
                (Long)masterid.getPkValue(), new StringBuilder());
    }

    /**
     * 精度转换
     * 
     * @param qty 数量
     * @param unit 单位
     * @return BigDecimal
     */
    private BigDecimal processPrecision(BigDecimal qty, DynamicObject unit) {
        // Scale comes from the unit's precision and the rounding mode from its precisionaccount
        // value, which must parse as an integer the enum recognises. With precision 2, 3.456
        // becomes a two-decimal value under that mode.
        int precision = unit.getInt("precision");
        String precisionAccount = unit.getString("precisionaccount");
        return qty.setScale(precision, PrecisionAccountEnum.getEnumByVal(Integer.parseInt(precisionAccount)));
    }

    /**
     * 工序汇报单取值
     */
    private Map<String, Map<String, Object>> getBySfcReportMainBillEntryIds(String srcBillEntry, Set<Long> mainBillEntryId) {
        String algoKey = "querySfcReport";
        String selectFields = "id,billno,billstatus,sumentry.id,sumentry.subentryentity1.id,sumentry.subentryentity1.qualifiedinqty3,sumentry.subentryentity1.badqualifiedinqty3,sumentry.subentryentity1.scrapinqty3,sumentry.subentryentity1.qualifyqty3,sumentry.subentryentity1.badqualifyqty3,sumentry.subentryentity1.scrapqty3";
        // The filter matches subentry ids. With a set of one id, the returned map has at most one
        // key.
        QFilter filter = new QFilter("sumentry.subentryentity1.id", "in", mainBillEntryId);
        // Keys are subentry ids as strings; a repeated id overwrites the earlier row's values.
        Map<String, Map<String, Object>> map = new HashMap(256);

        // Try-with-resources closes the DataSet once the rows have been copied into plain maps.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(algoKey, srcBillEntry, selectFields, new QFilter[] {filter}, "")) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                Map<String, Object> entryValues = new HashMap(32);
                // The header id, number and status are stored alongside the quantities; oneToMany
                // reads only the quantities.
                entryValues.put("id", row.getString("id"));
                entryValues.put("billno", row.getString("billno"));
                entryValues.put("billstatus", row.getString("billstatus"));
                entryValues.put("qualifiedinqty3", row.getBigDecimal("sumentry.subentryentity1.qualifiedinqty3"));
                entryValues.put("badqualifiedinqty3", row.getBigDecimal("sumentry.subentryentity1.badqualifiedinqty3"));
                entryValues.put("scrapinqty3", row.getBigDecimal("sumentry.subentryentity1.scrapinqty3"));
                entryValues.put("qualifyqty3", row.getBigDecimal("sumentry.subentryentity1.qualifyqty3"));
                entryValues.put("badqualifyqty3", row.getBigDecimal("sumentry.subentryentity1.badqualifyqty3"));
                entryValues.put("scrapqty3", row.getBigDecimal("sumentry.subentryentity1.scrapqty3"));
                map.put(row.getString("sumentry.subentryentity1.id"), entryValues);
            }

            return map;
        }
    }

    /**
     * 工序转移单取值
     */
    private Map<String, Map<String, Object>> getByProtransferMainBillEntryIds(Set<Long> mainBillEntryId) {
        String algoKey = "getByProtransfer";
        String selectFields = "id,billno,billstatus,outentryentity.id,outentryentity.qualifiedinbaseqty,outentryentity.badqualifiedinbaseqty,outentryentity.scrapinbaseqty,outentryentity.conformitybaseqty,outentryentity.badconformitybaseqty,outentryentity.discardbaseqty";
        // The same pattern as the process-report query, but always on the transfer bill entity and
        // keyed by out-entry id.
        QFilter filter = new QFilter("outentryentity.id", "in", mainBillEntryId);
        Map<String, Map<String, Object>> map = new HashMap(256);

        try (DataSet dataSet = QueryServiceHelper.queryDataSet(algoKey, "sfc_protransferbill", selectFields, new QFilter[] {filter}, "")) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                Map<String, Object> entryValues = new HashMap(32);
                entryValues.put("id", row.getString("id"));
                entryValues.put("billno", row.getString("billno"));
                entryValues.put("billstatus", row.getString("billstatus"));
                entryValues.put("qualifiedinbaseqty", row.getBigDecimal("outentryentity.qualifiedinbaseqty"));
                entryValues.put("badqualifiedinbaseqty", row.getBigDecimal("outentryentity.badqualifiedinbaseqty"));
                entryValues.put("scrapinbaseqty", row.getBigDecimal("outentryentity.scrapinbaseqty"));
                entryValues.put("conformitybaseqty", row.getBigDecimal("outentryentity.conformitybaseqty"));
                entryValues.put("badconformitybaseqty", row.getBigDecimal("outentryentity.badconformitybaseqty"));
                entryValues.put("discardbaseqty", row.getBigDecimal("outentryentity.discardbaseqty"));
                // Each out-entry row becomes one map keyed by its id string, which oneToMany looks
                // up with the source entry id.
                map.put(row.getString("outentryentity.id"), entryValues);
            }

            return map;
        }
    }

    /**
     * Returns zero instead of reading a property the entry type does not define.
     */
    private BigDecimal getPropBigDecimalValue(DynamicObject reportEntry, String propKey) {
        return reportEntry.containsProperty(propKey) ? reportEntry.getBigDecimal(propKey) : BigDecimal.ZERO;
    }
}
