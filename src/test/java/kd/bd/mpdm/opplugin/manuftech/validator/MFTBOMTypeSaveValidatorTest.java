/*
 * Checks the BOM-type save validator. The example file saves type 10 twice, once keeping its
 * number and once renumbering it, and the inline case changes the purpose of one referenced type
 * and one unreferenced type. A refused save must leave the stored record unchanged.
 */
package kd.bd.mpdm.opplugin.manuftech.validator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

import kd.bos.stub.Runner;
import kd.bos.stub.Store;

class MFTBOMTypeSaveValidatorTest {

    @Test
    void renamingPassesAndANewNumberOfAUsedTypeIsRefused() throws Exception {
        String out = Runner.run(Files.readString(Paths.get("examples/bomtype.json")));

        assertTrue(out.contains("bill 10 BT01: passed"));
        assertTrue(out.contains("bill 10 BT09: failed\n    - Error: BOM类型被BOM维护引用，不允许修改BOM类型的编码、用途和配置方式。\n"));
        // The stored number stays BT01 after the refused rename to BT09, so the failed bill was
        // not written.
        assertEquals("BT01", Store.load("mpdm_bomtype", 10L).getString("number"));
    }

    @Test
    void purposeOfAUsedTypeIsKeptAndAnUnusedTypeMayChange() throws Exception {
        // Type 10 is referenced by a pdm_mftbom record through its type field and type 11 is not.
        // Both change purpose from A to B, and only 11 also changes its number, yet 11 passes.
        String out = Runner.run("""
                {"entities": {"pdm_mftbom": {"type": "mpdm_bomtype"}},
                 "records": {"mpdm_bomtype": [{"id": 10, "number": "BT01", "purpose": "A"}, {"id": 11, "number": "BT02", "purpose": "A"}],
                   "pdm_mftbom": [{"id": 1, "type": 10}]},
                 "runs": [{"entity": "mpdm_bomtype", "operation": "save",
                   "bills": [{"id": 10, "number": "BT01", "purpose": "B"}, {"id": 11, "number": "BT09", "purpose": "B"}],
                   "validators": ["kd.bd.mpdm.opplugin.manuftech.validator.MFTBOMTypeSaveValidator"]}]}
                """);

        assertTrue(out.contains("bill 10 BT01: failed"));
        assertTrue(out.contains("bill 11 BT09: passed"));
    }
}
