/*
 * Tests the change bill validators on pom_xmftstock and the list unaudit validator. Saving links
 * the lead row to its list and sets the bill's transaction type and org; it also requires
 * over-issue control. Submit reports a missing list number, an unaudited change bill on the same
 * material, and a work-order row that is not released and normal. It warns when demand is below
 * the issued quantity. Save refuses an unknown list, and a modify row whose component differs from
 * the list, unless the aduittosave option is 1. Most tests reuse the example's records with their
 * own runs.
 */
package kd.bd.mpdm.opplugin.stockchange.validator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.Runner;
import kd.bos.stub.Store;

class StockChangeValidatorTest {

    @Test
    void leadRowIsLinkedToItsListAndOverIssueControlIsRequired() throws Exception {
        String out = Runner.run(Files.readString(Paths.get("examples/stockchange.json")));

        // XS02 is refused on save while XS01 passes and is then submitted by the second run.
        assertTrue(out.contains("bill 1 XS01: passed\n  bill 2 XS02: failed\n    - Error: 第1行分录“超发控制”必填。\n"));
        assertTrue(out.contains("run 2: submit pom_xmftstock\n  bill 1 XS01: passed"));
        DynamicObject bill = Store.load("pom_xmftstock", 1L);
        DynamicObject row = bill.getDynamicObjectCollection("stockentry").get(0);
        // The lead row is linked by list id 40 and list entry 401, and the bill takes transaction
        // type 5 and org 1.
        assertEquals("40", row.getString("stockid"));
        assertEquals(401L, row.getLong("stockentryid"));
        assertEquals(5L, bill.getLong("transactiontypeid"));
        assertEquals(1L, bill.getLong("org"));
    }

    @Test
    void submitReportsMissingListOtherChangeBillHungUpLineAndLowDemand() throws Exception {
        // Run 1 saves XS01, an unaudited modify change on row 1 of list MS01 for material 30. Run
        // 2 submits XS03, whose first row points at that list row with a demand of 3 and whose
        // second row carries only the list number.
        JSONObject file = example("""
                [{"entity": "pom_xmftstock", "operation": "save", "bills": [{"id": 1, "billno": "XS01", "stockentry": [
                   {"islead": true, "stockno": "MS01", "stockentryseq": "1", "entrychangetype": "B", "materialid": 30,
                    "issuemode": "A", "isbackflush": "A", "overissuecontrl": "B", "supplyorgid": 1}]}]},
                 {"entity": "pom_xmftstock", "operation": "submit", "bills": [{"id": 3, "billno": "XS03", "org": 1,
                   "stockentry": [{"stockno": "MS01", "stockid": "40", "stockentryid": 401, "materielmasterid": 30,
                                   "demandqty": 3}, {"stockno": "MS01"}]}]}]
                """);
        // Setting the work-order row's business status to B makes row [1] fail the
        // released-and-normal rule.
        file.getJSONObject("records").getJSONArray("pom_mftorderentry").getJSONObject(0).put("bizstatus", "B");
        String out = Runner.run(file.toJSONString());

        // All four findings arrive on one bill in this order, the last as a warning rather than an
        // error.
        assertTrue(out.contains("bill 3 XS03: failed\n    - Error: 第[2]行分录的组件清单编号不存在。\n"
                + "    - Error: 第[1]行对应的组件清单分录物料[M-BOLT]存在未审核的组件清单变更单[XS01]。\n"
                + "    - Error: 第[1]条分录对应的工单行，行状态须满足：计划状态为“下达”，业务状态为“正常”。\n"
                + "    - Warning: 第[1]行对应的需求数量小于已领数量。\n"));

        // The same file run again with ismftstockctrlbusexe false for app pom and org 1 no longer
        // reports the open change bill, so that check follows the parameter.
        file.getJSONObject("records").put("bos_appparam", JSON.parseArray(
                "[{\"appid\": \"pom\", \"org\": 1, \"number\": \"ismftstockctrlbusexe\", \"value\": false}]"));
        assertFalse(Runner.run(file.toJSONString()).contains("存在未审核的组件清单变更单"));
    }

