/*
 * Checks the BOM expand-config validator: a repeated BOM type is refused on save, and on submit
 * repeated priorities and a config type that differs from its BOM type's config type are refused,
 * while audit of the same bill passes.
 */
package kd.bd.mpdm.opplugin.expandConfig;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

import kd.bos.stub.Runner;

class BomExpandConfigSaveValidateTest {

    @Test
    void distinctTypesPassAndARepeatedTypeIsRefused() throws Exception {
        String out = Runner.run(Files.readString(Paths.get("examples/bomexpandconfig.json")));

        assertTrue(out.contains("bill 1 EC01: passed"));
        assertTrue(out.contains("bill 2 EC02: failed\n    - Error: 第1、2行BOM类型重复。\n"));
    }

    @Test
    void repeatedPriorityAndMismatchedConfigTypeOnSubmitOnly() throws Exception {
        // Rows 1–2 share priority 1 and rows 3–4 share priority 2. Row 3 says A while BOM type 12
        // is B, and row 4 has no BOM type, so it cannot be compared.
        String out = Runner.run("""
                {"entities": {"mpdm_bomtype": {"configtype": "text"},
                   "mpdm_bomexpandconfig": {"entryentity": {"bomtype": "mpdm_bomtype", "configtype": "text", "priority": "int"}}},
                 "records": {"mpdm_bomtype": [{"id": 10, "configtype": "A"}, {"id": 11, "configtype": "A"},
                                              {"id": 12, "configtype": "B"}],
                   "mpdm_bomexpandconfig": [{"id": 1, "number": "EC01", "entryentity": [
                     {"bomtype": 10, "configtype": "A", "priority": 1}, {"bomtype": 11, "configtype": "A", "priority": 1},
                     {"bomtype": 12, "configtype": "A", "priority": 2}, {"priority": 2}]}]},
                 "register": [{"entity": "mpdm_bomexpandconfig", "operation": "submit",
                   "validators": ["kd.bd.mpdm.opplugin.expandConfig.BomExpandConfigSaveValidate"]},
                   {"entity": "mpdm_bomexpandconfig", "operation": "audit",
                   "validators": ["kd.bd.mpdm.opplugin.expandConfig.BomExpandConfigSaveValidate"]}],
                 "runs": [{"entity": "mpdm_bomexpandconfig", "operation": "submit", "ids": [1]},
                          {"entity": "mpdm_bomexpandconfig", "operation": "audit", "ids": [1]}]}
                """);

        // Both priority groups are reported in one message, and the "run 2" that follows proves
        // there are exactly two errors.
        assertTrue(out.contains("bill 1 EC01: failed\n    - Error: 第1、2、3、4行优先级重复。\n"
                + "    - Error: 第3行配置类型与BOM类型的配置方式不一致。\nrun 2"));
        // The same bill passes audit even though it carries those errors.
        assertTrue(out.contains("run 2: audit mpdm_bomexpandconfig\n  bill 1 EC01: passed"));
    }
}
