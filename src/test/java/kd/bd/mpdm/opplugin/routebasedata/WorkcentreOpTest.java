/*
 * Saves work centres and checks what save refuses. In the example, WC01 passes and WC02 is refused
 * because its second production row has a capacity group count that is not above zero. The second
 * test shows three cases: a location without a warehouse is refused, a warehouse with location
 * management on needs a location, and a warehouse with it off passes on its own.
 */
package kd.bd.mpdm.opplugin.routebasedata;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

import kd.bos.stub.Runner;

class WorkcentreOpTest {

    @Test
    void validWorkCentreSavesAndAZeroCapacityRowIsRefused() throws Exception {
        String out = Runner.run(Files.readString(Paths.get("examples/workcentre.json")));

        assertTrue(out.contains("bill 20 WC01: passed"));
        assertTrue(out.contains("bill 21 WC02: failed\n    - Error: 生产属性第2行“产能组数”必须大于0。\n"));
    }

    @Test
    void locationNeedsWarehouseAndALocationManagedWarehouseNeedsLocation() throws Exception {
        // Warehouse 7 has location management on and warehouse 6 has it off. Bill A gives only
        // location 8, B only warehouse 7, and C only warehouse 6.
        String out = Runner.run("""
                {"entities": {"mpdm_workcentre": {"number": "text", "warehouse": "bd_warehouse", "location": "bd_location",
                   "entryproduct": {"capagroupnum": "int"}}},
                 "records": {"bd_warehouse": [{"id": 7, "isopenlocation": true}, {"id": 6, "isopenlocation": false}],
                   "bd_location": [{"id": 8}]},
                 "register": [{"entity": "mpdm_workcentre", "operation": "save",
                               "plugins": ["kd.bd.mpdm.opplugin.routebasedata.WorkcentreOp"]}],
                 "runs": [{"entity": "mpdm_workcentre", "operation": "save", "bills": [
                   {"id": 1, "number": "A", "location": 8}, {"id": 2, "number": "B", "warehouse": 7},
                   {"id": 3, "number": "C", "warehouse": 6}]}]}
                """);

        assertTrue(out.contains("bill 1 A: failed\n    - Error: 请先填写“仓库”。\n"));
        assertTrue(out.contains("bill 2 B: failed\n    - Error: 仓库启用了仓位管理，“库位”必填。\n"));
        assertTrue(out.contains("bill 3 C: passed"));
    }
}