    @Test
    void saveRefusesAnUnknownListAndAModifiedComponentUnlessAuditSaves() throws Exception {
        // XS03 names list MS09, which is not stored. XS04 modifies row 1 of MS01 with material 31,
        // which differs from the list's component.
        String bills = """
                [{"id": 3, "billno": "XS03", "transactiontypeid": 5, "stockentry": [{"islead": true, "stockno": "MS09",
                   "issuemode": "A", "isbackflush": "A", "overissuecontrl": "B", "supplyorgid": 1}]},
                 {"id": 4, "billno": "XS04", "stockentry": [{"islead": true, "stockno": "MS01", "stockentryseq": "1",
                   "entrychangetype": "B", "materialid": 31, "issuemode": "A", "isbackflush": "A", "overissuecontrl": "B",
                   "supplyorgid": 1}]}]""";
        // The same bills are saved twice: first plainly, then with aduittosave 1 in the option,
        // which lets both pass.
        String out = Runner.run(example("[{\"entity\": \"pom_xmftstock\", \"operation\": \"save\", \"bills\": " + bills
                + "}, {\"entity\": \"pom_xmftstock\", \"operation\": \"save\", \"option\": {\"aduittosave\": 1}, \"bills\": "
                + bills + "}]").toJSONString());

        assertTrue(out.contains("bill 3 XS03: failed\n    - Error: 组件清单（MS09）在系统中不存在，请检查数据。\n"));
        assertTrue(out.contains("bill 4 XS04: failed\n    - Error: 第1行分录数据：当变更方式为修改时，变更单的“组件编码”必须与组件清单的“组件编码”一致。\n"));
        assertTrue(out.contains("run 2: save pom_xmftstock\n  bill 3 XS03: passed\n  bill 4 XS04: passed\n"));
    }

    @Test
    void saveWithoutTransactionTypeReportsTheUnknownList() throws Exception {
        // XS03 here has no transaction type, and the unknown list is still reported with the same
        // message.
        String out = Runner.run(example("""
                [{"entity": "pom_xmftstock", "operation": "save", "bills": [{"id": 3, "billno": "XS03", "stockentry": [
                   {"islead": true, "stockno": "MS09", "issuemode": "A", "isbackflush": "A", "overissuecontrl": "B",
                    "supplyorgid": 1}]}]}]""").toJSONString());

        assertTrue(out.contains("bill 3 XS03: failed\n    - Error: 组件清单（MS09）在系统中不存在，请检查数据。\n"));
    }

    @Test
    void unauditIsRefusedOnlyForListsAChangeBillOfTheirFamilyNames() throws Exception {
        String out = Runner.run(Files.readString(Paths.get("examples/stockunaudit.json")));

        assertTrue(out.contains("bill 40 MS01: passed\n  bill 41 MS02: failed\n    - Error: 存在组件清单变更单，不允许反审核。\n"));

        // A pom change bill names MS02 and an om change bill names OS01. Unaudit on om_mftstock
        // passes MS02 and refuses OS01, so only change bills of the list's own family count.
        out = Runner.run("""
                {"records": {"om_mftstock": [{"id": 50, "billno": "MS02"}, {"id": 51, "billno": "OS01"}],
                   "pom_xmftstock": [{"id": 1, "billno": "XS01", "stockentry": [{"stockno": "MS02"}]}],
                   "om_xmftstock": [{"id": 2, "billno": "XO01", "stockentry": [{"stockno": "OS01"}]}]},
                 "runs": [{"entity": "om_mftstock", "operation": "unaudit", "ids": [50, 51],
                   "validators": ["kd.bd.mpdm.opplugin.stockchange.validator.StockUnAuditTplOpValidator"]}]}
                """);
        assertTrue(out.contains("bill 50 MS02: passed\n  bill 51 OS01: failed\n"));
    }

    /** The stock change example's data with other runs. */
    private static JSONObject example(String runs) throws Exception {
        // Keeps the example's entities and records but replaces all of its runs.
        JSONObject file = JSON.parseObject(Files.readString(Paths.get("examples/stockchange.json")));
        file.put("runs", JSON.parseArray(runs));
        return file;
    }
}
