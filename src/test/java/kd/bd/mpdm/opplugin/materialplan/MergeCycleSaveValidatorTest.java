/*
 * Checks the merge-cycle save validator, which requires each row's merge date to lie within that
 * row's start and end dates. The error names the row by its seq value. The inline case also shows
 * that a cycle with unit "d" is not checked.
 */
package kd.bd.mpdm.opplugin.materialplan;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

import kd.bos.stub.Runner;

class MergeCycleSaveValidatorTest {

    @Test
    void mergeDateInsideItsRangePassesAndOutsideIsRefused() throws Exception {
        String out = Runner.run(Files.readString(Paths.get("examples/mergecycle.json")));

        assertTrue(out.contains("bill 90 MC01: passed"));
        assertTrue(out.contains("bill 91 MC02: failed\n    - Error: 第2行，区间合并日期不在区间范围内。\n"));
    }

    @Test
    void rowsAreNumberedBySeqAndADailyCycleIsNotChecked() throws Exception {
        // Bill W lists the row with seq 2 first. Its seq 1 row has merge date 2023-12-31, before
        // the 2024-01-01 start. Bill D's merge date 2024-02-01 lies outside its one-day range yet
        // is expected to pass.
        String out = Runner.run("""
                {"entities": {"cycle": {"number": "text", "cycleunit": "text",
                   "entryentity": {"seq": "int", "entrystartdate": "date", "entryenddate": "date", "entrymergedate": "date"}}},
                 "register": [{"entity": "cycle", "operation": "save",
                               "validators": ["kd.bd.mpdm.opplugin.materialplan.MergeCycleSaveValidator"]}],
                 "runs": [{"entity": "cycle", "operation": "save", "bills": [
                   {"id": 1, "number": "W", "cycleunit": "W", "entryentity": [
                     {"seq": 2, "entrystartdate": "2024-01-08", "entryenddate": "2024-01-14", "entrymergedate": "2024-01-14"},
                     {"seq": 1, "entrystartdate": "2024-01-01", "entryenddate": "2024-01-07", "entrymergedate": "2023-12-31"}]},
                   {"id": 2, "number": "D", "cycleunit": "d", "entryentity": [
                     {"seq": 1, "entrystartdate": "2024-01-01", "entryenddate": "2024-01-01", "entrymergedate": "2024-02-01"}]}]}]}
                """);

        // The error says row 1, not row 2, so rows are numbered by seq and not by their position
        // in the list.
        assertTrue(out.contains("bill 1 W: failed\n    - Error: 第1行，区间合并日期不在区间范围内。\n"));
        assertTrue(out.contains("bill 2 D: passed"));
    }
}
