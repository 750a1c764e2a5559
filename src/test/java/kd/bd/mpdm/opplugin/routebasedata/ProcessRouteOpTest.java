/*
 * Checks the route operation plugin. Submit renumbers process rows, fills their validity dates,
 * and refuses an operation number that is not a positive integer of at most four digits, as well
 * as a blank name. Audit writes source entry ids and unaudit clears the audit stamp. Disable and
 * enable switch the enable flag and the canceler stamp. Save orders the rows of pdm_route, while
 * rows of pdm_ecoroute keep the order they were given.
 */
package kd.bd.mpdm.opplugin.routebasedata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.Runner;
import kd.bos.stub.Store;

class ProcessRouteOpTest {

    @Test
    void submitSortsAndFillsDatesAndRefusesBadNumberAndEmptyName() throws Exception {
        String out = Runner.run(Files.readString(Paths.get("examples/processroute.json")));

        assertTrue(out.contains("bill 1001 R1: passed"));
        assertTrue(out.contains("bill 1002 R2: failed\n    - Error: 工序序列“1”下工序“0010”工序号不合法，请输入4位或4位以内的正整数。\n"));
        assertTrue(out.contains("bill 1003 R3: failed\n    - Error: 工艺路线名称不能为空。\n"));
        List<DynamicObject> rows = Store.load("pdm_route", 1001L).getDynamicObjectCollection("processentry");
        // After submit, the rows read back as seq 1 with number 10 and seq 2 with number 20.
        assertEquals(List.of("1:10", "2:20"), rows.stream().map(r -> r.getInt("seq") + ":" + r.getString("operationno")).collect(Collectors.toList()));
        assertNotNull(rows.get(0).getDate("entryvaliddate"));
        // A row given no end date gets 2999-12-31 00:00:00 as its invalid date.
        assertEquals("2999-12-31 00:00:00", rows.get(0).getString("entryinvaliddate"));
    }

    @Test
    void auditSetsSourceEntryIdsAndUnauditClearsTheStamp() throws Exception {
        String out = Runner.run(Files.readString(Paths.get("examples/routeaudit.json")));

        // One audit changes the row's source entry id, the status from B to C, and the auditor to
        // user 1 together.
        assertTrue(out.contains("processentry[1].srcopentryid: null -> 11, status: B -> C, auditor: null -> 1"));
        // Disable sets enable from 1 to 0 and stamps the canceler with user 1; the next run,
        // enable, reverses both.
        assertTrue(out.contains("run 3: disable pdm_route\n  bill 10 R1: passed\n  changed pdm_route 10: [enable: 1 -> 0, canceler: null -> 1"));
        assertTrue(out.contains("run 4: enable pdm_route\n  bill 10 R1: passed\n  changed pdm_route 10: [enable: 0 -> 1, canceler: 1 -> null"));
        DynamicObject route = Store.load("pdm_route", 10L);
        // After all runs, the second row's source entry id is 7 and the audit stamp is gone.
        assertEquals(7L, route.getDynamicObjectCollection("processentry").get(1).getLong("srcopentryid"));
        assertNull(route.get("auditor"));
        assertNull(route.get("audittime"));
    }

    @Test
    void saveOrdersBySequenceThenNumberKeepsGivenDatesAndLeavesEcoRoutesAlone() throws Exception {
        // The rows are given out of order: sequence 2 comes before sequence 1, and within sequence
        // 1, number 100 comes before 20. Only the third row brings its own valid date.
        String rows = """
                [{"parent": "2", "operationno": "10"}, {"parent": "1", "operationno": "100"},
                 {"parent": "1", "operationno": "20", "entryvaliddate": "2025-01-01"}]""";
        // Both entities share this definition, so the only difference between the two runs is the
        // entity key.
        String entry = "{\"unit\": \"bd_measureunits\", \"processentry\": {\"seq\": \"int\", \"entryvaliddate\": \"datetime\", \"entryinvaliddate\": \"datetime\"}}";
        Runner.run("""
                {"entities": {"pdm_route": %s, "pdm_ecoroute": %s},
                 "runs": [{"entity": "pdm_route", "operation": "save",
                           "plugins": ["kd.bd.mpdm.opplugin.routebasedata.ProcessRouteOp"],
                           "bills": [{"id": 1, "number": "R1", "name": "Route", "processtype": "C", "unit": 5, "processentry": %s}]},
                          {"entity": "pdm_ecoroute", "operation": "save",
                           "plugins": ["kd.bd.mpdm.opplugin.routebasedata.ProcessRouteOp"],
                           "bills": [{"id": 2, "number": "E1", "processentry": %s}]}]}
                """.formatted(entry, entry, rows, rows));

        List<DynamicObject> sorted = Store.load("pdm_route", 1L).getDynamicObjectCollection("processentry");
        // Sorting is by parent sequence, then by number as an integer: 20 precedes 100, which text
        // order would reverse. The seq field is then renumbered 1, 2, 3.
        assertEquals(List.of("1 1/20", "2 1/100", "3 2/10"), sorted.stream()
                .map(r -> r.getInt("seq") + " " + r.getString("parent") + "/" + r.getString("operationno")).collect(Collectors.toList()));
        // The row that came with 2025-01-01 keeps it instead of getting a filled-in date.
        assertEquals("2025-01-01 00:00:00", sorted.get(0).getString("entryvaliddate"));
        List<DynamicObject> eco = Store.load("pdm_ecoroute", 2L).getDynamicObjectCollection("processentry");
        // The eco route keeps the input order 10, 100, 20, yet its first row still gets an invalid
        // date.
        assertEquals(List.of("10", "100", "20"), eco.stream().map(r -> r.getString("operationno")).collect(Collectors.toList()));
        assertNotNull(eco.get(0).getDate("entryinvaliddate"));
    }
}
