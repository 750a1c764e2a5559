package kd.bos.stub.im;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Runner;
import kd.bos.stub.Store;

/**
 * Stand-in for the inventory application's backflush of production reports. batchAutoBackFlush
 * issues, for each report entry of the parameters, the backflushed rows (isbackflush "B") of the
 * audited component list (stockname) of its order entry (orderentryid): one audited issue bill
 * (targetname, "im_mdc_mftproorder") booked on the report date (bookdate) with a row per
 * component: material, qty = qtynumerator / qtydenominator x the reported base qty, the source
 * report (srcbillentity, srcbillid, srcbillentryid), the order line (manuentryid) and the component
 * row (stockentryid); the qty is added to the component row's actissueqty. An order entry without
 * an audited component list fails the entry. It gives each report id its failures as "[...]", or
 * "". batchBackFlushClose sets the actissueqty of the backflushed rows of the order entries'
 * component lists again from the issue bills left.
 */
public class MdcCheckMftorderService {

    public Map<Long, String> batchAutoBackFlush(List<Map<String, Object>> params, boolean transa) {
        Map<Long, List<String>> failures = new LinkedHashMap<>();
        for (Map<String, Object> param : params) {
            Long billId = Store.toLong(param.get("id"));
            List<String> billFailures = failures.computeIfAbsent(billId, k -> new ArrayList<>());
            for (Object value : ((Map<?, ?>) param.get("billentry")).values()) {
                Map<?, ?> entry = (Map<?, ?>) value;
                List<DynamicObject> stocks = Store.load((String) param.get("stockname"), new QFilter[]{
                        new QFilter("orderentryid", "=", entry.get("orderentryid")), new QFilter("billstatus", "=", "C")});
                if (stocks.isEmpty()) {
                    billFailures.add(param.get("billno") + "第" + entry.get("seq") + "行分录倒冲失败：生产订单分录没有已审核的组件清单。");
                    continue;
                }
                issue(param, entry, stocks.get(0));
            }
        }
        Map<Long, String> result = new LinkedHashMap<>();
        failures.forEach((id, list) -> result.put(id, list.isEmpty() ? "" : list.toString()));
        return result;
    }

    private void issue(Map<String, Object> param, Map<?, ?> entry, DynamicObject stock) {
        JSONArray rows = new JSONArray();
        for (DynamicObject row : stock.getDynamicObjectCollection("stockentry")) {
            if (!"B".equals(row.getString("isbackflush"))) {
                continue;
            }
            BigDecimal qty = row.getBigDecimal("qtynumerator").multiply((BigDecimal) entry.get("baseqty"))
                    .divide(row.getBigDecimal("qtydenominator"), 10, RoundingMode.HALF_UP).stripTrailingZeros();
            row.set("actissueqty", row.getBigDecimal("actissueqty").add(qty));
            JSONObject issueRow = new JSONObject(true);
            issueRow.put("material", row.getDynamicObject("materialid"));
            issueRow.put("qty", qty);
            issueRow.put("srcbillentity", param.get("billentity"));
            issueRow.put("srcbillid", Store.toLong(param.get("id")));
            issueRow.put("srcbillentryid", Store.toLong(entry.get("entryid")));
            issueRow.put("manuentryid", Store.toLong(entry.get("orderentryid")));
            issueRow.put("stockentryid", Store.toLong(row.getPkValue()));
            rows.add(issueRow);
        }
        if (rows.isEmpty()) {
            return;
        }
        JSONObject bill = new JSONObject(true);
        bill.put("billno", param.get("billno") + "-" + entry.get("seq"));
        bill.put("billstatus", "C");
        bill.put("bookdate", param.get("biztime"));
        bill.put("ischargeoffed", false);
        bill.put("billentry", rows);
        String target = (String) param.get("targetname");
        Store.save(Runner.toObject(EntityMetadataCache.getDataEntityType(target), bill));
        Store.save(stock);
    }

    public void batchBackFlushClose(Map<Object, Object> reportEntryToOrderEntry, String sourceBillEntry, String stockEntity) {
        for (Object orderEntryId : reportEntryToOrderEntry.values()) {
            for (DynamicObject stock : Store.load(stockEntity, new QFilter[]{new QFilter("orderentryid", "=", orderEntryId)})) {
                for (DynamicObject row : stock.getDynamicObjectCollection("stockentry")) {
                    if ("B".equals(row.getString("isbackflush"))) {
                        BigDecimal issued = BigDecimal.ZERO;
                        for (DynamicObject issue : Store.load("im_mdc_mftproorder", new QFilter[]{
                                new QFilter("billentry.stockentryid", "=", row.getPkValue())})) {
                            for (DynamicObject issueRow : issue.getDynamicObjectCollection("billentry")) {
                                if (issueRow.getLong("stockentryid") == Store.toLong(row.getPkValue())) {
                                    issued = issued.add(issueRow.getBigDecimal("qty"));
                                }
                            }
                        }
                        row.set("actissueqty", issued);
                    }
                }
                Store.save(stock);
            }
        }
    }
}
