/*
 * Checks the configuration-matrix validator on save and submit. It covers the key-feature rule in
 * the example file, case-blind repeats within a matrix column, and matrices that have neither
 * features nor matrix rows on submit. The last test checks that every empty bill in one submitted
 * batch gets its own error, not only the first.
 */
package kd.bd.mpdm.opplugin.proConfig;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

import kd.bos.stub.Runner;

class ConfigmatrixValTest {

    @Test
    void oneKeyFeaturePassesAndNoneIsRefused() throws Exception {
        String out = Runner.run(Files.readString(Paths.get("examples/configmatrix.json")));

        assertTrue(out.contains("bill 40 CM01: passed"));
        assertTrue(out.contains("bill 41 CM02: failed\n    - Error: 配置矩阵“CM02”的特征中需至少包含一个关键特征。\n"));
    }

    @Test
    void refusesACaseBlindRepeatInAColumnAndAnEmptyMatrixOnSubmit() throws Exception {
        // Feature 5 has type A and feature 6 has type B. M1 puts Red in group 1, RED in group 2
        // and RED again in group 1. M2 repeats x and X in one group, yet passes.
        String out = Runner.run("""
                {"entities": {"matrix": {"number": "text", "featureentry": {"entrykey": "bool"},
                   "matrixentry": {"group": "text", "featurecolumnid": "feature", "featurevalue": "text", "columnname": "text"}}},
                 "records": {"feature": [{"id": 5, "featuretype": "A"}, {"id": 6, "featuretype": "B"}]},
                 "register": [{"entity": "matrix", "operation": "save", "validators": ["kd.bd.mpdm.opplugin.proConfig.ConfigmatrixVal"]},
                              {"entity": "matrix", "operation": "submit", "validators": ["kd.bd.mpdm.opplugin.proConfig.ConfigmatrixVal"]}],
                 "runs": [{"entity": "matrix", "operation": "save", "bills": [
                   {"id": 1, "number": "M1", "featureentry": [{"entrykey": true}], "matrixentry": [
                     {"group": "1", "featurecolumnid": 5, "featurevalue": "Red", "columnname": "Colour"},
                     {"group": "2", "featurecolumnid": 5, "featurevalue": "RED", "columnname": "Colour"},
                     {"group": "1", "featurecolumnid": 5, "featurevalue": "RED", "columnname": "Colour"}]},
                   {"id": 2, "number": "M2", "matrixentry": [
                     {"group": "1", "featurecolumnid": 6, "featurevalue": "x", "columnname": "Size"},
                     {"group": "1", "featurecolumnid": 6, "featurevalue": "X", "columnname": "Size"}]}]},
                  {"entity": "matrix", "operation": "submit", "bills": [{"id": 3, "number": "M3"}]}]}
                """);

        // The error names the later value RED.
        assertTrue(out.contains("bill 1 M1: failed\n    - Error: 配置矩阵“M1”的矩阵列“Colour”中特征值“RED”不可重复（不区分大小写）。\n"));
        assertTrue(out.contains("bill 2 M2: passed"));
        assertTrue(out.contains("bill 3 M3: failed\n    - Error: 配置矩阵“M3”的“特征”或“配置矩阵”不能为空。\n"));
    }

    @Test
    void refusesEveryEmptyMatrixOfASubmittedBatch() throws Exception {
        // Both submitted bills lack both entry sets. The out argument on the second check prints
        // the output on failure.
        String out = Runner.run("""
                {"entities": {"matrix": {"number": "text", "featureentry": {"entrykey": "bool"}, "matrixentry": {"group": "text"}}},
                 "register": [{"entity": "matrix", "operation": "submit", "validators": ["kd.bd.mpdm.opplugin.proConfig.ConfigmatrixVal"]}],
                 "runs": [{"entity": "matrix", "operation": "submit", "bills": [{"id": 3, "number": "M3"}, {"id": 4, "number": "M4"}]}]}
                """);

        assertTrue(out.contains("bill 3 M3: failed\n    - Error: 配置矩阵“M3”的“特征”或“配置矩阵”不能为空。\n"));
        assertTrue(out.contains("bill 4 M4: failed\n    - Error: 配置矩阵“M4”的“特征”或“配置矩阵”不能为空。\n"), out);
    }
}
