/*
 * Checks the operations that change an order line's close time and start booking date. The new
 * date goes in the option variable modCloseTimeOp, and the chosen rows go in
 * billAndSelectRowMapList as JSON. The date moves a book date into the org's open period, is
 * refused when it is out of range or later than downstream bills, and fails silently when no
 * loaded line matches.
 */
package kd.bd.mpdm.opplugin.manufacturemodel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.stub.Runner;
import kd.bos.stub.Store;

class OrderModTimeOpTest {

    private static JSONObject example() throws Exception {
        return JSON.parseObject(Files.readString(Paths.get("examples/ordermodtime.json")));
    }

    /**
     * Reloads order 1 on each call, so the returned line shows what is stored after the last
     * operation.
     */
    private static DynamicObject line(int index) {
        return Store.load("pom_mftorder", 1L).getDynamicObjectCollection("treeentryentity").get(index);
    }

    /**
     * Both operation keys read the date from modCloseTimeOp. The seq given is the zero-based
     * index, and index 1 is reported as 第2行.
     */
    private static String modify(String opKey, String date, int index) {
        OperateOption option = OperateOption.create();
        option.setVariableValue("modCloseTimeOp", date);
        option.setVariableValue("billAndSelectRowMapList", "[{\"pkValue\": \"1\", \"entryId\": \"" + line(index).getPkValue()
                + "\", \"seq\": " + index + "}]");
        return OperationServiceHelper.executeOperate(opKey, "pom_mftorder", new Object[]{1L}, option).getMessage();
    }

    @Test
    void closeTimeMovesTheCloseBookDateIntoTheOpenPeriodAndABadDateStopsTheOperation() throws Exception {
        String out = Runner.run(example().toJSONString());

        // The earlier close time is kept as set, but its book date is moved forward.
        assertEquals("2025-03-01 08:00:00", line(0).getString("closetime"));
        // the org's books are closed up to 2025-03-05
        assertEquals("2025-03-06 00:00:00", line(0).getString("closebookdate"));
        assertTrue(out.contains("operation failed: 生产工单修改关闭时间/下达时间数据转换异常，操作终止。\n"));
        assertEquals("2025-03-08 00:00:00", line(1).getString("beginbookdate"));
    }

    @Test
    void aSelectedRowThatNoLoadedLineMatchesChangesNothing() throws Exception {
        // toJSONString prints without spaces, which is why the search text has no space after the
        // colon.
        String out = Runner.run(example().toJSONString().replace("\"entryId\":\"101\"", "\"entryId\":\"999\""));

        assertTrue(out.contains("run 1: modclosetimeop pom_mftorder\n  bill 1 MO1: passed\nrun 2:"));
        assertEquals("2025-03-10 10:00:00", line(0).getString("closetime"));
    }

    @Test
    void closeTimeNeedsAClosedLineAndNoEarlierWork() throws Exception {
        Runner.run(example().toJSONString());

        assertEquals("第2行业务状态不为关闭，不允许修改关闭时间。；关闭时间不能早于下达、开工、完工时间。",
                modify("modclosetimeop", "2025-03-01 08:00:00", 1));
        assertEquals("", modify("modclosetimeop", "2025-03-10 00:00:00", 0));
        // 03-10 is already after the closed books (03-05), so the close book date equals the close
        // time.
        assertEquals("2025-03-10 00:00:00", line(0).getString("closebookdate"));
    }

    @Test
    void beginBookDateStaysInTheOpenPeriodAndNotAfterDownstreamBills() throws Exception {
        JSONObject file = example();
        // Feed order 80 has book date 03-07 and is linked through manuentryid 102, so it is a
        // downstream bill for one order line.
        file.getJSONObject("entities").put("im_mdc_mftfeedorder", JSON.parseObject("{\"bookdate\": \"date\"}"));
        file.getJSONObject("records").put("im_mdc_mftfeedorder", JSON.parseArray(
                "[{\"id\": 80, \"bookdate\": \"2025-03-07\", \"billentry\": [{\"id\": 81, \"manuentryid\": 102}]}]"));
        file.put("runs", List.of());
        Runner.run(file.toJSONString());

        assertEquals("第2行开工记账日期不能早于组织当前记账期间。", modify("modbeginbookdateop", "2025-03-04 00:00:00", 1));
        assertEquals("第2行已开工或存在下游库存单据，开工记账日期不能为空。", modify("modbeginbookdateop", "", 1));
        // 03-08 is later than the downstream 03-07, so it is refused.
        assertEquals("第2行分录，当前修改后的工单记账日期（2025-03-08）大于下游单据的最小记账日期（2025-03-07），修改失败。",
                modify("modbeginbookdateop", "2025-03-08 00:00:00", 1));
        // None of the three failed calls writes a date.
        assertNull(line(1).getDate("beginbookdate"));
    }
}
