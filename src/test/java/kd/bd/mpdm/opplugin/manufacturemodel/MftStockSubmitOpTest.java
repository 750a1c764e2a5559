/*
 * Checks the submit of production stock lists. It runs examples/stocksubmit.json, then changes
 * stored records and submits bill 201 again to check the VMI owner rule, the required auxiliary
 * property and the batch number taken from the lot.
 */
package kd.bd.mpdm.opplugin.manufacturemodel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.Runner;
import kd.bos.stub.Store;

class MftStockSubmitOpTest {

    @Test
    void vmiSupplierPassesAndGetsItsLotWhileANonVmiSupplierIsRefused() throws Exception {
        String out = Runner.run(Files.readString(Paths.get("examples/stocksubmit.json")));

        assertTrue(out.contains("bill 200 MO1-1: passed"));
        DynamicObject stock = Store.load("pom_mftstock", 200L);
        // A passed submit leaves the bill in status B and row 1 with lot 90.
        assertEquals("B", stock.getString("billstatus"));
        assertEquals(90L, stock.getDynamicObjectCollection("stockentry").get(0).getLong("lot"));
        assertTrue(out.contains("bill 201 MO2-1: failed\n    - Error: 第2行分录“货主”不满足供应商的可VMI条件，请开启供应商可VMI。\n"));
    }

    @Test
    void manualRowNeedsItsAuxPropertyAndALotGivesItsNumber() throws Exception {
        Runner.run(Files.readString(Paths.get("examples/stocksubmit.json")));
        // The material, the row 2 supplier and the row 1 lot are changed and saved together before
        // submit, so the check reads the new values.
        DynamicObject material = Store.load("bd_material", 22L);
        material.set("isuseauxpty", true);
        DynamicObject stock = Store.load("pom_mftstock", 201L);
        stock.getDynamicObjectCollection("stockentry").get(1).set("supplierid", 80L);
        stock.getDynamicObjectCollection("stockentry").get(0).set("lot", 90L);
        SaveServiceHelper.save(new DynamicObject[]{material, stock});

        // With supplier 80 the VMI error no longer shows, and row 2 now fails only on the
        // auxiliary property.
        assertEquals("第2行分录物料启用辅助属性,辅助属性必填。", submit());
        material.set("isuseauxpty", false);
        SaveServiceHelper.save(new DynamicObject[]{material});
        // An empty message means the submit succeeded, and lot 90 gives row 1 batch number L001.
        assertEquals("", submit());
        assertEquals("L001", Store.load("pom_mftstock", 201L).getDynamicObjectCollection("stockentry").get(0).getString("batchno"));
    }

    private static String submit() {
        return OperationServiceHelper.executeOperate("submit", "pom_mftstock", new Object[]{201L}, OperateOption.create()).getMessage();
    }
}
