/*
 * Runs the route-sync operation on the example file and checks plan 1500000000000000401 through
 * its process and operation rows. The first test checks the temp-saved plan: it takes the route's
 * sequence, its operation set, and work center, quantity and accounting org. It also checks that
 * plan ...402 fails with a status error. The second test makes a kept operation reuse a number the
 * route adds, and checks that the sync fails and leaves the rows as they were.
 */
package kd.bd.mpdm.opplugin.manuftech;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.Runner;
import kd.bos.stub.Store;

class ManuftechSyncProcessrouteOpTest {

    /**
     * Id of the only plan whose rows the helpers below read.
     */
    private static final long PLAN = 1500000000000000401L;

    private static JSONObject example() throws Exception {
        return JSON.parseObject(Files.readString(Paths.get("examples/manftechsync.json")));
    }

    /**
     * Reloads the plan on every call and returns one field per row in stored order, so the
     * assertions also check row order.
     */
    private static List<String> rows(String entry, String field) {
        return Store.load("sfc_manftech", PLAN).getDynamicObjectCollection(entry).stream()
                .map(row -> row.getString(field)).collect(Collectors.toList());
    }

    @Test
    void aTempSavedPlanTakesTheRoutesSequencesAndOperationsAndASubmittedOneIsRefused() throws Exception {
        String out = Runner.run(example().toJSONString());

        // The second plan in the example is refused as a whole, and only the status error is
        // expected for it.
        assertTrue(out.contains("bill 1500000000000000402 MO1-2: failed\n    - Error: 单据状态不为暂存。\n"));
        assertEquals(List.of("1"), rows("proentryentity", "processseq"));
        // 30 is no longer on the route and is dropped, 20 is added, the started 40 stays
        assertEquals(List.of("10", "20", "40"), rows("oprentryentity", "oprno"));
        // Status per row lines up with the oprno list above: 10 is B, the added 20 is A, and the
        // kept 40 is E.
        assertEquals(List.of("B", "A", "E"), rows("oprentryentity", "oprstatus"));
        // The first operation row takes its work center and quantity from the route.
        DynamicObject turn = Store.load("sfc_manftech", PLAN).getDynamicObjectCollection("oprentryentity").get(0);
        assertEquals(List.of("21", "20"), List.of(turn.getString("oprworkcenter"), turn.getString("oprqty")));
        assertEquals("100", Store.load("sfc_manftech", PLAN).getString("accountingorg"));
    }

    @Test
    void aLockedOperationWithTheNumberOfANewRouteOperationStopsTheSync() throws Exception {
        JSONObject file = example();
        // Renumbers the third stored operation row to 20, which collides with the 20 the route
        // would add.
        file.getJSONObject("records").getJSONArray("sfc_manftech").getJSONObject(0).getJSONArray("oprentryentity")
                .getJSONObject(2).put("oprno", "20");
        String out = Runner.run(file.toJSONString());

        assertTrue(out.contains("    - Error: MO1-1:同步后存在同一序列相同工序号的数据，同步失败。\n"));
        // The stored order 10, 30, 20 is unchanged, showing that the failed sync wrote nothing.
        assertEquals(List.of("10", "30", "20"), rows("oprentryentity", "oprno"));
    }
}
