package kd.bd.mpdm.opplugin.manuftech;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.stub.Runner;
import kd.bos.stub.Store;

class CreateManftechBillTest {

    /**
     * Each call reads and parses the file again, so a test may change its copy without touching
     * another test. The path is resolved against the working directory.
     */
    private static JSONObject example() throws Exception {
        return JSON.parseObject(Files.readString(Paths.get("examples/manftechcreate.json")));
    }

    /**
     * Returns every sfc_manftech record whose mftentryseq equals the given line id. An empty list
     * means the line has no plan.
     */
    private static List<DynamicObject> plansOf(long lineId) {
        return Store.load("sfc_manftech", new QFilter[]{new QFilter("mftentryseq", "=", lineId)});
    }

    @Test
    void auditMakesTheLinesPlanFromItsRouteAndTransmitReleasesIt() throws Exception {
        String out = Runner.run(example().toJSONString());

        // The output check only covers the bill result; whether a plan was created is checked
        // through the store below.
        assertTrue(out.contains("bill 2 MO2: passed\n"));
        DynamicObject plan = plansOf(101L).get(0);
        // Compares header and first process-row fields as one list, so a failure shows all three
        // values together.
        assertEquals(List.of("MO1-1", "C", "1101"), List.of(plan.getString("billno"), plan.getString("billstatus"),
                plan.getDynamicObjectCollection("proentryentity").get(0).getString("sourceseqid")));
        List<DynamicObject> oprs = plan.getDynamicObjectCollection("oprentryentity");
        // Order matters: the route's operations must appear as 10 then 20, not merely both be
        // present.
        assertEquals(List.of("10", "20"), List.of(oprs.get(0).getString("oprno"), oprs.get(1).getString("oprno")));
        assertEquals(List.of("D", "D"), List.of(oprs.get(0).getString("oprstatus"), oprs.get(1).getString("oprstatus")));
        // Only the second operation is expected to carry a row in actsubentryentity.
        assertEquals(1, oprs.get(1).getDynamicObjectCollection("actsubentryentity").size());
        assertTrue(plansOf(102L).isEmpty());
    }

    @Test
    void anOrderAlreadyMergedGetsNoPlanAndDeletingAnOrderDeletesItsPlan() throws Exception {
        JSONObject file = example();
        // Adds a delete registration carrying the plan plugin, so the direct executeOperate call
        // below runs through it.
        file.getJSONArray("register").add(JSON.parseObject("{\"entity\": \"pom_mftorder\", \"operation\": \"delete\", "
                + "\"parameters\": {\"operateKey\": \"delete\"}, \"plugins\": [\"kd.bd.mpdm.opplugin.manuftech.CreateManftechBill\"]}"));
        Runner.run(file.toJSONString());
        OperationServiceHelper.executeOperate("delete", "pom_mftorder", new Object[]{1L}, OperateOption.create());
        assertTrue(plansOf(101L).isEmpty());

        // Starts from a fresh copy, so the delete registration added above is absent here.
        file = example();
        // Gives the first line the same source bill number as the merge entry's srcbillno, which
        // is what marks the line as already merged.
        file.getJSONObject("records").getJSONArray("pom_mftorder").getJSONObject(0).getJSONArray("treeentryentity")
                .getJSONObject(0).put("sourcebillnumber", "SRC1");
        file.getJSONObject("records").put("pom_ordermerge", JSON.parseArray(
                "[{\"id\": 70, \"entryentity\": [{\"id\": 71, \"srcbillno\": \"SRC1\"}]}]"));
        Runner.run(file.toJSONString());
        assertTrue(plansOf(101L).isEmpty());
    }
}
