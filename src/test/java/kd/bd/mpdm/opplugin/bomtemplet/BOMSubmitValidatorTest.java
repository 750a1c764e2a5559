/*
 * Checks BOM submit validation through Runner. It covers the quantity written from numerator and
 * denominator under the unit's rounding, the version and auxiliary property requirements, and a
 * zero denominator. Two tests share the DATA scenario, and the third changes one value in it by
 * text replacement.
 */
package kd.bd.mpdm.opplugin.bomtemplet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.stub.Runner;
import kd.bos.stub.Store;

class BOMSubmitValidatorTest {

    /**
     * Units 40 and 41 both have precision 2 but differ in precisionaccount. Material 23 enables
     * versions while type 10 has isversion false. Material 24 has two production info records, and
     * only the one created by org 100, the bills' creating org, requires the auxiliary property.
     */
    private static final String DATA = """
            {"entities": {"bd_material": {"isuseauxpty": "bool", "isenablematerialversion": "bool"},
               "bd_materialmftinfo": {"masterid": "bd_material", "createorg": "bos_org"},
               "pdm_mftbom": {"createorg": "bos_org", "materialid": "bd_material", "type": "mpdm_bomtype",
                 "version": "pdm_bomversion", "auxproperty": "bd_auxproperty",
                 "entry": {"entrymaterial": "bd_material", "entryunit": "bd_measureunits", "entryqtynumerator": "decimal",
                           "entryqtydenominator": "decimal", "entryqty": "decimal"}}},
             "records": {"bos_org": [{"id": 100}, {"id": 101}],
               "bd_measureunits": [{"id": 40, "precision": 2, "precisionaccount": "1"},
                                   {"id": 41, "precision": 2, "precisionaccount": "2"}],
               "bd_material": [{"id": 20, "number": "M1"}, {"id": 22, "number": "C1"},
                               {"id": 23, "number": "M3", "isenablematerialversion": true},
                               {"id": 24, "number": "M4", "isuseauxpty": true}],
               "bd_materialmftinfo": [{"id": 34, "masterid": 24, "createorg": 101, "isbompauxattmust": false},
                                      {"id": 35, "masterid": 24, "createorg": 100, "isbompauxattmust": true}],
               "mpdm_bomtype": [{"id": 10, "purpose": "A", "isversion": false}]},
             "register": [{"entity": "pdm_mftbom", "operation": "submit",
               "validators": ["kd.bd.mpdm.opplugin.bomtemplet.BOMSubmitValidator",
                              "kd.bd.mpdm.opplugin.bomtemplet.BOMAuxpropertyValidator"]}],
             "runs": [{"entity": "pdm_mftbom", "operation": "submit", "bills": [
               {"id": 1, "number": "B1", "createorg": 100, "materialid": 20, "type": 10, "entry": [
                 {"entrymaterial": 22, "entrytype": "A", "entryqtynumerator": 1, "entryqtydenominator": 3, "entryunit": 40},
                 {"entrymaterial": 22, "entrytype": "A", "entryqtynumerator": 2, "entryqtydenominator": 3, "entryunit": 41}]},
               {"id": 3, "number": "B3", "createorg": 100, "materialid": 23, "type": 10, "entry": [
                 {"entrymaterial": 22, "entrytype": "A", "entryqtynumerator": 1, "entryqtydenominator": 1, "entryunit": 40}]},
               {"id": 4, "number": "B4", "createorg": 100, "materialid": 24, "type": 10, "entry": [
                 {"entrymaterial": 22, "entrytype": "A", "entryqtynumerator": 1, "entryqtydenominator": 1, "entryunit": 40}]}]}]}
            """;

    @Test
    void quantityIsWrittenFromTheRatioAndEmptyComponentsAreRefused() throws Exception {
        // The example file is a different scenario from DATA; its bill 2 is expected to fail on an
        // empty component entry.
        String out = Runner.run(Files.readString(Paths.get("examples/bomsubmit.json")));

        assertTrue(out.contains("bill 1 B1: passed"));
        // 0.34 is the stored quantity of the first row of the example file's bill 1.
        assertEquals(new BigDecimal("0.34"), Store.load("pdm_mftbom", 1L).getDynamicObjectCollection("entry").get(0).getBigDecimal("entryqty"));
        assertTrue(out.contains("bill 2 B2: failed\n    - Error: 组件分录不能为空。\n"));
    }

    @Test
    void unitRoundingVersionAndAuxPropertyOfTheCreatingOrg() throws Exception {
        String out = Runner.run(DATA);

        DynamicObjectCollection rows = Store.load("pdm_mftbom", 1L).getDynamicObjectCollection("entry");
        // Here 1/3 with unit 40 is stored as 0.33, and 2/3 with unit 41 is stored as 0.66, not
        // 0.67.
        assertEquals(new BigDecimal("0.33"), rows.get(0).getBigDecimal("entryqty"));
        assertEquals(new BigDecimal("0.66"), rows.get(1).getBigDecimal("entryqty"));
        // B3's material 23 enables versions and B3 gives no version, so the version number is
        // required even though type 10 has isversion false.
        assertTrue(out.contains("bill 3 B3: failed\n    - Error: 请填写“版本号”。\n"));
        // B4 belongs to org 100, whose production info 35 for M4 requires the auxiliary property;
        // info 34 of org 101 would not.
        assertTrue(out.contains("bill 4 B4: failed\n    - Error: 产品编码“M4”启用了辅助属性，请填写“辅助属性”。\n"));
    }

    @Test
    void zeroDenominatorIsARowErrorAndTheBatchGoesOn() throws Exception {
        // Only B1's second row changes to denominator 0. The replaced text must match DATA
        // exactly, otherwise nothing changes and the test fails.
        String out = Runner.run(DATA.replace("\"entryqtydenominator\": 3, \"entryunit\": 41", "\"entryqtydenominator\": 0, \"entryunit\": 41"));

        // The error names row 2, counted from one, and the B4 assertion shows that later bills are
        // still validated.
        assertTrue(out.contains("bill 1 B1: failed\n    - Error: 组件分录第2行,“用量分母”不能为0。\n"));
        assertTrue(out.contains("bill 4 B4: failed\n    - Error: 产品编码“M4”启用了辅助属性，请填写“辅助属性”。\n"));
    }
}
