package kd.bd.mpdm.opplugin.manufacturemodel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.stub.Runner;
import kd.bos.stub.Store;

class OrderSaveAfterExeOpTest {

    static DynamicObject[] stocksOf(long orderId) {
        return BusinessDataServiceHelper.load("pom_mftstock", "id", new QFilter("orderid", "=", String.valueOf(orderId)).toArray());
    }

    @Test
    void savedOrderGetsItsComponentListAndAMainRowUnderAParentIsRefused() throws Exception {
        String out = Runner.run(Files.readString(Paths.get("examples/j23-ordersave.json")));

        assertTrue(out.contains("bill 1 MO1: passed"));
        DynamicObject[] stocks = stocksOf(1L);
        assertEquals(1, stocks.length);
        DynamicObject entry = Store.load("pom_mftorder", 1L).getDynamicObjectCollection("treeentryentity").get(0);
        assertEquals("MO1-1", stocks[0].getString("billno"));
        assertEquals(entry.getPkValue(), stocks[0].getDynamicObject("orderentryid").getPkValue());
        DynamicObjectCollection rows = stocks[0].getDynamicObjectCollection("stockentry");
        // variable: 2 / 1 x 10 with 10% scrap; fixed: 4 / 1 plus a fixed scrap of 1
        assertEquals(new BigDecimal("22"), rows.get(0).getBigDecimal("demandqty"));
        assertEquals(new BigDecimal("5"), rows.get(1).getBigDecimal("demandqty"));
        assertTrue(out.contains("bill 2 MO2: failed\n    - Error: 第1行分录“产品类型”不允许为主产品。\n"));
        assertTrue(out.contains("treeentryentity[1].manuversion=70, treeentryentity[1].processroute=80, treeentryentity[1].bomid=50"));
        assertTrue(out.contains("treeentryentity[1].producedept=110"));
        assertTrue(out.contains("call failed: MO4对应的生产事务类型为空。"));
    }
}
