package kd.bd.mpdm.opplugin.manufacturemodel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.Runner;
import kd.bos.stub.Store;

class StockUpdateOpTest {

    @Test
    void listIsRebuiltFromTheCurrentBomAndOtherTypesOrDownstreamChangesAreRefused() throws Exception {
        String out = Runner.run(Files.readString(Paths.get("examples/stockupdate.json")));

        assertTrue(out.contains("bill 200 MO1-1: passed"));
        DynamicObjectCollection rows = Store.load("pom_mftstock", 200L).getDynamicObjectCollection("stockentry");
        // The rebuilt list holds four rows.
        assertEquals(4, rows.size());
        // the manual row stays and goes last; the component added to the BOM is expanded: 1 / 2 x 10
        assertEquals(34L, rows.get(0).getLong("materialid"));
        // Collection order is not seq order: the manual row is first in storage but is numbered 4,
        // the last.
        assertEquals(4, rows.get(0).getInt("seq"));
        assertEquals(33L, rows.get(3).getLong("materialid"));
        assertEquals(3, rows.get(3).getInt("seq"));
        assertEquals(new BigDecimal("5"), rows.get(3).getBigDecimal("demandqty"));
        // A list that is not of the BOM-expansion type is refused.
        assertTrue(out.contains("bill 201 MO1-2: failed\n    - Error: 用料清单不为“按BOM展开”，更新失败。\n"));
        // A list that already has downstream bills is refused.
        assertTrue(out.contains("bill 202 MO1-3: failed\n    - Error: 下游单据存在，更新失败。\n"));
    }

    @Test
    void pushedHungUpNotExpandedOrSplitLinesAreRefused() throws Exception {
        Runner.run(Files.readString(Paths.get("examples/stockupdate.json")));
        // A botp_billlink with list 200 as its source makes the list count as pushed.
        DynamicObject link = BusinessDataServiceHelper.newDynamicObject("botp_billlink");
        link.set("sbillentity", "pom_mftstock");
        link.set("sbillid", 200L);
        SaveServiceHelper.save(new DynamicObject[]{link});
        assertEquals("存在下游单据，更新失败。", update());

        // The link is removed so that the next checks see only the order-line condition.
        Store.delete("botp_billlink", link.getPkValue());
        assertEquals("工单的业务状态不为“正常”，更新失败。", update("bizstatus", "B"));
        // bizstatus goes back to A in the same call, so only noextendbom blocks this update.
        assertEquals("生产工单行的“不展开BOM”为是，更新失败。", update("bizstatus", "A", "noextendbom", true));
        // The expected text is built from the list entity's display name read at run time, so it
        // follows whatever locale value the metadata gives.
        assertEquals("拆分过的" + Store.load("pom_mftstock", 200L).getDataEntityType().getDisplayName().getLocaleValue()
                + "不允许更新组件清单，更新失败。", update("noextendbom", false, "totalsplitqty", 5));
    }

    /** Sets the values on order line 101 and updates list 200; returns the messages. */
    private static String update(Object... values) {
        DynamicObject order = Store.load("pom_mftorder", 1L);
        // Values are read as name/value pairs, so the count must be even; an odd count reads past
        // the array and throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < values.length; i += 2) {
            order.getDynamicObjectCollection("treeentryentity").get(0).set((String) values[i], values[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{order});
        return OperationServiceHelper.executeOperate("updatestock", "pom_mftstock", new Object[]{200L}, OperateOption.create()).getMessage();
    }
}
