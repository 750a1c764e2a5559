/*
 * Checks what happens after an order is saved: a component stock list is built from the BOM, rows
 * are auto-filled, transaction types are checked, list building is handed to an event, and no list
 * is built for orders whose source has a merge order. Every test starts from
 * examples/ordersave.json, and some change it as JSON before running. stocksOf finds the lists
 * built for an order by its id.
 */
package kd.bd.mpdm.opplugin.manufacturemodel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.stub.Runner;
import kd.bos.stub.Store;

class OrderSaveAfterExeOpTest {

    static DynamicObject[] stocksOf(long orderId) {
        // The order id is compared as a string.
        return BusinessDataServiceHelper.load("pom_mftstock", "id", new QFilter("orderid", "=", String.valueOf(orderId)).toArray());
    }

    @Test
    void savedOrderGetsItsComponentListAndAMainRowUnderAParentIsRefused() throws Exception {
        String out = Runner.run(Files.readString(Paths.get("examples/ordersave.json")));

        assertTrue(out.contains("bill 1 MO1: passed"));
        DynamicObject[] stocks = stocksOf(1L);
        // MO1 has exactly one stock list, linked to its single order line.
        assertEquals(1, stocks.length);
        DynamicObject entry = Store.load("pom_mftorder", 1L).getDynamicObjectCollection("treeentryentity").get(0);
        assertEquals("MO1-1", stocks[0].getString("billno"));
        assertEquals(entry.getPkValue(), stocks[0].getDynamicObject("orderentryid").getPkValue());
        DynamicObjectCollection rows = stocks[0].getDynamicObjectCollection("stockentry");
        // the third BOM row is valid only from 2030
        assertEquals(2, rows.size());
        // variable: 2 / 1 x 10 with 10% scrap; fixed: 4 / 1 plus a fixed scrap of 1
        assertEquals(new BigDecimal("22"), rows.get(0).getBigDecimal("demandqty"));
        assertEquals(new BigDecimal("5"), rows.get(1).getBigDecimal("demandqty"));
        // MO2 is refused because a row under a parent is a main product.
        assertTrue(out.contains("bill 2 MO2: failed\n    - Error: 第1行分录“产品类型”不允许为主产品。\n"));
    }

    @Test
    void autoFillTakesVersionRouteBomAndDepartmentFromTheStoreFillsEveryRowsStatusAndNeedsATransactionType() throws Exception {
        String out = Runner.run(Files.readString(Paths.get("examples/ordersave.json")));

        assertTrue(out.contains("treeentryentity[1].manuversion=70, treeentryentity[1].processroute=80, treeentryentity[1].bomid=50"));
        assertTrue(out.contains("treeentryentity[1].producedept=110"));
        assertTrue(out.contains("treeentryentity[2].planstatus=A, treeentryentity[2].taskstatus=A, "
                + "treeentryentity[2].bizstatus=A, treeentryentity[2].pickstatus=A"));
        // MO4 has no production transaction type, so the call fails.
        assertTrue(out.contains("call failed: MO4对应的生产事务类型为空。"));
    }

    @Test
    void autoFillDecidesVersionSettingPerBillInOneCall() throws Exception {
        String out = Runner.run(Files.readString(Paths.get("examples/ordersave.json")));
        // Only run 5's output is searched, so that bills 6 and 7 are compared within one call.
        String run = out.substring(out.indexOf("run 5:"));

        assertTrue(run.contains("bill 6 MO6: {"));
        String versionRequired = run.substring(run.indexOf("bill 6 MO6"), run.indexOf("bill 7 MO7"));
        String versionFree = run.substring(run.indexOf("bill 7 MO7"));
        assertTrue(versionRequired.contains("treeentryentity[1].manuversion=70, treeentryentity[1].processroute=80"));
        assertTrue(versionFree.contains("treeentryentity[1].bomid=50"));
        // MO7 gets a BOM but no manufacturing version, because each bill decides on its own
        // whether a version is needed.
        assertTrue(!versionFree.contains("manuversion="));
    }

    @Test
    void eventPathBuildsNoListInTheOperationAndABomOfAnotherTypeIsRefused() throws Exception {
        JSONObject file = JSON.parseObject(Files.readString(Paths.get("examples/ordersave.json")));
        // isgenstockbyevent moves list building out of the save operation and into the genstock
        // event.
        file.getJSONObject("records").put("pdm_paramset", JSON.parseArray("[{\"number\": \"isgenstockbyevent\", \"value\": \"true\"}]"));
        file.getJSONObject("records").getJSONArray("mpdm_bomtype").add(JSON.parseObject("{\"id\": 11}"));
        file.getJSONObject("records").getJSONArray("mpdm_transactproduct").add(JSON.parseObject(
                "{\"id\": 61, \"stockmaterials\": \"A\", \"bomtypes\": [{\"fbasedataid\": 11}]}"));
        // The JSON round-trip makes a deep copy, so changing bill id 5 and transaction type 61
        // leaves run 0 as it was.
        JSONObject other = JSON.parseObject(file.getJSONArray("runs").getJSONObject(0).toJSONString());
        other.getJSONArray("bills").getJSONObject(0).fluentPut("id", 5).put("transactiontype", 61);
        file.put("runs", List.of(file.getJSONArray("runs").get(0), other));
        String out = Runner.run(file.toJSONString());

        assertTrue(out.contains("bill 1 MO1: passed"));
        assertTrue(out.contains("  > event pom_mftorder.genstock [\"MO1\"]\n"));
        assertEquals(0, stocksOf(1L).length);
        // Transaction type 61 allows only BOM type 11, so bill 5's BOM does not match.
        assertTrue(out.contains("bill 5 MO1: failed\n    - Error: 第[1]行分录的BOM类型与生产事务类型的BOM类型不一致。\n"));
    }

    @Test
    void orderFromASourceThatHasAMergeOrderIsSavedWithoutList() throws Exception {
        JSONObject file = JSON.parseObject(Files.readString(Paths.get("examples/ordersave.json")));
        // A merge order whose row names PO1 as the source bill matches the sourcebillnumber set on
        // MO1's first line.
        file.getJSONObject("records").put("pom_ordermerge", JSON.parseArray("[{\"entryentity\": [{\"srcbillno\": \"PO1\"}]}]"));
        JSONObject run = file.getJSONArray("runs").getJSONObject(0);
        run.getJSONArray("bills").getJSONObject(0).getJSONArray("treeentryentity").getJSONObject(0).put("sourcebillnumber", "PO1");
        file.put("runs", List.of(run));

        assertTrue(Runner.run(file.toJSONString()).contains("bill 1 MO1: passed"));
        // The save passes, but no stock list is built.
        assertEquals(0, stocksOf(1L).length);
    }
}
