/*
 * Checks how engineering-change impact records become operation-plan change bills. Each test runs
 * examples/xmanftech.json, with text replaced where needed, and matches fragments of the printed
 * bills and conversion errors. Operation rows are marked B when they change an existing operation
 * of plan 500 and A when they are new. The bill number comes either from the bos_coderule serial
 * or, when no code rule is present, from the bill id.
 */
package kd.bd.mpdm.opplugin.botp;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

import kd.bos.stub.Runner;

class SfcXManftechBotpConvertPluginTest {

    private static String example() throws Exception {
        return Files.readString(Paths.get("examples/xmanftech.json"));
    }

    @Test
    void anImpactRecordBecomesAChangeBillOfItsPlanWithTheChangedAndNewOperations() throws Exception {
        String out = Runner.run(example());

        // This operation row carries the plan's entry id 5011 and gets change type B, so it is an
        // edit of an existing operation.
        assertTrue(out.contains("oprentryentity[1].oprqty=10, oprentryentity[1].oprno=10, oprentryentity[1].oprworkcenter=602, "
                + "oprentryentity[1].oprentryid=5011, oprentryentity[1].oprdescription=Cut, oprentryentity[1].oprmanftechid=500, "
                + "oprentryentity[1].oprstatus=D, oprentryentity[1].seq=1, oprentryentity[1].oprchangetype=B,"));
        // The new Pack operation has no oprentryid in the fragment and gets change type A.
        assertTrue(out.contains("oprentryentity[2].oprdescription=Pack, oprentryentity[2].oprmanftechid=500, oprentryentity[2].seq=2, "
                + "oprentryentity[2].oprchangetype=A, billno=XMT-1,"));
        assertTrue(out.contains("baseqty=10, plantype=null, transactiontype=null, bdproject=null, mftentryseq=101, material=301,"));
        // The bill number XMT-1 is built from the rule's prefix and serial, and the rule's serial
        // is written back from 0 to 1.
        assertTrue(out.contains("proentryentity[1].processseqname=Main, proentryentity[1].processseq=1, proentryentity[1].seq=1, "
                + "proentryentity[1].prochangetype=B, proentryentity[1].promanftechid=500, proentryentity[1].proentryid=5001, "
                + "proentryentity[1].proorderentryid=101}\n  changed bos_coderule 1: [serial: 0 -> 1]\n"));
        // The last converted bill fails because its plan id field is empty after conversion (no
        // mapping configured), and the failure is the final output line.
        assertTrue(out.endsWith("convert failed: 工程变更影响记录-工序计划变更单转换后的工序计划ID字段为空，可能是没有配置该字段的映射关系。\n"));
    }

    @Test
    void aChangeBillMustNameOnePlanAndOneSequence() throws Exception {
        // Row 12 is moved to plan 501 and sequence 2, and row 21 gets plan 500 with an empty
        // sequence, so two separate checks are triggered.
        String out = Runner.run(example().replace("{\"id\": 12, \"manftech\": 500, \"processseq\": \"1\"",
                "{\"id\": 12, \"manftech\": 501, \"processseq\": \"2\"").replace("{\"id\": 21, \"processseq\": \"1\"",
                "{\"id\": 21, \"manftech\": 500, \"processseq\": \"\""));

        // Rows from plans 500 and 501 that land in one bill are refused with a message listing
        // both ids.
        assertTrue(out.contains("convert failed: 工程变更影响记录-工序计划变更单转换后存在多个工序计划ID数据[500, 501]，可能是没有分单处理。\n"));
        assertTrue(out.endsWith("convert failed: 工程变更影响记录-工序计划变更单转换后的工序序列字段为空，可能是没有配置该字段的映射关系。\n"));
    }

    @Test
    void configuredFieldsKeepThePlansValueAndABillWithoutCodeRuleIsNumberedByItsId() throws Exception {
        // Replacing the code rule with a noupdatefields parameter for oprworkcenter tests both
        // configured fields and numbering without a rule in one run.
        String out = Runner.run(example().replace("\"bos_coderule\": [{\"id\": 1, \"entity\": \"sfc_xmanftech\", \"prefix\": \"XMT-\", \"serial\": 0}]",
                "\"bos_billparam\": [{\"id\": 1, \"entity\": \"sfc_manftech\", \"number\": \"noupdatefields\", \"value\": \"oprworkcenter\"}]"));

        // Because oprworkcenter is listed in noupdatefields, it keeps the plan's 601 instead of
        // the record's 602.
        assertTrue(out.contains("oprentryentity[1].oprno=10, oprentryentity[1].oprworkcenter=601, oprentryentity[1].oprentryid=5011,"));
        assertTrue(out.contains("billno=xsfc_100003,"));
    }
}
