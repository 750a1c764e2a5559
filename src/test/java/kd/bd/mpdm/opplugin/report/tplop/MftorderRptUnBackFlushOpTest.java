/*
 * Runs the unbackflush example through the stub runner, then checks both the printed log and the
 * records left in the stub store. In the first test, the first run unaudits and then deletes issue
 * bill 50. It also sets the summary row's backflush status to D and brings the stock row's issued
 * quantity to zero. A second run on the same report is refused because no row is backflushed any
 * more. In the second test, the issue bill is a charge-off bill with an unaudit validator, so the
 * reversal fails and the bill and status B stay.
 */
package kd.bd.mpdm.opplugin.report.tplop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

import kd.bos.stub.Runner;
import kd.bos.stub.Store;

class MftorderRptUnBackFlushOpTest {

    @Test
    void reversingDeletesTheIssueBillAndResetsTheStatusAndRowsWithoutOneAreRefused() throws Exception {
        String out = Runner.run(Files.readString(Paths.get("examples/unbackflush.json")));

        // The expected text fixes the order: unaudit on bill 50 is logged before its delete.
        assertTrue(out.contains("bill 1 RP1: passed\n  > operation unaudit on im_mdc_mftproorder [50]\n  > operation delete on im_mdc_mftproorder [50]\n"));
        assertNull(Store.load("im_mdc_mftproorder", 50L));
        assertEquals("D", Store.load("pom_mftorderreport", 1L).getDynamicObjectCollection("sumentry").get(0).getString("backflushstatus"));
        assertEquals(0, Store.load("pom_mftstock", 40L).getDynamicObjectCollection("stockentry").get(0).getBigDecimal("actissueqty").signum());
        assertTrue(out.contains("run 2: unbackflush pom_mftorderreport\n  bill 1 RP1: failed\n  operation failed: 当前所选数据行都未倒冲，不支持反倒冲。\n"));
    }

    @Test
    void anIssueBillThatCannotBeUnauditedStopsTheReversalAndChangesNothing() throws Exception {
        // Both replacements depend on the example's exact text; if a pattern stops matching,
        // replace leaves the JSON unchanged and the test runs the plain scenario.
        String json = Files.readString(Paths.get("examples/unbackflush.json"))
                .replace("{\"id\": 50, \"billno\": \"RP1-1\",", "{\"id\": 50, \"ischargeoff\": true, \"billno\": \"RP1-1\",")
                .replace("\"register\": [", "\"register\": [{\"entity\": \"im_mdc_mftproorder\", \"operation\": \"unaudit\", "
                        + "\"validators\": [\"kd.bd.mpdm.opplugin.manuftech.validator.ProcessReportUnAuditValidator\"]},");
        String out = Runner.run(json);

        assertTrue(out.contains("operation failed: RP1:第1行分录反倒冲失败：反审核倒冲领料单RP1-1失败：冲销单据和已被冲销单据不支持反审核。"));
        assertNotNull(Store.load("im_mdc_mftproorder", 50L));
        assertEquals("B", Store.load("pom_mftorderreport", 1L).getDynamicObjectCollection("sumentry").get(0).getString("backflushstatus"));
    }
}
