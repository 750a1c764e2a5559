/*
 * Tests unaudit on pom_mftorder with examples/orderunaudit.json. The second test loads the data
 * with no bills to run, adds records one at a time and unaudits order 1 after each. Earlier
 * records stay, so later messages build on them.
 */
package kd.bd.mpdm.opplugin.manufacturemodel.validator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.stub.Runner;
import kd.bos.stub.Store;

class OrderUnAuditOnAddValTest {

    @Test
    void planOrderIsUnauditedTransmittedSplitOrPushedOnesAreRefused() throws Exception {
        String out = Runner.run(Files.readString(Paths.get("examples/orderunaudit.json")));

        assertTrue(out.contains("bill 1 MO1: passed"));
        // The unaudited MO1 goes back to status A.
        assertEquals("A", Store.load("pom_mftorder", 1L).getString("billstatus"));
        assertTrue(out.contains("bill 2 MO2: failed\n    - Error: 第1行分录不是“计划”或“计划确认”状态。\n"));
        assertTrue(out.contains("bill 3 MO3: failed\n    - Error: 生产工单审核状态时存在拆分，不允许反审核。\n"));
        assertTrue(out.contains("bill 4 MO4: failed\n    - Error: 存在下游单据，不能反审核。\n"));
    }

    @Test
    void componentListsPushedOrPastSavedBlockUnauditOnlyWhenTheTypeSaysSo() throws Exception {
        Runner.run(Files.readString(Paths.get("examples/orderunaudit.json")).replace("\"ids\": [1, 2, 3, 4]", "\"ids\": []"));
        // A split log not audited does not block unaudit; a list audited does not either, as the
        // transaction type builds lists on audit.
        save("pom_mftorder_splitlog", "{srcentryid: 11, billstatus: 'A'}");
        assertEquals("", unaudit());

        // With isauditstock false, a list that is not draft blocks the unaudit.
        save("mpdm_transactproduct", "{id: 5, number: 'TP01', isauditstock: false, isaudittechnis: true}");
        assertEquals("对应的生产组件清单存在非暂存状态，生产工单反审核失败。", unaudit());

        // List 301 has a downstream bill, and order 1 links to list 301, so two messages are
        // expected.
        save("botp_billlink", "{sbillentity: 'pom_mftstock', sbillid: 301, tbillentity: 'im_mdc_mftproorder', tbillid: 502}");
        save("botp_billlink", "{sbillentity: 'pom_mftorder', sbillid: 1, tbillentity: 'pom_mftstock', tbillid: 301}");
        assertEquals("对应的组件清单已生成下游单据，不允许反审核。\n存在下游单据，不能反审核。", unaudit());
    }

    /** Stores a record given as JSON, as the runner's file gives it. */
    static void save(String entity, String json) {
        // Converts the relaxed JSON into an entity object with Runner.toObject and stores it
        // directly with Store.save.
        Store.save(Runner.toObject(EntityMetadataCache.getDataEntityType(entity), JSON.parseObject(json)));
    }

    private static String unaudit() {
        return OperationServiceHelper.executeOperate("unaudit", "pom_mftorder", new Object[]{1L}, OperateOption.create()).getMessage();
    }
}
