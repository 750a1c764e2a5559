/*
 * Tests updateqty on component list 200, which recalculates the issued, pushed, sendable, used and
 * in-process quantities of its first row from examples/stockupdateqty.json. The second test marks
 * the row as allowed to go negative and runs the operation again.
 */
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

class StockUpdateQtyOpTest {

    /**
     * Reloads from Store on every call, so each read sees what the latest operation saved.
     */
    private static DynamicObject row() {
        return Store.load("pom_mftstock", 200L).getDynamicObjectCollection("stockentry").get(0);
    }

    @Test
    void auditedIssueBillsGiveTheIssuedQuantityAndAllGiveThePushedOne() throws Exception {
        String out = Runner.run(Files.readString(Paths.get("examples/stockupdateqty.json")));

        assertTrue(out.contains("bill 200 MO1-1: passed"));
        DynamicObject row = row();
        assertEquals(new BigDecimal("10"), row.getBigDecimal("actissueqty"));
        assertEquals(new BigDecimal("13"), row.getBigDecimal("outqty"));
        // Demand 22 less the 10 issued leaves 12 sendable and 12 unissued.
        assertEquals(new BigDecimal("12"), row.getBigDecimal("cansendqty"));
        assertEquals(new BigDecimal("12"), row.getBigDecimal("unissueqty"));
        // 4 of 10 came in: 22 x 4 / 10 used, the rest of the 10 issued is in process
        assertEquals(new BigDecimal("8.8"), row.getBigDecimal("useqty"));
        // In process is 10 issued minus 8.8 used, which is 1.2.
        assertEquals(new BigDecimal("1.2"), row.getBigDecimal("wipqty"));
    }

    @Test
    void rowThatMayGoNegativeCountsItsDemandAsIssued() throws Exception {
        Runner.run(Files.readString(Paths.get("examples/stockupdateqty.json")));
        DynamicObject stock = Store.load("pom_mftstock", 200L);
        // With iscannegative on, the whole demand counts as issued.
        stock.getDynamicObjectCollection("stockentry").get(0).set("iscannegative", true);
        SaveServiceHelper.save(new DynamicObject[]{stock});

        OperationServiceHelper.executeOperate("updateqty", "pom_mftstock", new Object[]{200L}, OperateOption.create());
        // The issued quantity equals the demand of 22, so 22 − 22 leaves 0 sendable.
        assertEquals(new BigDecimal("22"), row().getBigDecimal("actissueqty"));
        assertEquals(BigDecimal.ZERO, row().getBigDecimal("cansendqty"));
    }
}
