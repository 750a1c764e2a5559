/*
 * Tests TechnicsTplOp on sfc_manftech operation plans with examples/manftechaudit.json. example()
 * parses the file into a JSONObject so that a test can edit entities, records and runs and pass
 * the result back to Runner as text. The first test checks the unchanged run. The second keeps
 * only runs 0 and 3 and alters their data so that save and audit fail. The third replaces the
 * records and runs with one delete of a parent plan and its child.
 */
package kd.bd.mpdm.opplugin.manufacturemodel;

import static org.junit.jupiter.api.Assertions.assertEquals;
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
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.stub.Runner;
import kd.bos.stub.Store;

class TechnicsTplOpTest {

    /**
     * Parses the file again on each call, so one test's edits never reach another.
     */
    private static JSONObject example() throws Exception {
        return JSON.parseObject(Files.readString(Paths.get("examples/manftechaudit.json")));
    }

    @Test
    void aPlanIsSavedSubmittedAndAuditedAndAZeroHeadQuantityIsRefused() throws Exception {
        String out = Runner.run(example().toJSONString());

        assertTrue(out.contains("bill 1500000000000000502 MO1-2: failed\n    - Error: “表头数量”不能为0（工序序列：1；工序号：10）。\n"));
        DynamicObject plan = Store.load("sfc_manftech", 1500000000000000501L);
        DynamicObject opr = plan.getDynamicObjectCollection("oprentryentity").get(0);
        // The audited plan is in status C, and its first operation has number 10 and a total input
        // quantity of 10.
        assertEquals(List.of("C", "10", "10"), List.of(plan.getString("billstatus"), opr.getString("oprnonum"), opr.getString("oprtotalinqty")));
        DynamicObject stockRow = Store.load("pom_mftstock", 301L).getDynamicObjectCollection("stockentry").get(0);
        // Audit writes the work center and the operation description onto the first row of
        // component list 301.
        assertEquals(List.of("20", "Turn"), List.of(stockRow.getString("oprworkcenter"), stockRow.getString("operationdesc")));
    }

    @Test
    void saveNeedsAFreeOrderLineAndAHeadUnitConvertibleToTheBaseUnitAndAuditAnAuditedOrder() throws Exception {
        JSONObject file = example();
        JSONArray runs = file.getJSONArray("runs");
        // The first bill of run 3 is plan MO1-2.
        JSONObject second = runs.getJSONObject(3).getJSONArray("bills").getJSONObject(0);
        second.fluentPut("mftentryseq", 101).put("baseunit", 6);
        // A head quantity of 1 keeps the zero-quantity error out of this test.
        second.getJSONArray("oprentryentity").getJSONObject(0).put("headqty", 1);
        // Unit 6 exists but has no conversion with the routing's head unit, which produces the
        // second error.
        file.getJSONObject("records").getJSONArray("bd_measureunits").add(JSON.parseObject("{\"id\": 6, \"name\": \"Box\"}"));
        // Order 1 in status B makes auditing the plan fail because the upstream order is not
        // audited.
        file.getJSONObject("records").getJSONArray("pom_mftorder").getJSONObject(0).put("billstatus", "B");
        file.put("runs", List.of(runs.get(0), runs.get(3)));
        String out = Runner.run(file.toJSONString());

        assertTrue(out.contains("bill 1500000000000000502 MO1-2: failed\n    - Error: 生产工单行号已存在工序计划。\n"
                + "    - Error: 工艺路线的表头单位（Piece）和物料的基本单位（Box）不存在单位换算关系，保存失败。\n"));
        // Audits plan 501 directly, outside the runs.
        assertEquals("上游生产工单未审核。", OperationServiceHelper.executeOperate("audit", "sfc_manftech",
                new Object[]{1500000000000000501L}, OperateOption.create()).getMessage());
    }

    @Test
    void aPlanWithADownstreamPlanIsNotDeletedButTheDownstreamPlanIs() throws Exception {
        JSONObject file = example();
        // Declares parentplanid as a long field on the entity so that the child record can carry
        // it.
        file.getJSONObject("entities").getJSONObject("sfc_manftech").put("parentplanid", "long");
        file.getJSONObject("records").put("sfc_manftech", JSON.parseArray("[{\"id\": 1500000000000000501, \"billno\": \"MO1-1\"}, "
                + "{\"id\": 1500000000000000503, \"billno\": \"MO1-1-1\", \"parentplanid\": 1500000000000000501}]"));
        // A single delete run holds both the parent and the child.
        file.put("runs", JSON.parseArray("[{\"entity\": \"sfc_manftech\", \"operation\": \"delete\", "
                + "\"ids\": [1500000000000000501, 1500000000000000503], \"plugins\": [\"kd.bd.mpdm.opplugin.manufacturemodel.TechnicsTplOp\"]}]"));
        String out = Runner.run(file.toJSONString());

        // The parent is refused because plan 503 refers to it, even though 503 is in the same
        // request.
        assertTrue(out.contains("bill 1500000000000000501 MO1-1: failed\n    - Error: 存在下游工序计划,不允许删除。\n"));
        assertTrue(out.contains("bill 1500000000000000503 MO1-1-1: passed\n"));
    }
}
