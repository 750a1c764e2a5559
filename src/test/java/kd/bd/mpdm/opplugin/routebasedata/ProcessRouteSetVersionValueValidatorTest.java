/*
 * Exercises route version handling on pdm_route, using the routeversion example edited as fastjson
 * objects. With versioning on, R1 gets version V1, which points back at route 1001. R2, in Plant
 * 2, is refused because that organization has not finished version initialization. Other variants
 * remove one stored route row, or turn material versions on so that several bills in one batch are
 * numbered in turn.
 */
package kd.bd.mpdm.opplugin.routebasedata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Runner;
import kd.bos.stub.Store;

class ProcessRouteSetVersionValueValidatorTest {

    @Test
    void versionIsMadeWhereVersioningIsOnAndRefusedBeforeInitialization() throws Exception {
        String out = Runner.run(Files.readString(Paths.get("examples/routeversion.json")));

        assertTrue(out.contains("bill 1001 R1: passed"));
        // routeversion is a reference, so its name and route are read from the loaded version
        // record.
        DynamicObject version = Store.load("pdm_route", 1001L).getDynamicObject("routeversion");
        assertEquals("V1", version.getString("name"));
        assertEquals(1001L, version.getLong("route"));
        assertTrue(out.contains("bill 1002 R2: failed\n    - Error: 组织“Plant 2”还未完成版本初始化，请先在工艺路线维护列表进行“版本初始化”操作。\n"));
    }

    @Test
    void historyWithOneVersionAMaterialMarksTheOrganizationInitialized() throws Exception {
        JSONObject file = example();
        // Removes the second row of the raw t_pdm_route table, so the stored history for the
        // material has one version.
        file.getJSONObject("tables").getJSONArray("t_pdm_route").remove(1);
        JSONObject secondRoute = file.getJSONArray("runs").getJSONObject(1);
        // Only the second run is kept, so R2 is submitted on its own against the reduced history.
        file.put("runs", new JSONArray(List.of(secondRoute)));
        String out = Runner.run(file.toJSONString());

        assertTrue(out.contains("bill 1002 R2: passed"));
        // The initialization flag is stored as a record numbered 101_initend whose value reads
        // true.
        List<DynamicObject> flags = Store.load("pdm_routeversioninitset", new QFilter("number", "=", "101_initend").toArray());
        assertEquals("true", flags.get(0).getString("value"));
        // R2 passes without being given a version.
        assertNull(Store.load("pdm_route", 1002L).get("routeversion"));
    }

    @Test
    void materialVersionsNumberOnAcrossTheBatchAndAGivenVersionIsOnlySynced() throws Exception {
        JSONObject file = example();
        file.getJSONObject("records").remove("pdm_paramset");
        file.getJSONObject("records").getJSONArray("bd_material").getJSONObject(0).put("isenablematerialversion", true);
        // An existing version V9 for material 30 in org 100 lets the third bill name it by id 95.
        file.getJSONObject("records").put("pdm_routeversion",
                JSON.parseArray("[{\"id\": 95, \"name\": \"V9\", \"createorg\": 100, \"material\": 30}]"));
        JSONObject run = file.getJSONArray("runs").getJSONObject(0);
        JSONObject bill = run.getJSONArray("bills").getJSONObject(0);
        JSONObject second = (JSONObject) bill.clone();
        // Three bills share everything but their id; only 1003 names a version.
        second.put("id", 1002);
        JSONObject given = (JSONObject) bill.clone();
        given.put("id", 1003);
        given.put("routeversion", 95);
        run.getJSONArray("bills").addAll(List.of(second, given));
        file.put("runs", new JSONArray(List.of(run)));
        String out = Runner.run(file.toJSONString());

        assertTrue(out.contains("bill 1001 R1: passed") && out.contains("bill 1002 R1: passed"), out);
        List<String> names = List.of(1001L, 1002L, 1003L).stream()
                .map(id -> Store.load("pdm_route", id).getString("routeversion.name")).collect(Collectors.toList());
        // The two bills without a version get V2 and V3 in batch order, so numbering carries on
        // across the batch. The given V9 is kept.
        assertEquals(List.of("V2", "V3", "V9"), names);
        // Naming a version also sets the route's version field to its id, 95.
        assertEquals(95L, Store.load("pdm_route", 1003L).getLong("version"));
    }

    /**
     * Each call reparses the file, so a test can change the result without affecting the others.
     */
    private static JSONObject example() throws Exception {
        return JSON.parseObject(Files.readString(Paths.get("examples/routeversion.json")));
    }
}
