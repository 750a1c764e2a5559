package kd.bd.mpdm.opplugin.manufacturemodel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.Runner;
import kd.bos.stub.Store;

class OrderSubmitAfterExeOpTest {

    @Test
    void submittedOrderGetsItsComponentListAndAnOrderWithoutRowsIsRefused() throws Exception {
        String out = Runner.run(Files.readString(Paths.get("examples/ordersubmit.json")));

        assertTrue(out.contains("bill 1 MO1: passed"));
        // A passed submit leaves the order in status B.
        assertEquals("B", Store.load("pom_mftorder", 1L).getString("billstatus"));
        DynamicObject[] stocks = OrderSaveAfterExeOpTest.stocksOf(1L);
        assertEquals(1, stocks.length);
        // For the example data the first list row's standard quantity is 6; raising baseqty to 8
        // later makes it 12.
        assertEquals(new BigDecimal("6"), stocks[0].getDynamicObjectCollection("stockentry").get(0).getBigDecimal("standqty"));
        assertTrue(out.contains("bill 2 MO2: failed\n    - Error: 分录不能为空。\n"));
    }

    @Test
    void resubmitRebuildsOrDropsTheListAndChecksTheExpansionTime() throws Exception {
        Runner.run(Files.readString(Paths.get("examples/ordersubmit.json")));
        // The list id is kept so the test can prove that a resubmit updates the same list instead
        // of creating a new one.
        Object stockId = OrderSaveAfterExeOpTest.stocksOf(1L)[0].getPkValue();

        // An empty message means the submit raised no error.
        assertEquals("", submitWith("baseqty", 8));
        DynamicObject[] stocks = OrderSaveAfterExeOpTest.stocksOf(1L);
        assertEquals(stockId, stocks[0].getPkValue());
        assertEquals(new BigDecimal("12"), stocks[0].getDynamicObjectCollection("stockentry").get(0).getBigDecimal("standqty"));
        // With noextendbom set on the line, the resubmit removes the list, so no list is found
        // afterwards.
        assertEquals("", submitWith("noextendbom", true));
        assertEquals(0, OrderSaveAfterExeOpTest.stocksOf(1L).length);
        // An expansion time outside the BOM's validity period is reported against row 1.
        assertEquals("第1行分录的展BOM时间不在有效期内。", submitWith("expendbomtime", "2019-06-01"));
    }

    @Test
    void aRowWhoseMaterialHasNoLoadableMasterIsReported() throws Exception {
        // Each replace depends on an exact substring of the example file; if the file's formatting
        // changes, replace silently does nothing. The edits turn isprocedure on, add material 32
        // without a masterid and material 33 with masterid 29, and add two tree rows that use
        // them.
        String out = Runner.run(Files.readString(Paths.get("examples/ordersubmit.json"))
                .replace("\"isprocedure\": false", "\"isprocedure\": true")
                .replace("{\"id\": 31, \"masterid\": 21,", "{\"id\": 32, \"enable\": \"1\", \"status\": \"C\"},"
                        + " {\"id\": 33, \"masterid\": 29, \"enable\": \"1\", \"status\": \"C\"}, {\"id\": 31, \"masterid\": 21,")
                .replace("\"treeentryentity\": []", "\"treeentryentity\": [{\"id\": 21, \"seq\": 1, \"producttype\": \"C\","
                        + " \"material\": 32}, {\"id\": 22, \"seq\": 2, \"producttype\": \"C\", \"material\": 33}]"));

        assertTrue(out.contains("bill 1 MO1: passed"));
        // Both rows get the fill-in-material error, yet bill 1 still reports as passed.
        assertTrue(out.contains("    - Error: 请填写第1行分录“物料”。\n    - Error: 请填写第2行分录“物料”。\n"));
    }

    /**
     * Sets one field on the first tree row of order 1, saves the order, runs submit and returns
     * its message. The change stays in Store for later calls.
     */
    private static String submitWith(String field, Object value) {
        DynamicObject order = Store.load("pom_mftorder", 1L);
        order.getDynamicObjectCollection("treeentryentity").get(0).set(field, value);
        SaveServiceHelper.save(new DynamicObject[]{order});
        return OperationServiceHelper.executeOperate("submit", "pom_mftorder", new Object[]{1L}, OperateOption.create()).getMessage();
    }
}
