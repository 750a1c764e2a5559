/*
 * Tests merge on pom_mftorder and MergeOrderCheckHelper.checkStock, which compares component lists
 * and throws KDBizException on a mismatch. The first two tests use examples/ordermerge.json. The
 * second adds one blocking record per rule. The third only loads the records with Runner.load and
 * builds lists in memory with list().
 */
package kd.bd.mpdm.opplugin.manufacturemodel.validator;

import static kd.bd.mpdm.opplugin.manufacturemodel.validator.OrderUnAuditOnAddValTest.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bd.mpdm.opplugin.ordermerge.validator.MergeOrderCheckHelper;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.stub.Runner;

class OrderMergeValidatorTest {

    @Test
    void ordersOfOneOrgMergeOtherwiseOrdersAndListsAreRefused() throws Exception {
        String out = Runner.run(Files.readString(Paths.get("examples/ordermerge.json")));

        // MO1 and MO2 belong to the same organization and merge.
        assertTrue(out.contains("run 1: merge pom_mftorder\n  bill 1 MO1: passed\n  bill 2 MO2: passed\n"));
        assertTrue(out.contains("bill 3 MO3: failed\n    - Error: 生产组织不相同，无法生成合并工单。\n"));
        // Run 4 calls checkStock directly, and its exception message appears as a failed call.
        assertTrue(out.contains("run 4: call kd.bd.mpdm.opplugin.ordermerge.validator.MergeOrderCheckHelper.checkStock\n"
                + "  call failed: 组件清单合并失败，“生产组织”不一致。\n"));
    }

    @Test
    void mergedIssuedChangedOrOperatedOrdersAreRefused() throws Exception {
        Runner.run(Files.readString(Paths.get("examples/ordermerge.json")));
        // A merge bill already has MO1 as its source.
        save("pom_ordermerge", "{entryentity: [{srcorderid: 1, srcbillno: 'MO1'}]}");
        // A plan for order 1 has an operation in status D.
        save("sfc_manftech", "{manufactureorderid: 1, oprentryentity: [{oprstatus: 'D'}]}");
        save("pom_mftstock", "{billno: 'MO2-1', orderid: '2'}");
        // List MO2-1 has a change bill in status A.
        save("pom_xmftstock", "{billstatus: 'A', stockentry: [{stockno: 'MO2-1'}]}");
        // An audited feed bill refers to order entry 21.
        save("im_mdc_mftfeedorder", "{billstatus: 'C', billentry: [{manuentryid: 21}]}");
        OperateOption option = OperateOption.create();
        // The selected rows mix a string id "1" and a number 2.
        option.setVariableValue("billSelectRowList", "[\"1\", 2]");

        assertEquals("已存在合并工单，无法合并。\n事务类型启用工序管理，工序状态不为“创建”、“计划”或者“计划确认”时，无法合并。\n"
                + "工单对应组件清单中存在未审核的组件清单变更单，无法合并。\n生产工单存在审核状态的生产领料单、生产退料单或者生产补料单，无法合并。",
                OperationServiceHelper.executeOperate("merge", "pom_mftorder", new Object[]{1L, 2L}, option).getMessage());
    }

    @Test
    void listRowsAreComparedWithinOneComponentAndParentFlag() throws Exception {
        Runner.load(JSON.parseObject(Files.readString(Paths.get("examples/ordermerge.json"))));
        // Rows with the same material but a different parent id (0 and 7) are compared in separate
        // groups, so the qtytype difference raises nothing.
        DynamicObject first = list("{billno: 'L1', org: 100, stockentry: [{seq: 1, materialid: 30, qtytype: 'A', pid: 0}]}");
        MergeOrderCheckHelper.checkStock(new DynamicObject[]{first,
                list("{billno: 'L2', org: 100, stockentry: [{seq: 2, materialid: 30, qtytype: 'B', pid: 7}]}")});
        DynamicObject other = list("{billno: 'L3', org: 100, stockentry: [{seq: 2, materialid: 30, qtytype: 'B', pid: 0}]}");
        // With both rows at pid 0 the qtytype difference is reported against row 2.
        assertEquals("组件清单合并失败，组件明细第2行分录“用量类型”不一致。",
                assertThrows(KDBizException.class, () -> MergeOrderCheckHelper.checkStock(new DynamicObject[]{first, other})).getMessage());
    }

    /**
     * Builds a pom_mftstock object from JSON without saving it.
     */
    private static DynamicObject list(String json) {
        return Runner.toObject(EntityMetadataCache.getDataEntityType("pom_mftstock"), JSON.parseObject(json));
    }
}
