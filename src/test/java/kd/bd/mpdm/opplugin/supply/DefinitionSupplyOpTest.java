/*
 * Tests the supply definition save plugin. In the example, SR01, whose proportions add up to one,
 * saves, and every org row is marked isupgrade. SR02 is refused because the proportions for Raw
 * parts do not add up to one. The inline test shows three more refusals: a number already used in
 * the same creating org, a default supply type missing from the org rows, and an org row without a
 * supply rule, reported with its row number.
 */
package kd.bd.mpdm.opplugin.supply;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

import kd.bos.stub.Runner;
import kd.bos.stub.Store;

class DefinitionSupplyOpTest {

    @Test
    void proportionsAddingToOneSaveAndMarkEveryOrgRow() throws Exception {
        String out = Runner.run(Files.readString(Paths.get("examples/definitionsupply.json")));

        assertTrue(out.contains("bill 80 SR01: passed"));
        assertTrue(Store.load("mpdm_definitionsupply", 80L).getDynamicObjectCollection("orgentry").stream()
                .allMatch(row -> row.getBoolean("isupgrade")));
        // endsWith also proves that SR02 is the last bill in the log and has exactly this one
        // error.
        assertTrue(out.endsWith("bill 81 SR02: failed\n    - Error: 供应组织分类：“Raw parts”供应比例之和不等于1。\n"));
    }

    @Test
    void refusesATakenNumberAMissingDefaultTypeAndABlankCrossOrgRule() throws Exception {
        // Record 9 already holds S1 in org 1, so bill 10 collides. Bill 11's only org row has type
        // 5 while its default is 6, and it has no supply rule.
        String out = Runner.run("""
                {"entities": {"supply": {"number": "text", "createorg": "bos_org", "defsupplytype": "supplytype",
                   "orgentry": {"supplyorgtype": "supplytype", "supplyorg": "bos_org", "supplyrule": "text",
                                "supplyproportion": "decimal", "isupgrade": "bool"},
                   "materialentry": {"supplytype": "supplytype", "material": "bd_material"}}},
                 "records": {"bos_org": [{"id": 1, "name": "Plant 1"}, {"id": 2, "name": "Plant 2"}],
                   "supplytype": [{"id": 5, "name": "T1"}, {"id": 6, "name": "T2"}],
                   "supply": [{"id": 9, "number": "S1", "createorg": 1}]},
                 "register": [{"entity": "supply", "operation": "save", "plugins": ["kd.bd.mpdm.opplugin.supply.DefinitionSupplyOp"]}],
                 "runs": [{"entity": "supply", "operation": "save", "bills": [
                   {"id": 10, "number": "S1", "createorg": 1},
                   {"id": 11, "number": "S2", "createorg": 1, "defsupplytype": 6, "orgentry": [
                     {"supplyorgtype": 5, "supplyorg": 2, "supplyproportion": 1}]}]}]}
                """);

        assertTrue(out.contains("bill 10 S1: failed\n    - Error: 需求组织“Plant 1”下已存在编码为“S1”的基础资料。\n"));
        assertTrue(out.contains("bill 11 S2: failed\n    - Error: 默认供应组织分类在组织设置中不存在,请重新设置。\n"
                + "    - Error: 组织设置第：【1】行，供应规则不能为空。\n"));
    }

    @Test
    void checksTheRowsOfABillWithoutDefaultTypeAndOfACrossOrgRowWithoutSupplyOrg() throws Exception {
        String example = Files.readString(Paths.get("examples/definitionsupply.json"));
        // Drops the default supply type from the bill named Nuts.
        String noDefault = Runner.run(example.replace("\"Nuts\", \"createorg\": 100, \"defsupplytype\": 60,", "\"Nuts\", \"createorg\": 100,"));
        // Removes the supply org from a row with proportion 0.6 and changes its rule from B to A.
        String noSupplyOrg = Runner.run(example.replace("\"supplyorg\": 101, \"supplyrule\": \"B\", \"supplyproportion\": 0.6",
                "\"supplyrule\": \"A\", \"supplyproportion\": 0.6"));

        // Both variants still end with the single proportion error, so neither edit adds an error
        // of its own.
        assertTrue(noDefault.endsWith("bill 81 SR02: failed\n    - Error: 供应组织分类：“Raw parts”供应比例之和不等于1。\n"), noDefault);
        assertTrue(noSupplyOrg.endsWith("bill 81 SR02: failed\n    - Error: 供应组织分类：“Raw parts”供应比例之和不等于1。\n"), noSupplyOrg);
    }
}
