/*
 * Tests the validation of mpdm_transactproduct by TranscationProductOp and
 * TranscationProductSubmitOp. Two tests use examples/transactproduct.json, one of them after a
 * text replacement. The third builds the whole Runner input inline: entity field types, records,
 * registered plugins and runs.
 */
package kd.bd.mpdm.opplugin.manufacturemodel;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

import kd.bos.stub.Runner;

class TranscationProductOpTest {

    @Test
    void operationPlanPurchaseNeedsASendTime() throws Exception {
        String out = Runner.run(Files.readString(Paths.get("examples/transactproduct.json")));

        // When purchase bills are generated from operation plans, TP02 needs a send time for the
        // outsourced operation.
        assertTrue(out.contains("bill 1 TP01: passed\n  bill 2 TP02: failed\n"
                + "    - Error: 采购单据生成方式为工序计划生成，委外工序发出时机不能为空。\n"));
        // Run 2 submits TP01, which passes.
        assertTrue(out.contains("run 2: submit mpdm_transactproduct\n  bill 1 TP01: passed"));
        // Bill 3 expands by BOM but has no BOM expansion definition.
        assertTrue(out.contains("bill 3 TO01: failed\n    - Error: 【投料方式】为按BOM展开，【BOM展开定义】必录。\n"));
    }

    @Test
    void autoGenerationNeedsARuleAndATiming() throws Exception {
        // Filling proctransmaketime removes the send-time error. Turning on automake with a time
        // but no rule triggers the rule-and-timing error.
        String out = Runner.run(Files.readString(Paths.get("examples/transactproduct.json"))
                .replace("\"proctransmaketime\": \"\"", "\"proctransmaketime\": \"A\", \"isautomake\": true, \"automaketime\": \"A\""));

        assertTrue(out.contains("bill 2 TP02: failed\n    - Error: 启用自动生成，转换规则和生成时机不能为空。\n"));
    }

    @Test
    void autoCreateNeedsARuleAndBomExpansionNeedsBomTypes() throws Exception {
        // Field types are either "bool" or "text", or the name of the entity the field refers to.
        String out = Runner.run("""
                {"entities": {"mpdm_transactproduct": {"isprocedure": "bool", "isautocreat": "bool",
                   "transactiontype": "bd_biztype", "outconversionrule": "botp_crlist", "stockmaterials": "text",
                   "bomexpandconfig": "mpdm_bomexpandconfig"}},
                 "records": {"bd_biztype": [{"id": 5, "domain": "5"}], "mpdm_bomexpandconfig": [{"id": 20}]},
                 "register": [{"entity": "mpdm_transactproduct", "operation": "submit", "plugins": [
                   "kd.bd.mpdm.opplugin.manufacturemodel.TranscationProductOp",
                   "kd.bd.mpdm.opplugin.manufacturemodel.TranscationProductSubmitOp"]}],
                 "runs": [{"entity": "mpdm_transactproduct", "operation": "submit", "bills": [
                   {"id": 1, "number": "T1", "isautocreat": true, "transactiontype": 5, "stockmaterials": "B"},
                   {"id": 2, "number": "T2", "stockmaterials": "A", "bomexpandconfig": 20}]}]}
                """);

        // T1 enables auto-create without an outconversionrule.
        assertTrue(out.contains("bill 1 T1: failed\n    - Error: 产品委外控制启用自动生成，转换规则必填。\n"));
        // T2 expands its list by BOM, but expansion config 20 has no BOM types.
        assertTrue(out.contains("bill 2 T2: failed\n    - Error: 【用料清单】为按BOM展开，【BOM展开定义】中的BOM类型必录。\n"));
    }
}
