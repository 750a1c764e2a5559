/*
 * Tests the status operations of TechnicsTplOp on outsourced plan PLAN (om_mfttechnics, order
 * om_mftorder) with examples/manftechstatus.json. operate runs one operation on the plan with
 * operation entry 1500000000000000621 selected. opr() and line() reload the first operation row
 * and the first order line. The second test moves through release, start and finish, then unstart
 * and unrelease, so the calls must stay in this order.
 */
package kd.bd.mpdm.opplugin.manufacturemodel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.stub.Runner;
import kd.bos.stub.Store;

class TechnicsTplValidatorsTest {

    private static final long PLAN = 1500000000000000601L;

    private static JSONObject example() throws Exception {
        return JSON.parseObject(Files.readString(Paths.get("examples/manftechstatus.json")));
    }

    private static DynamicObject opr() {
        return Store.load("om_mfttechnics", PLAN).getDynamicObjectCollection("oprentryentity").get(0);
    }

    private static DynamicObject line() {
        return Store.load("om_mftorder", 1500000000000000001L).getDynamicObjectCollection("treeentryentity").get(0);
    }

    private static String operate(String opKey) {
        OperateOption option = OperateOption.create();
        // The selected operation entries are passed as JSON array text under operateOption.
        option.setVariableValue("operateOption", "[1500000000000000621]");
        return OperationServiceHelper.executeOperate(opKey, "om_mfttechnics", new Object[]{PLAN}, option).getMessage();
    }

    @Test
    void anOperationIsConfirmedReleasedStartedAndFinishedAndStartBooksTheOrderLine() throws Exception {
        String out = Runner.run(example().toJSONString());

        // One of the example runs has no operation selected and gets the select-operation error.
        assertTrue(out.contains("    - Error: 请选择要执行的“工序”数据。\n"));
        // After the example runs the operation is in status F, with both its start and finish
        // times set.
        assertEquals("F", opr().getString("oprstatus"));
        assertNotNull(opr().getDate("oprbegintime"));
        assertNotNull(opr().getDate("oprfinishtime"));
        // Starting the operation sets the order line's task status to B and its begin-book date.
        assertEquals("B", line().getString("taskstatus"));
        assertNotNull(line().getDate("beginbookdate"));
    }

    @Test
    void startNeedsAReleasedOperationOnANormalLineAndGoingBackClearsTheTimesAndTakesTheLineBack() throws Exception {
        JSONObject file = example();
        // Registers unstart and unrelease on om_mfttechnics, with parameters naming the outsourced
        // order entity, so that TechnicsTplOp runs for them.
        for (String op : new String[]{"donothing_unstart", "donothing_unrelease"}) {
            file.getJSONArray("register").add(JSON.parseObject("{\"entity\": \"om_mfttechnics\", \"operation\": \"" + op + "\", "
                    + "\"parameters\": {\"orderBillType\": \"om_mftorder\", \"orderBillName\": \"委外工单\"}, "
                    + "\"plugins\": [\"kd.bd.mpdm.opplugin.manufacturemodel.TechnicsTplOp\"]}"));
        }
        // Keeps only the first run.
        file.put("runs", List.of(file.getJSONArray("runs").get(0)));
        Runner.run(file.toJSONString());
        DynamicObject order = Store.load("om_mftorder", 1500000000000000001L);
        // bizstatus B makes the line not normal.
        order.getDynamicObjectCollection("treeentryentity").get(0).set("bizstatus", "B");
        Store.save(order);
        // Both errors come back together, joined by a newline: the line is not normal, and the
        // operation is not released.
        assertEquals("委外工单OM1第1行业务状态不为正常，不允许执行至开工。\n工序状态为“下达”时，才可执行至开工（工序序列：1；工序号：10）。",
                operate("donothing_start"));

        // With the line normal again, release must come before start and start before finish.
        order.getDynamicObjectCollection("treeentryentity").get(0).set("bizstatus", "A");
        Store.save(order);
        operate("donothing_release");
        operate("donothing_start");
        operate("donothing_finish");
        // Unstart keeps the begin time but clears the finish time.
        assertEquals("", operate("donothing_unstart"));
        assertNotNull(opr().getDate("oprbegintime"));
        assertNull(opr().getDate("oprfinishtime"));
        // Unrelease clears the begin time, sets the status to D, puts the line's task status back
        // to A and clears its book date.
        assertEquals("", operate("donothing_unrelease"));
        assertNull(opr().getDate("oprbegintime"));
        assertEquals("D", opr().getString("oprstatus"));
        assertEquals("A", line().getString("taskstatus"));
        assertNull(line().getDate("beginbookdate"));
    }
}
