/*
 * Checks the route validator. A route named in a change bill cannot be deleted. Unaudit is refused
 * while an unaudited change bill names the route, or while a modify lock is held on it, unless the
 * BomUnAuditCheckMutex parameter is true. Submit and submitandnew refuse a second main route with
 * the same material, auxiliary property and WBS, whether the first route is stored or earlier in
 * the same batch. The unaudit test calls executeOperate directly after the runner has loaded its
 * records.
 */
package kd.bd.mpdm.opplugin.routebasedata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.Runner;
import kd.bos.stub.Store;

class ProcessRouteValidatorTest {

    @Test
    void routeNamedByAChangeBillIsNotDeleted() throws Exception {
        String out = Runner.run(Files.readString(Paths.get("examples/routedelete.json")));

        assertTrue(out.contains("bill 10 R1: failed\n    - Error: 工艺路线“R1”已经存在工程变更维护数据，不允许进行删除。\n"));
        // Route 10 survives the refused delete while route 11, in the same run, is removed.
        assertNotNull(Store.load("pdm_route", 10L));
        assertNull(Store.load("pdm_route", 11L));
    }

    @Test
    void unauditIsRefusedByOpenChangeBillsAndLocksUnlessTheParameterSkipsLocks() throws Exception {
        // Route 10 is named by change bill 40 in status A. Route 11 has a modify lock row. Route
        // 12 is named only by bill 41, in status C. Each unaudit therefore meets a different case.
        Runner.run("""
                {"entities": {"pdm_route": {"number": "text", "status": "text"},
                              "pdm_bom_eco": {"billstatus": "text", "pentry": {"pentryroute": "pdm_route"}},
                              "bos_datalock": {"objectid": "text", "entitykey": "text", "opkey": "text"}},
                 "records": {"pdm_route": [{"id": 10, "number": "R1", "status": "C"}, {"id": 11, "number": "R2", "status": "C"},
                                           {"id": 12, "number": "R3", "status": "C"}],
                             "pdm_bom_eco": [{"id": 40, "billstatus": "A", "pentry": [{"pentryroute": 10}]},
                                             {"id": 41, "billstatus": "C", "pentry": [{"pentryroute": 12}]}],
                             "bos_datalock": [{"id": 50, "objectid": "11", "entitykey": "pdm_route", "opkey": "modify"}]},
                 "register": [{"entity": "pdm_route", "operation": "unaudit",
                               "plugins": ["kd.bd.mpdm.opplugin.routebasedata.ProcessRouteOp"]}]}
                """);

        assertEquals("工艺路线“R1”已经存在未审核的工程变更维护数据，不允许进行反审核。", unaudit(10L));
        assertEquals("工艺路线“R2”正在编辑中，已被锁定，无法反审核。", unaudit(11L));
        // An empty message means the unaudit passed: a change bill in status C does not block.
        assertEquals("", unaudit(12L));
        // The parameter is saved between two unaudits of route 11, and the second call passes, so
        // the parameter is looked up on each unaudit.
        DynamicObject param = BusinessDataServiceHelper.newDynamicObject("pdm_paramset");
        param.set("number", "BomUnAuditCheckMutex");
        param.set("value", "true");
        SaveServiceHelper.save(new DynamicObject[]{param});
        assertEquals("", unaudit(11L));
    }

    @Test
    void submitRefusesASecondMainRouteOfStoredOrBatchRoutes() throws Exception {
        String out = submitAgain("submit");

        // The two messages differ: 1004 collides with the route stored by the first run, while
        // 1006 collides with 1005 earlier in the same batch.
        assertTrue(out.contains("bill 1004 R1: failed\n    - Error: 工艺类型“物料”的当前版本已存在相同物料、辅助属性和WBS的主工艺路线。\n"));
        assertTrue(out.contains("bill 1005 R1: passed"));
        assertTrue(out.contains("bill 1006 R1: failed\n    - Error: 工艺类型“物料”的已存在相同物料，且具有相同辅助属性和WBS的主工艺路线。\n"));
    }

    @Test
    void submitAndNewRefusesASecondMainRouteOfStoredOrBatchRoutes() throws Exception {
        String out = submitAgain("submitandnew");

        assertTrue(out.contains("bill 1004 R1: failed\n    - Error: 工艺类型“物料”的当前版本已存在相同物料、辅助属性和WBS的主工艺路线。\n"), out);
        assertTrue(out.contains("bill 1006 R1: failed\n    - Error: 工艺类型“物料”的已存在相同物料，且具有相同辅助属性和WBS的主工艺路线。\n"));
    }

    /** Submits the example's first route, then runs the operation on it and on two of another material. */
    private static String submitAgain(String operation) throws Exception {
        JSONObject file = JSON.parseObject(Files.readString(Paths.get("examples/processroute.json")));
        JSONObject first = file.getJSONArray("runs").getJSONObject(0);
        // Going through JSON text gives a deep copy, so changes to again leave the first run
        // untouched.
        JSONObject again = JSON.parseObject(first.toJSONString());
        again.put("operation", operation);
        JSONArray bills = again.getJSONArray("bills");
        // Bill 1004 is otherwise identical to the submitted first route, so it collides with a
        // stored main route.
        bills.getJSONObject(0).put("id", 1004);
        JSONObject shaft = (JSONObject) bills.getJSONObject(0).clone();
        shaft.put("id", 1005);
        // 1005 and 1006 differ from each other only by id, both using material 31, so the second
        // of them collides within the batch.
        shaft.put("material", 31);
        JSONObject shaftAgain = (JSONObject) shaft.clone();
        shaftAgain.put("id", 1006);
        bills.addAll(List.of(shaft, shaftAgain));
        // Keeping the original first run submits and stores the route that 1004 then collides
        // with.
        file.put("runs", new JSONArray(List.of(first, again)));
        return Runner.run(file.toJSONString());
    }

    private static String unaudit(long id) {
        // The message of the operation result is returned; it is empty when the unaudit succeeds.
        return OperationServiceHelper.executeOperate("unaudit", "pdm_route", new Object[]{id}, OperateOption.create()).getMessage();
    }
}
