/*
 * Drives order-line status operations on pom_mftorder: transmit, begin work, shut or close, and
 * untransmit. Each test runs the example and then either inspects the first tree row of an order
 * or calls operations directly through the operate helper. Some tests change the example before
 * running it. They add bill parameters, component lists, downstream book dates or a plan record,
 * or they turn off force close on a transaction type after the run. The stub's output, trace and
 * store are what the assertions read.
 */
package kd.bd.mpdm.opplugin.manutemplet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bd.mpdm.common.utils.DateUtils;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.Operations;
import kd.bos.stub.Runner;
import kd.bos.stub.Store;

class AtomMftOrderOpTest {

    /**
     * Parsed fresh on each call, so edits in one test never leak into another.
     */
    private static JSONObject example() throws Exception {
        return JSON.parseObject(Files.readString(Paths.get("examples/orderstatus.json")));
    }

    /**
     * Reloads the order, so the row reflects whatever the last operation saved.
     */
    private static DynamicObject line(long orderId) {
        return Store.load("pom_mftorder", orderId).getDynamicObjectCollection("treeentryentity").get(0);
    }

    /**
     * Passes the selected line under the operateOption variable in the form "billno,entryid@@@"
     * used by every caller. It returns the result message, which is an empty string when nothing
     * is reported.
     */
    private static String operate(String opKey, long orderId, String selected) {
        OperateOption option = OperateOption.create();
        option.setVariableValue("operateOption", selected);
        return OperationServiceHelper.executeOperate(opKey, "pom_mftorder", new Object[]{orderId}, option).getMessage();
    }

    @Test
    void lineIsTransmittedBegunEndedAndClosedAndAnUnauditedOrderIsRefused() throws Exception {
        String out = Runner.run(example().toJSONString());

        DynamicObject line = line(1L);
        // After the example's runs, order 1's line has planstatus C, taskstatus D and bizstatus C,
        // and both the transmit time and the close book date are filled.
        assertEquals(List.of("C", "D", "C"), List.of(line.getString("planstatus"), line.getString("taskstatus"), line.getString("bizstatus")));
        assertNotNull(line.getDate("transmittime"));
        assertNotNull(line.getDate("closebookdate"));
        assertTrue(out.contains("bill 2 MO2: failed\n    - Error: 未审核。\n"));
        assertTrue(out.contains("  > event pom_mftorder.closeorder {\"appId\":\"mpdm\",\"mftorderentryids\":[101],\"mftorderbillnos\":[\"MO1\"]}\n"));
        // transmit begins work at once for MO3's transaction type
        assertTrue(out.contains("  > operation beginwork on pom_mftorder [3]\n"));
        // The begin-work call chained from transmit leaves order 3's line with taskstatus B.
        assertEquals("B", line(3L).getString("taskstatus"));
        assertTrue(out.contains("bill 4 MRO1: failed\n    - Error: 检修工单MRO1在日计划DP1，存在未收工记录"));
    }

    @Test
    void transmitNeedsAPlannedLineAndAuditedComponentLists() throws Exception {
        JSONObject file = example();
        // Declares billtype as a reference to bos_billtype. The second order record then gets
        // billstatus C and billtype 1, so its failure comes from the component-list check rather
        // than the audit check.
        file.getJSONObject("entities").getJSONObject("pom_mftorder").put("billtype", "bos_billtype");
        file.getJSONObject("records").getJSONArray("pom_mftorder").getJSONObject(1).fluentPut("billstatus", "C").put("billtype", 1);
        // Turns on the stock-audit check and adds an MO2-1 component list with billstatus A that
        // is linked to entry 102, which gives the "row 1" failure below.
        file.getJSONObject("records").put("bos_billparam", JSON.parseArray(
                "[{\"entity\": \"pom_mftorder\", \"number\": \"ischeckstockaudit\", \"value\": true}]"));
        file.getJSONObject("records").put("pom_mftstock", JSON.parseArray(
                "[{\"id\": 70, \"billno\": \"MO2-1\", \"billstatus\": \"A\", \"orderentryid\": 102}]"));
        String out = Runner.run(file.toJSONString());

        assertTrue(out.contains("bill 2 MO2: failed\n    - Error: 第1行分录下达失败，原因：关联的组件清单MO2-1未审核。\n"));
        assertEquals("第1行分录下达失败，原因：不满足计划状态为计划或计划确认，任务状态为未开工，业务状态为正常。\n",
                operate("transmit", 1L, "MO1,101@@@"));
    }

