/*
 * Checks the enable plugin for material distributions, which refuses a bill whose supply org,
 * demand org, work centre, material and workstation repeat another bill. One test runs a batch
 * from examples/materialdistr.json. The other loads DATA and calls enable directly, where each
 * call depends on what earlier calls saved.
 */
package kd.bd.mpdm.opplugin.distr;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.stub.Runner;

class MaterialDistrEnableOpTest {

    /**
     * DATA has no runs, so Runner.run only loads the records and registers the plugin. Record 1 is
     * enabled and shares its values with record 2, and records 3 and 4 share material 31.
     */
    private static final String DATA = """
            {"entities": {"mpdm_materialdistr": {"enable": "text", "createorg": "bos_org", "mftorg": "bos_org",
               "workcentre": "mpdm_workcentre", "material": "bd_material", "workstation": "mpdm_workstation"}},
             "records": {"mpdm_materialdistr": [
               {"id": 1, "enable": "1", "createorg": 100, "mftorg": 101, "workcentre": 20, "material": 30},
               {"id": 2, "enable": "0", "createorg": 100, "mftorg": 101, "workcentre": 20, "material": 30},
               {"id": 3, "enable": "0", "createorg": 100, "mftorg": 101, "workcentre": 20, "material": 31},
               {"id": 4, "enable": "0", "createorg": 100, "mftorg": 101, "workcentre": 20, "material": 31}]},
             "register": [{"entity": "mpdm_materialdistr", "operation": "enable",
                           "plugins": ["kd.bd.mpdm.opplugin.distr.MaterialDistrEnableOp"]}]}
            """;

    @Test
    void uniqueCombinationPassesAndABatchDuplicateFails() throws Exception {
        String out = Runner.run(Files.readString(Paths.get("examples/materialdistr.json")));

        assertTrue(out.contains("bill 50 D1: passed"));
        assertTrue(out.contains("bill 51 D2: passed"));
        // D3 repeats the combination of an earlier bill in the same batch.
        assertTrue(out.contains("bill 52 D3: failed\n    - Error: “供应组织” “需求组织” “工作中心” “物料编码”“工位” 的组合值与其他表单重复，请至少修改一项。"));
    }

    @Test
    void storedEnabledRecordConflictsButNotWithItself() throws Exception {
        Runner.run(DATA);

        // Record 2 matches the stored enabled record 1, so it is refused, while re-enabling record
        // 1 does not count itself as a conflict. These calls must keep this order.
        assertFalse(enable(2L).isSuccess());
        assertTrue(enable(1L).isSuccess());
        // An enable is stored, so a later record with the same values conflicts with it.
        assertTrue(enable(3L).isSuccess());
        assertFalse(enable(4L).isSuccess());
    }

    /**
     * executeOperate goes through the registered plugin the same way a user action would.
     */
    private static OperationResult enable(long id) {
        return OperationServiceHelper.executeOperate("enable", "mpdm_materialdistr", new Object[]{id}, OperateOption.create());
    }
}
