/*
 * Tests delete on pom_mftorder, which also deletes the order's component list, with
 * examples/orderdelete.json. The second test loads the data with no bills to run, then adds
 * records through the save helper shared with OrderUnAuditOnAddValTest and deletes order 1 after
 * each step. Records from earlier steps stay in place, so each expected message reflects all of
 * them.
 */
package kd.bd.mpdm.opplugin.manufacturemodel.validator;

import static kd.bd.mpdm.opplugin.manufacturemodel.validator.OrderUnAuditOnAddValTest.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.stub.Operations;
import kd.bos.stub.Runner;
import kd.bos.stub.Store;

class OrderDeleteOnPushValTest {

    @Test
    void orderAndItsListAreDeletedAPushedOrderIsRefused() throws Exception {
        String out = Runner.run(Files.readString(Paths.get("examples/orderdelete.json")));

        assertTrue(out.contains("bill 1 MO1: passed"));
        assertNull(Store.load("pom_mftorder", 1L));
        // List 301 is removed together with order 1.
        assertNull(Store.load("pom_mftstock", 301L));
        assertTrue(out.contains("bill 2 MO2: failed\n    - Error: 存在下游单据，不能删除。\n"));
        assertNotNull(Store.load("pom_mftorder", 2L));
    }

    @Test
    void childOrdersMayBeDownstreamUndeletableListsSplitsAndPlansBlock() throws Exception {
        // An empty ids list loads the data without deleting anything.
        Runner.run(Files.readString(Paths.get("examples/orderdelete.json")).replace("\"ids\": [1, 2]", "\"ids\": []"));
        // Order 5 is a child of order 1 (parentorderid 1), linked downstream of it.
        save("pom_mftorder", "{id: 5, billno: 'MO5', parentorderid: 1}");
        save("botp_billlink", "{sbillentity: 'pom_mftorder', sbillid: 1, tbillentity: 'pom_mftorder', tbillid: 5}");
        // A change bill on list row MO1-1, together with the validator registered on list delete,
        // makes the automatic list deletion fail.
        save("pom_xmftstock", "{billno: 'XS1', stockentry: [{stockno: 'MO1-1'}]}");
        Operations.register("pom_mftstock", "delete", "删除", List.of(),
                List.of("kd.bd.mpdm.opplugin.stockchange.validator.StockUnAuditTplOpValidator"));
        assertEquals("工单（编号：MO1）的第1行分录，组件清单自动删除失败：存在组件清单变更单，不允许反审核。", delete());
        assertNotNull(Store.load("pom_mftorder", 1L));

        // A split log on entry 11 blocks the delete.
        save("pom_mftorder_splitlog", "{srcentryid: 11, billstatus: 'A'}");
        assertEquals("生产工单存在拆分，不允许删除。", delete());

        // Order 6 has parentorderid 0, so its link counts as a downstream bill, and plan 401 in
        // status B is not draft.
        save("pom_mftorder", "{id: 6, billno: 'MO6', parentorderid: 0}");
        save("botp_billlink", "{sbillentity: 'pom_mftorder', sbillid: 1, tbillentity: 'pom_mftorder', tbillid: 6}");
        save("sfc_manftech", "{id: 401, billno: 'P1', billstatus: 'B', manufactureorderid: 1}");
        assertEquals("存在下游单据，不能删除。\n对应的工序计划存在非暂存状态，pom_mftorder删除失败。", delete());
    }

    private static String delete() {
        OperateOption option = OperateOption.create();
        // manustock names the component-list entity for the delete.
        option.setVariableValue("manustock", "pom_mftstock");
        return OperationServiceHelper.executeOperate("delete", "pom_mftorder", new Object[]{1L}, option).getMessage();
    }
}