    @Test
    void shutWithoutForceCloseReportsWhyTheLineCannotCloseAndAsksForTheCostRun() throws Exception {
        Runner.run(example().toJSONString());
        // Force close is switched off on transaction type 61 and saved before shut, so shut must
        // give its reason instead of closing.
        DynamicObject type = Store.load("mpdm_transactproduct", 61L);
        type.set("isforceclose", false);
        SaveServiceHelper.save(new DynamicObject[]{type});

        assertEquals("MO3：第1行入库数量小于生产数量，未全部入库。", operate("shut", 3L, "MO3,103@@@"));
        assertEquals("A", line(3L).getString("bizstatus"));
        // Shut still raises auditCalMaterial for entry 103. In that event the entry id is a string
        // and iscloseorder is "1".
        assertTrue(Operations.trace().stream().anyMatch(t -> t.startsWith("event auditCalMaterial ")
                && t.contains("\"orderentryids\":[\"103\"]") && t.contains("\"iscloseorder\":\"1\"")));
    }

    @Test
    void beginWorkBooksTheLineAndShutBooksOnTheLatestDownstreamBookDate() throws Exception {
        JSONObject file = example();
        // Declares bookdate as a date and adds two audited downstream bills on entry 101, dated
        // the 15th and the 10th.
        file.getJSONObject("entities").put("im_mdc_mftproorder", JSON.parseObject("{\"bookdate\": \"date\"}"));
        file.getJSONObject("records").put("im_mdc_mftproorder", JSON.parseArray("[{\"id\": 80, \"billstatus\": \"C\", "
                + "\"bookdate\": \"2030-01-15\", \"billentry\": [{\"id\": 81, \"manuentryid\": 101}]}, {\"id\": 82, \"billstatus\": \"C\", "
                + "\"bookdate\": \"2030-01-10\", \"billentry\": [{\"id\": 83, \"manuentryid\": 101}]}]"));
        Runner.run(file.toJSONString());

        // Shut takes the later of the two book dates, 2030-01-15 rather than 2030-01-10.
        assertEquals("2030-01-15 00:00:00", line(1L).getString("closebookdate"));
        // begin work booked the line, so shut keeps that date
        assertEquals(DateUtils.getShortDate(line(1L).getDate("startworktime")), line(1L).getDate("beginbookdate"));
    }

    @Test
    void untransmitHandsReleasedOperationsBackButNotStartedOnes() throws Exception {
        JSONObject file = example();
        file.getJSONObject("records").getJSONArray("mpdm_transactproduct").getJSONObject(0).put("isreleasetechnis", true);
        file.getJSONObject("records").put("sfc_manftech", JSON.parseArray("[{\"id\": 90, \"billno\": \"OP1\", \"mftentryseq\": 101, "
                + "\"oprentryentity\": [{\"id\": 91, \"oprno\": \"10\", \"oprstatus\": \"D\"}, {\"id\": 92, \"oprno\": \"20\", \"oprstatus\": \"E\"}]}]"));
        file.getJSONArray("register").add(JSON.parseObject("{\"entity\": \"pom_mftorder\", \"operation\": \"untransmit\", "
                + "\"parameters\": {\"status\": \"untransmit\"}, \"plugins\": [\"kd.bd.mpdm.opplugin.manutemplet.AtomMftOrderOp\"], "
                + "\"validators\": [\"kd.bd.mpdm.opplugin.manutemplet.AtomStatusOp\"]}"));
        file.put("runs", List.of(file.getJSONArray("runs").get(0)));
        Runner.run(file.toJSONString());

        // Operation 20's status E blocks the untransmit.
        assertEquals("工序计划OP1的工序20不能反下达，工序计划的工序状态不能存在下达、开工、完工、关闭状态。", operate("untransmit", 1L, "MO1,101@@@"));
        DynamicObject plan = Store.load("sfc_manftech", 90L);
        // Setting operation 20 to C removes the block. Untransmit then returns an empty message,
        // sets planstatus back to B and moves operation 10 from D to C.
        plan.getDynamicObjectCollection("oprentryentity").get(1).set("oprstatus", "C");
        SaveServiceHelper.save(new DynamicObject[]{plan});
        assertEquals("", operate("untransmit", 1L, "MO1,101@@@"));
        assertEquals("B", line(1L).getString("planstatus"));
        assertEquals("C", Store.load("sfc_manftech", 90L).getDynamicObjectCollection("oprentryentity").get(0).getString("oprstatus"));
    }
}
