/*
 * Checks the material-plan operation across save and audit. The example run checks the
 * period-policy rule, the change log written on save and the changes made on audit. The inline
 * case checks that an inventory-level record for the same organization and material refuses the
 * save. It also checks that an audit with enableplanscope false leaves the plan-scope record as it
 * was.
 */
package kd.bd.mpdm.opplugin.materialplan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

import kd.bos.stub.Runner;
import kd.bos.stub.Store;

class MaterialPlanOpTest {

    @Test
    void periodPolicyNeedsOnePeriodLoggedSaveWritesDatedChangesAndAuditClearsAndUpdatesPlanScope() throws Exception {
        String out = Runner.run(Files.readString(Paths.get("examples/materialplan.json")));

        // Bills 500 and 501 have no number, so the output shows an empty name after the id.
        assertTrue(out.contains("bill 500 : passed\n  bill 501 : failed\n"
                + "    - Error: 批量政策为周期批量时，固定周期、动态周期、指定周期有且只有一个值。\n"));
        // A change-log entry records the old and new value, property, operation, material and plan
        // info id. The check stops at "opdate=2" so that the actual date is not fixed.
        assertTrue(out.contains("{prevalue=3, nextvalue=5, propname=fixedleadtime, opname=修改, materialnumber=M2, "
                + "materialname=Nut, planinfoid=510, opdate=2"));
        // Every logged change must have a date.
        assertFalse(out.contains("opdate=null"));
        assertTrue(out.contains("{prevalue=100, nextvalue=200, propname=batchqty,"));
        // The audit clears fixedperiod from 5 to 0 and moves status from B to C.
        assertTrue(out.contains("changed mpdm_materialplan 520: [fixedperiod: 5 -> 0, status: B -> C"));
        // The plan-scope change shows both an entry field cleared and the header materialattr
        // moved from 10060 to 10030.
        assertTrue(out.contains("changed msplan_matplanscop 600: [entrymatplanscop[1].supplynetwork: 900 -> 0, materialattr: 10060 -> 10030]"));
    }

    @Test
    void inventoryLevelRefusesTheSaveAndAuditWithoutPlanScopeLeavesTheScopeRecords() throws Exception {
        // The msplan_invlevel record for org 100 and material 70 is what makes save bill 10 fail.
        // Plan 11 is audited with enableplanscope set to false while its materialattr 10030
        // differs from scope record 12.
        String out = Runner.run("""
                {"entities": {"mpdm_materialplan": {"masterid": "bd_material", "createorg": "bos_org", "lotpolicy": "text",
                   "materialattr": "text", "fixedperiod": "decimal", "dynamiccycle": "decimal"},
                   "msplan_matplanscop": {"createorg": "bos_org", "material": "bd_material", "materialattr": "text"}},
                 "records": {"bd_material": [{"id": 70, "number": "M1"}],
                   "msplan_invlevel": [{"id": 1, "createorg": 100, "material": 70}],
                   "msplan_param": [{"id": 2, "number": "enableplanscope", "value": "false"}],
                   "mpdm_materialplan": [{"id": 11, "masterid": 70, "createorg": 100, "lotpolicy": "A", "materialattr": "10030"}],
                   "msplan_matplanscop": [{"id": 12, "createorg": 100, "material": 70, "materialattr": "10060"}]},
                 "register": [{"entity": "mpdm_materialplan", "operation": "audit", "plugins": ["kd.bd.mpdm.opplugin.materialplan.MaterialPlanOp"]}],
                 "runs": [{"entity": "mpdm_materialplan", "operation": "save", "plugins": ["kd.bd.mpdm.opplugin.materialplan.MaterialPlanOp"],
                   "bills": [{"id": 10, "masterid": 70, "createorg": 100, "lotpolicy": "A"}]},
                   {"entity": "mpdm_materialplan", "operation": "audit", "ids": [11]}]}
                """);

        assertTrue(out.contains("bill 10 : failed\n    - Error: 组织+物料存在库存水位信息，请修改其中一项。\n"));
        assertTrue(out.contains("bill 11 : passed"));
        // The scope record keeps 10060, so the audit did not touch it.
        assertEquals("10060", Store.load("msplan_matplanscop", 12L).getString("materialattr"));
    }
}
