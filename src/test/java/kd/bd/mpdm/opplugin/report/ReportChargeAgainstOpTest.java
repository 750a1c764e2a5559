/*
 * Runs the reversal example: the reversal operation, then MftChargeAgainstEvent as run 2, then an
 * unaudit of report bills. It checks the ischargeoffed flags on sumentry rows and the refusal of a
 * non-audited bill and of unaudit. The second test adds unreversed downstream records, and the
 * third replaces the example's bizstatus A with B.
 */
package kd.bd.mpdm.opplugin.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.Runner;
import kd.bos.stub.Store;

class ReportChargeAgainstOpTest {

    @Test
    void anAuditedEntryIsReversedByTheOperationAndTheEventAndNoBillWithAReversedRowCanBeUnaudited() throws Exception {
        String out = Runner.run(Files.readString(Paths.get("examples/chargeagainst.json")));

        assertTrue(out.contains("bill 1 PR1: passed"));
        assertTrue(Store.load("sfc_processreportbill", 1L).getDynamicObjectCollection("sumentry").get(0).getBoolean("ischargeoffed"));
        assertTrue(out.contains("bill 2 PR2: failed\n    - Error: 只有已审核的单据，才能进行冲销。\n"));
        DynamicObject pr3 = Store.load("sfc_processreportbill", 3L);
        // On PR3 only the first sumentry row is reversed, and the second stays false.
        assertTrue(pr3.getDynamicObjectCollection("sumentry").get(0).getBoolean("ischargeoffed"));
        assertFalse(pr3.getDynamicObjectCollection("sumentry").get(1).getBoolean("ischargeoffed"));
        // A record with id 100002 exists after the runs and carries this careason.
        assertEquals("报工数量有误", Store.load("sfc_processreportbill", 100002L).getString("careason"));
        assertTrue(out.contains("bill 1 PR1: failed\n    - Error: 冲销单据和已被冲销单据不支持反审核。\n"));
        assertTrue(out.contains("bill 3 PR3: failed\n    - Error: 冲销单据和已被冲销单据不支持反审核。\n"));
    }

    @Test
    void downstreamBillsNotReversedBlockTheReversal() throws Exception {
        // Inserts three records at the start of records: an unreversed issue bill whose row points
        // at entry 11, an unreversed in-bill 60, and a bill link from report 1 to in-bill 60.
        String json = Files.readString(Paths.get("examples/chargeagainst.json")).replace("\"records\": {", "\"records\": {\n"
                + "\"im_mdc_mftproorder\": [{\"id\": 50, \"ischargeoffed\": false, \"billentry\": [{\"id\": 501, \"srcbillentryid\": 11}]}],\n"
                + "\"im_mdc_mftmanuinbill\": [{\"id\": 60, \"ischargeoffed\": false, \"ischargeoff\": false}],\n"
                + "\"botp_billlink\": [{\"id\": 1, \"sbillentity\": \"sfc_processreportbill\", \"sbillid\": 1, \"tbillentity\": \"im_mdc_mftmanuinbill\", \"tbillid\": 60}],");
        String out = Runner.run(json);

        // Both blocking reasons are reported for PR1, and its row stays unreversed.
        assertTrue(out.contains("bill 1 PR1: failed\n    - Error: 下游完工入库单全部被冲销才能冲销。\n    - Error: 冲销失败，第1行分录倒冲领料单未全部冲销。\n"));
        assertFalse(Store.load("sfc_processreportbill", 1L).getDynamicObjectCollection("sumentry").get(0).getBoolean("ischargeoffed"));
    }

    @Test
    void theEventFailsOnAHungUpOrderLine() throws Exception {
        // replace changes every "bizstatus": "A" in the file, not just one occurrence.
        String out = Runner.run(Files.readString(Paths.get("examples/chargeagainst.json")).replace("\"bizstatus\": \"A\"", "\"bizstatus\": \"B\""));

        assertTrue(out.contains("run 2: event (kd.bd.mpdm.opplugin.event.MftChargeAgainstEvent)\n  event failed: 工单挂起或关闭，不允许冲销。\n"));
    }
}
