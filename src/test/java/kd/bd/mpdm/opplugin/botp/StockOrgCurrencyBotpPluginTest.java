/*
 * Checks the conversion plugin that fills request bills with the requesting department, the
 * accounting org, the settlement currency and the unpicked quantities. Each test runs
 * examples/stockbotp.json, changes the org, bill type or records where needed, and matches the
 * fields printed at the end of each bill. The last test switches to return-apply bills and adds an
 * org relation and an inspection configuration, so that a quality org and a check-back flag are
 * set.
 */
package kd.bd.mpdm.opplugin.botp;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

import kd.bos.stub.Runner;

class StockOrgCurrencyBotpPluginTest {

    private static String example() throws Exception {
        return Files.readString(Paths.get("examples/stockbotp.json"));
    }

    @Test
    void theBillGetsTheUsersMainDepartmentInTheOrgTheCompanyItsCurrencyAndTheUnpickedQuantity() throws Exception {
        String out = Runner.run(example());

        // The first bill gets department 11, while the second bill's user has no main department
        // in its org, so applydept stays null. Both bills take company 5 as the accounting org and
        // its currency 7.
        assertTrue(out.contains("billentry[1].unpickqty=7, billentry[1].unpickbaseqty=7, applydept=11, accountorg=5, settlecurrency=7}"));
        assertTrue(out.contains("billentry[1].unpickqty=4, billentry[1].unpickbaseqty=4, applydept=null, accountorg=5, settlecurrency=7}"));
    }

    @Test
    void aBillWhoseOrgHasNoCompanyIsConvertedWithoutAnAccountingOrg() throws Exception {
        // Removing the company from Plant 2 leaves the second bill's org without a company.
        String out = Runner.run(example().replace("\"name\": \"Plant 2\", \"company\": 5}", "\"name\": \"Plant 2\"}"));

        assertTrue(out.contains("billentry[1].unpickqty=7, billentry[1].unpickbaseqty=7, applydept=11, accountorg=5, settlecurrency=7}"));
        // The fragment ends at accountorg=null, so no settlecurrency is printed at all when no
        // company is found.
        assertTrue(out.contains("billentry[1].unpickqty=4, billentry[1].unpickbaseqty=4, applydept=null, accountorg=null}"));
    }

    @Test
    void aReturnApplyRowGetsAQualityOrgAndIsCheckedBackWhenTheInventoryOrgInspectsTheMaterial() throws Exception {
        // The added bos_org_relation maps org 1 to org 3, and the inspection configuration for
        // material master 301 (status C, enabled, nocheckflag false) gives the inventory org an
        // inspection rule.
        String out = Runner.run(example().replace("im_mdc_mftreqbill", "im_mdc_mftreturnapplybill")
                .replace("\"mapping\": {", "\"mapping\": {\"invorg\": \"org\", \"billentry.materielmasterid\": \"stockentry.materialid\", ")
                .replace("\"records\": {", "\"records\": {\n"
                        + "\"bos_org_relation\": [{\"id\": 1, \"fromorg\": 1, \"fromview\": \"05\", \"toorg\": 3, \"toview\": \"06\"}],\n"
                        + "\"bd_inspecttype\": [{\"id\": 9, \"number\": \"qcpp-005_S\"}],\n"
                        + "\"bd_inspect_cfg\": [{\"id\": 1, \"masterid\": 301, \"status\": \"C\", \"enable\": \"1\", \"createorg\": 1, "
                        + "\"entryentity\": [{\"id\": 1, \"inspecttype\": 9, \"nocheckflag\": false}]}],")
                .replace("\"entities\": {", "\"entities\": {\n\"bd_inspect_cfg\": {\"masterid\": \"bd_material\", "
                        + "\"entryentity\": {\"inspecttype\": \"bd_inspecttype\", \"nocheckflag\": \"bool\"}},"));

        // Both rows take org 3 as the quality org, but only the first row gets checkback=true.
        assertTrue(out.contains("billentry[1].qcorg=3, billentry[1].checkback=true, billentry[1].unpickqty=7"));
        assertTrue(out.contains("billentry[1].qcorg=3, billentry[1].unpickqty=4"));
    }
}
