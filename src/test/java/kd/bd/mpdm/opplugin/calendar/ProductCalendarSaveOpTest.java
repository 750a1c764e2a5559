/*
 * Checks the production-calendar save, submit and unsubmit operations by running
 * examples/productcalendar.json and reading the change log of each run.
 */
package kd.bd.mpdm.opplugin.calendar;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

import kd.bos.stub.Runner;

class ProductCalendarSaveOpTest {

    @Test
    void saveSetsTheWholeMonthRangeAndSubmitAndUnsubmitSyncTheSettings() throws Exception {
        String out = Runner.run(Files.readString(Paths.get("examples/productcalendar.json")));

        // Save widens 03-15 08:00 to the start of the month and sets the end to the last second of
        // May.
        assertTrue(out.contains("changed mpdm_calendar 200: [startdate: 2025-03-15 08:00:00 -> 2025-03-01 00:00:00, "
                + "enddate: null -> 2025-05-31 23:59:59]"));
        // Cutting the output between the run markers makes sure that each change is credited to
        // the right operation.
        String submit = out.substring(out.indexOf("run 2:"), out.indexOf("run 3:"));
        assertTrue(submit.contains("entryentity[1].dateentry[2].workdate: null -> 2025-03-03 00:00:00"));
        assertTrue(out.substring(out.indexOf("run 3:")).contains("entryentity[1].dateentry[1].workdate: 2025-03-01 00:00:00 -> (none)"));
    }
}
