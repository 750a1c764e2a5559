/*
 * Drives replace plan submit through Runner and checks validation messages and the saved status.
 * One test reads a scenario file. The other builds its own entity types, records and a single run
 * inline, where each material production info record points to a material master whose flags
 * decide which checks fire.
 */
package kd.bd.mpdm.opplugin.bombasedata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

import kd.bos.stub.Runner;
import kd.bos.stub.Store;

class ReplacePlanValidatorTest {

    @Test
    void replacementWithItsOwnPriorityPassesAndTheMainPriorityIsRefused() throws Exception {
        // examples/replaceplan.json supplies the entities, bills and plugins for this run.
        String out = Runner.run(Files.readString(Paths.get("examples/replaceplan.json")));

        assertTrue(out.contains("bill 1 RP01: passed"));
        // The bill that passed is reloaded from Store to show that its status field became B.
        assertEquals("B", Store.load("mpdm_replaceplan", 1L).getString("status"));
        // The exact message text, including the row number and trailing newline, is asserted, so
        // changing the resource string breaks this test.
        assertTrue(out.contains("bill 2 RP02: failed\n    - Error: “替代物料”第“1”行“优先级”不能与“主物料”“优先级”相同，请修改。\n"));
    }

    @Test
    void auxPropertyFollowsTheProductionInfoAndVersionTheMaster() throws Exception {
        // Production info 30 and 32 share master 20, which uses auxiliary properties, but differ
        // in isbompauxattmust. Info 31 points to master 21, which enables material versions.
        String out = Runner.run("""
                {"entities": {"bd_materialmftinfo": {"masterid": "bd_material"},
                   "mpdm_replaceplan": {"createorg": "bos_org",
                     "mainmaterentry": {"material": "bd_materialmftinfo", "auxpty": "bd_auxproperty",
                                        "bomversion": "pdm_bomversion", "isreplace": "bool", "priority": "int"},
                     "repmaterentry": {"repmaterial": "bd_materialmftinfo", "repbomversion": "pdm_bomversion",
                                       "isrep": "bool", "reppriority": "int"}}},
                 "records": {
                   "bd_material": [{"id": 20, "number": "M1", "isuseauxpty": true, "isenablematerialversion": false},
                                   {"id": 21, "number": "M2", "isuseauxpty": false, "isenablematerialversion": true}],
                   "bd_materialmftinfo": [{"id": 30, "masterid": 20, "isbompauxattmust": true},
                                          {"id": 31, "masterid": 21, "isbompauxattmust": true},
                                          {"id": 32, "masterid": 20, "isbompauxattmust": false}]},
                 "runs": [{"entity": "mpdm_replaceplan", "operation": "submit", "bills": [
                   {"id": 1, "number": "RP01", "mainmaterentry": [{"material": 30, "isreplace": true, "priority": 0}],
                    "repmaterentry": [{"repmaterial": 31, "isrep": true, "reppriority": 1}]},
                   {"id": 2, "number": "RP02", "mainmaterentry": [{"material": 32, "isreplace": true, "priority": 0}]}],
                   "plugins": ["kd.bd.mpdm.opplugin.bombasedata.ReplacePlanSaveOrSubmitOp"]}]}
                """);

        // Bill 1 gets two errors. Main material 30 requires an auxiliary property and none is
        // given, and replacement 31's master enables versions but no BOM version is filled.
        assertTrue(out.contains("bill 1 RP01: failed\n    - Error: “主物料”第1行物料需填写“辅助属性”，请修改。\n"
                + "    - Error: “替代物料”第“1”行“BOM版本”必录，请修改。\n"));
        // Bill 2 uses production info 32, whose isbompauxattmust is false, and passes without an
        // auxiliary property even though master 20 uses auxiliary properties.
        assertTrue(out.contains("bill 2 RP02: passed"));
    }
}
