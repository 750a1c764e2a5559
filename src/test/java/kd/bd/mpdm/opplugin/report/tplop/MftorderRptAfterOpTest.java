/*
 * Runs the report-audit example, then checks the backflush issue bills it creates and the row
 * backflush status and bill status of each report. RP1 passes and gets one issue bill. RP2 has no
 * audited component list, so its failure either blocks the audit or leaves the bill audited with
 * row status D, depending on the type's backflusherr flag. An unaudit of RP1 is refused while the
 * issue bill exists, and a report pointing at a missing order line is audited without backflush.
 */
package kd.bd.mpdm.opplugin.report.tplop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Runner;
import kd.bos.stub.Store;

class MftorderRptAfterOpTest {

    @Test
    void auditBackflushesTheReportedComponentsAndUnauditIsRefusedWhileTheIssueBillExists() throws Exception {
        String out = Runner.run(Files.readString(Paths.get("examples/reportaudit.json")));

        assertTrue(out.contains("bill 1 RP1: passed"));
        // An empty filter array loads every im_mdc_mftproorder record.
        List<DynamicObject> issues = Store.load("im_mdc_mftproorder", new QFilter[0]);
        assertEquals(1, issues.size());
        DynamicObject issueRow = issues.get(0).getDynamicObjectCollection("billentry").get(0);
        assertEquals(11L, issueRow.getLong("srcbillentryid"));
        // compareTo ignores scale, so "10" and "10.00" both match.
        assertEquals(0, new BigDecimal("10").compareTo(issueRow.getBigDecimal("qty")));
        assertEquals("B", Store.load("pom_mftorderreport", 1L).getDynamicObjectCollection("sumentry").get(0).getString("backflushstatus"));
        assertTrue(out.contains("bill 2 RP2: failed\n    - Error: RP2第1行分录倒冲失败：生产订单分录没有已审核的组件清单。\n"));
        // RP2's failed backflush keeps it at billstatus B because its type blocks on error.
        assertEquals("B", Store.load("pom_mftorderreport", 2L).getString("billstatus"));
        assertTrue(out.contains("run 2: unaudit pom_mftorderreport\n  bill 1 RP1: failed\n    - Error: 第1行分录存在倒冲领料单，不允许反审核。\n"));
    }

    @Test
    void aFailedBackflushOfATypeThatDoesNotBlockLeavesTheBillAudited() throws Exception {
        // Turns off backflusherr on type PT02, so the same failure no longer blocks the audit.
        String json = Files.readString(Paths.get("examples/reportaudit.json"))
                .replace("\"number\": \"PT02\", \"isbackflush\": true, \"backflusherr\": true", "\"number\": \"PT02\", \"isbackflush\": true, \"backflusherr\": false");
        String out = Runner.run(json);

        assertTrue(out.contains("    - Error: RP2第1行分录倒冲失败：生产订单分录没有已审核的组件清单。\n"));
        assertEquals("C", Store.load("pom_mftorderreport", 2L).getString("billstatus"));
        // The failed row is marked D while the bill reaches C.
        assertEquals("D", Store.load("pom_mftorderreport", 2L).getDynamicObjectCollection("sumentry").get(0).getString("backflushstatus"));
    }

    @Test
    void aReportWhoseOrderLineNoLongerExistsIsAuditedWithoutBackflush() throws Exception {
        // Repoints the order entry from 201 to 299, an id with no order line, at every occurrence.
        String json = Files.readString(Paths.get("examples/reportaudit.json")).replace("\"mftentryid\": 201", "\"mftentryid\": 299");
        String out = Runner.run(json);

        assertTrue(out.contains("bill 1 RP1: passed\n  bill 2 RP2: passed\n"));
        assertEquals("C", Store.load("pom_mftorderreport", 2L).getString("billstatus"));
        // Still exactly one issue bill, so the report with the missing line adds none.
        assertEquals(1, Store.load("im_mdc_mftproorder", new QFilter[0]).size());
    }
}
