/*
 * Checks the feature-definition save validator on several entry rules: the code format, a single
 * preferred row, values unique regardless of case, a required value, and numeric precision and
 * sign. Three tests build their input as HEAD plus run objects. A passing numeric value is stored
 * padded to the feature's precision, and the last test removes the entryvalue field declaration
 * from HEAD.
 */
package kd.bd.mpdm.opplugin.prdsel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

import kd.bos.stub.Runner;
import kd.bos.stub.Store;

class FeatureDefinitionSaveValTest {

    /**
     * Shared prefix that declares the feature entity and registers the validator on save, ending
     * with an open runs array. Each test appends its run objects and the closing "]}".
     */
    private static final String HEAD = """
            {"entities": {"feature": {"number": "text", "featuretype": "text", "length": "int", "precision": "int",
               "treeentryentity": {"seq": "int", "entryvalue": "text", "entryvaluename": "text", "isdefaultvalue": "bool"}}},
             "register": [{"entity": "feature", "operation": "save",
                           "validators": ["kd.bd.mpdm.opplugin.prdsel.FeatureDefinitionSaveVal"]}],
             "runs": [
            """;

    @Test
    void twoColourValuesPassAndANumericCodeIsRefused() throws Exception {
        String out = Runner.run(Files.readString(Paths.get("examples/featuredefinition.json")));

        assertTrue(out.contains("bill 30 COLOR: passed"));
        // Bill 31 has the all-digit code 123, which fails the code-format rule.
        assertTrue(out.contains("bill 31 123: failed\n    - Error: “编码”只可以输入字母、阿拉伯数字+下划线“_”+“-”，且不能输入纯数字、纯下划线或纯“-”。\n"));
    }

    @Test
    void refusesASecondPreferredRowAndValuesEqualButForCase() throws Exception {
        // F1 marks both rows as preferred, F2 has Red and RED, and F3 is a type C feature whose
        // only row has no value.
        String out = Runner.run(HEAD + """
                {"entity": "feature", "operation": "save", "bills": [{"id": 1, "number": "F1", "featuretype": "A",
                  "length": 5, "treeentryentity": [{"seq": 1, "entryvalue": "A", "entryvaluename": "a", "isdefaultvalue": true},
                                                   {"seq": 2, "entryvalue": "B", "entryvaluename": "b", "isdefaultvalue": true}]}]},
                {"entity": "feature", "operation": "save", "bills": [{"id": 2, "number": "F2", "featuretype": "A",
                  "length": 5, "treeentryentity": [{"seq": 1, "entryvalue": "Red", "entryvaluename": "r"},
                                                   {"seq": 2, "entryvalue": "RED", "entryvaluename": "R"}]}]},
                {"entity": "feature", "operation": "save", "bills": [{"id": 3, "number": "F3", "featuretype": "C",
                  "treeentryentity": [{"seq": 1}]}]}]}
                """);

        // F1 gets two separate preferred-row errors in this order.
        assertTrue(out.contains("bill 1 F1: failed\n    - Error: 特征定义“F1”的“特征值”只能有一个首选。\n"
                + "    - Error: 同一层级的特征值仅允许一行分录设置为首选。\n"));
        assertTrue(out.contains("bill 2 F2: failed\n    - Error: 特征值应唯一，不区分大小写。\n"));
        assertTrue(out.contains("bill 3 F3: failed\n    - Error: 特征定义“F3”的特征值分录，特征值分录第1行“特征值”必录。\n"));
    }

    @Test
    void numericValuesArePaddedToThePrecisionOrRefusedWhenTooPrecise() throws Exception {
        String out = Runner.run(HEAD + """
                {"entity": "feature", "operation": "save", "bills": [{"id": 1, "number": "LEN", "featuretype": "B",
                  "precision": 2, "treeentryentity": [{"seq": 1, "entryvalue": "1.5"}]}]},
                {"entity": "feature", "operation": "save", "bills": [{"id": 2, "number": "WID", "featuretype": "B",
                  "precision": 2, "treeentryentity": [{"seq": 1, "entryvalue": "1.555"}, {"seq": 2, "entryvalue": "-1"}]}]}]}
                """);

        // BigDecimal.equals compares scale, so the stored value must be exactly "1.50" with two
        // decimals.
        assertEquals(new BigDecimal("1.50"), new BigDecimal(Store.load("feature", 1L)
                .getDynamicObjectCollection("treeentryentity").get(0).getString("entryvalue")));
        // WID row 1 (1.555) has too many decimals and row 2 (-1) is negative. Both errors are
        // reported for one bill.
        assertTrue(out.contains("bill 2 WID: failed\n"
                + "    - Error: 特征定义“WID”的特征值类型为数值且精度为2，特征值分录第1行“特征值”精度有误，请输入正确的“特征值”。\n"
                + "    - Error: 特征定义“WID”的特征值类型为数值，精度为2；请注意，特征值不能为负数；特征值分录第2行“特征值”精度有误，请重新输入。\n"));
    }

    @Test
    void refusesAValueRowWhoseValueIsNull() throws Exception {
        // Removes the entryvalue field declaration from HEAD, so the F3 row carries no declared
        // value. The trailing out argument prints the full output if the assertion fails.
        String out = Runner.run(HEAD.replace("\"entryvalue\": \"text\", ", "") + """
                {"entity": "feature", "operation": "save", "bills": [{"id": 3, "number": "F3", "featuretype": "C",
                  "treeentryentity": [{"seq": 1}]}]}]}
                """);

        assertTrue(out.contains("bill 3 F3: failed\n    - Error: 特征定义“F3”的特征值分录，特征值分录第1行“特征值”必录。\n"), out);
    }
}
