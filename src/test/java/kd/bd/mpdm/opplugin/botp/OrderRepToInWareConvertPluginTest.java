/*
 * Checks how order-report rows become inbound-warehouse bill rows. Each test reads
 * examples/reporttoinware.json, runs it through Runner.run and searches the printed result for
 * expected field fragments. Row quantities come out both in the base unit (baseqty) and in unit
 * 402 (qty). In every expected row qty is a tenth of baseqty, for example 75 becomes 7.5.
 */
package kd.bd.mpdm.opplugin.botp;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.HashMap;

import org.junit.jupiter.api.Test;

import kd.bos.stub.Runner;

class OrderRepToInWareConvertPluginTest {

    /**
     * Every test starts from this same file and changes only the text it needs, so the file's
     * layout decides which replace calls still match.
     */
    private static String example() throws Exception {
        return Files.readString(Paths.get("examples/reporttoinware.json"));
    }

    @Test
    void aReportRowSplitsIntoItsOpenQualifiedScrapAndReworkRows() throws Exception {
        String out = Runner.run(example());

        // A fragment that ends in "}" also proves that the named field is the last one printed for
        // the bill, so extra fields after it would break the match.
        assertTrue(out.contains("billentry[1].unit=402, billentry[1].receivalqty=75, billentry[1].baseqty=75, "
                + "billentry[1].receivedqty=30, billentry[1].qty=7.5, billentry[1].qtyunit2nd=0, billentry[1].qualitystatus=A}"));
        assertTrue(out.contains("billentry[2].baseqty=3, billentry[2].receivedqty=1, billentry[2].qty=0.3, billentry[2].qtyunit2nd=0, "
                + "billentry[2].qualitystatus=D, billentry[2].invstatus=691928796160567296,"));
        assertTrue(out.contains("billentry[3].baseqty=4, billentry[3].receivedqty=2, billentry[3].qty=0.4, billentry[3].qtyunit2nd=0, "
                + "billentry[3].qualitystatus=B, billentry[3].invstatus=1536101894978546688}"));
        // The trailing newline pins the source link (srcbillid 3, srcbillentryid 31) to the end of
        // its output line.
        assertTrue(out.contains("billentry[1].material=null, billentry[1].srcbillentity=pom_mftorderreport, billentry[1].srcbillid=3, "
                + "billentry[1].srcbillentryid=31}\n"));
    }

    @Test
    void aProcessReportSplitsEachSubEntryRowLinkedToThatRow() throws Exception {
        String out = Runner.run(example());

        // Rows 1 and 2 both link to entry 511 and row 3 to entry 512, so the split happens per
        // sub-entry and each resulting row keeps its own source entry id.
        assertTrue(out.contains("billentry[1].srcbillentryid=511, billentry[1].unit=402, billentry[1].baseunit=401, "
                + "billentry[1].baseqty=8, billentry[1].receivalqty=8, billentry[1].receivedqty=2, billentry[1].qty=0.8, "
                + "billentry[1].qtyunit2nd=0, billentry[1].qualitystatus=A,"));
        assertTrue(out.contains("billentry[2].srcbillentryid=511,"));
        assertTrue(out.contains("billentry[2].qualitystatus=D, billentry[2].invstatus=691928796160567296,"));
        assertTrue(out.contains("billentry[3].srcbillentryid=512,"));
        assertTrue(out.contains("billentry[3].baseqty=4, billentry[3].receivalqty=4, billentry[3].receivedqty=0, "
                + "billentry[3].qty=0.4, billentry[3].qtyunit2nd=0, billentry[3].qualitystatus=B}"));
    }

    @Test
    void quantitiesPassedInTheOptionReplaceTheReportedOnesAndRoundByTheUnit() throws Exception {
        HashMap<String, BigDecimal> values = new HashMap<>();
        values.put("qualifybsqty", new BigDecimal("40.6"));
        // The option value is a Java-serialized HashMap sent as Base64, so the reading side has to
        // deserialize it to get back the BigDecimal under the key "qualifybsqty".
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream os = new ObjectOutputStream(bytes)) {
            os.writeObject(values);
        }
        // Limiting ids to [1] and keying the option by "11" means only that report's row receives
        // the override.
        String out = Runner.run(example().replace("\"ids\": [1, 2, 3],",
                "\"ids\": [1], \"option\": {\"11\": \"" + Base64.getEncoder().encodeToString(bytes.toByteArray()) + "\"},"));

        // The qty of 1.06 is a tenth of 10.6, which is 40.6 less the 30 already received, while
        // baseqty and receivalqty are printed rounded to 11.
        assertTrue(out.contains("billentry[1].receivalqty=11, billentry[1].baseqty=11, billentry[1].receivedqty=30, "
                + "billentry[1].qty=1.06, billentry[1].qtyunit2nd=0, billentry[1].qualitystatus=A}"));
    }
}
