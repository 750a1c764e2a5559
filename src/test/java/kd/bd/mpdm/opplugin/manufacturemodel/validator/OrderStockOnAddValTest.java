/*
 * Tests that audit on pom_mftorder refuses an order whose component list or operation plan is
 * locked, with examples/orderlock.json. A bos_datalock record added afterwards locks plan 401.
 */
package kd.bd.mpdm.opplugin.manufacturemodel.validator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.Runner;

class OrderStockOnAddValTest {

    @Test
    void lockedComponentListOrOperationPlanBlocksTheOrder() throws Exception {
        String out = Runner.run(Files.readString(Paths.get("examples/orderlock.json")));

        assertTrue(out.contains("bill 1 MO1: passed"));
        assertTrue(out.contains("bill 2 MO2: failed\n    - Error: 第1行分录的组件清单正在被编辑或操作。\n"));
        // The lock names object "401" (as text) in entity sfc_manftech.
        DynamicObject lock = BusinessDataServiceHelper.newDynamicObject("bos_datalock");
        lock.set("objectid", "401");
        lock.set("entitykey", "sfc_manftech");
        SaveServiceHelper.save(new DynamicObject[]{lock});
        // Order 1 passed earlier; now the plan lock blocks its audit.
        assertEquals("第1行分录的工序计划正在被编辑或操作。",
                OperationServiceHelper.executeOperate("audit", "pom_mftorder", new Object[]{1L}, OperateOption.create()).getMessage());
    }
}
