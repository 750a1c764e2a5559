/*
 * Submits the book-date example and checks how submit treats each report's book date against its
 * report date and the period close date. In the example, RP2's book date and report date are both
 * read back as 2025-04-01. RP3 is refused because its book date, 2025-04-08, is before its report
 * date, 2025-04-10. The second test turns INV0008 off and clears the accounting flag of the
 * existing org. It adds accounting org 5, linked to org 1 through an org relation, and moves the
 * close record to org 5.
 */
package kd.bd.mpdm.opplugin.report.validator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

import kd.bd.mpdm.common.utils.DateUtils;
import kd.bos.stub.Runner;
import kd.bos.stub.Store;

class ReportBookDateValidatorTest {

    @Test
    void submitMovesABookDateBeforeTheCloseDateAndRefusesOneBeforeTheReportDate() throws Exception {
        String out = Runner.run(Files.readString(Paths.get("examples/bookdate.json")));

        assertTrue(out.contains("bill 1 RP1: passed"));
        assertTrue(out.contains("bill 2 RP2: passed"));
        assertEquals("2025-04-01", DateUtils.transDate(Store.load("pom_mftorderreport", 2L).getDate("bookdate")));
        assertEquals("2025-04-01", DateUtils.transDate(Store.load("pom_mftorderreport", 2L).getDate("reportdate")));
        assertTrue(out.contains("bill 3 RP3: failed\n    - Error: 当前记账日期（2025-04-08）小于汇报日期（2025-04-10），提交失败，请修改记账日期。\n"));
    }

    @Test
    void withoutTheAutomaticBookDateTheCloseDateOfTheAccountingOrgRefuses() throws Exception {
        String json = Files.readString(Paths.get("examples/bookdate.json"))
                .replace("\"INV0008\": true}", "\"INV0008\": false}")
                .replace("\"fisaccounting\": true}]", "\"fisaccounting\": false}, {\"id\": 5, \"number\": \"ACC\", \"fisaccounting\": true}],\n"
                        + "\"bos_org_relation\": [{\"id\": 1, \"fromorg\": 5, \"fromview\": \"10\", \"toorg\": 1, \"toview\": \"04\"}]")
                .replace("{\"id\": 1, \"org\": 1, \"closedate\"", "{\"id\": 1, \"org\": 5, \"closedate\"");
        String out = Runner.run(json);

        // The close check is inclusive: 2025-03-20 against a 2025-03-31 close is refused, and the
        // bill stays in status A.
        assertTrue(out.contains("bill 2 RP2: failed\n    - Error: 当前记账日期（2025-03-20）小于等于关账日期（2025-03-31），提交失败，请修改记账日期。\n"));
        assertEquals("A", Store.load("pom_mftorderreport", 2L).getString("billstatus"));
    }

    @Test
    void aBillWithoutBookDateDoesNotStopTheSubmitOfTheOthers() throws Exception {
        // The bookdate key is removed from the bill whose report date is 2025-04-05 08:00:00, so
        // one bill lacks a book date.
        String out = Runner.run(Files.readString(Paths.get("examples/bookdate.json"))
                .replace("\"reportdate\": \"2025-04-05 08:00:00\", \"bookdate\": \"2025-04-05\"", "\"reportdate\": \"2025-04-05 08:00:00\""));

        // Both bills still pass in one batch, and RP2 still gets 2025-04-01, so a missing book
        // date on one bill does not stop the others.
        assertTrue(out.contains("bill 1 RP1: passed\n  bill 2 RP2: passed\n"));
        assertEquals("2025-04-01", DateUtils.transDate(Store.load("pom_mftorderreport", 2L).getDate("bookdate")));
    }
}
