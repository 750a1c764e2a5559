/*
 * Checks that the base data operation plugins stamp who and when on enable, audit and disable, and
 * clear the audit stamp on unaudit. The first test reads its data from the stamps example. The
 * second builds its own entity and registers WorkCenterGroupOp for three operations. It then calls
 * executeOperate directly, so each call goes through the plugin against the records the runner
 * stored. The last test shows that an entity declaring no stamp fields gets none added.
 */
package kd.bd.mpdm.opplugin.routebasedata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.stub.Runner;
import kd.bos.stub.Store;

class BaseTplOpTest {

    @Test
    void stampsEnablerAuditorAndDisablerFromTheExample() throws Exception {
        Runner.run(Files.readString(Paths.get("examples/stamps.json")));

        // The enabler and disabler are checked by user id 1; the auditor is checked by name, which
        // the example gives as Administrator.
        DynamicObject shift = Store.load("mpdm_workshifts", 10L);
        assertEquals(1L, shift.getLong("enableor.id"));
        assertNotNull(shift.getDate("enabletime"));
        DynamicObject audited = Store.load("mpdm_workcentre", 20L);
        assertEquals("Administrator", audited.getString("auditor.name"));
        assertNotNull(audited.getDate("audittime"));
        DynamicObject disabled = Store.load("mpdm_workcentre", 21L);
        assertEquals(1L, disabled.getLong("disableor.id"));
        assertNotNull(disabled.getDate("disabletime"));
    }

    @Test
    void stampsOnlyRecordsInTheMatchingStateAndUnauditClears() throws Exception {
        // Record 7 starts audited with an auditor and an audit time, so unaudit has values to
        // clear. Records 8 and 9 start with enable 0 and status A. Every registered operation uses
        // the same plugin.
        Runner.run("""
                {"user": 1,
                 "entities": {"mpdm_workcentgroup": {"enable": "text", "status": "text", "enableor": "bos_user",
                   "enabletime": "datetime", "auditor": "bos_user", "audittime": "datetime"}},
                 "records": {"bos_user": [{"id": 1, "name": "Administrator"}],
                   "mpdm_workcentgroup": [{"id": 7, "enable": "1", "status": "C", "auditor": 1, "audittime": "2025-01-02"},
                                          {"id": 8, "enable": "0", "status": "A"}, {"id": 9, "enable": "0", "status": "A"}]},
                 "register": [{"entity": "mpdm_workcentgroup", "operation": "enable",
                               "plugins": ["kd.bd.mpdm.opplugin.routebasedata.WorkCenterGroupOp"]},
                              {"entity": "mpdm_workcentgroup", "operation": "save",
                               "plugins": ["kd.bd.mpdm.opplugin.routebasedata.WorkCenterGroupOp"]},
                              {"entity": "mpdm_workcentgroup", "operation": "unaudit",
                               "plugins": ["kd.bd.mpdm.opplugin.routebasedata.WorkCenterGroupOp"]}]}
                """);

        // Save goes through the same plugin but must not set the enabler; only the enable call on
        // record 9 below does.
        OperationServiceHelper.executeOperate("save", "mpdm_workcentgroup", new Object[]{8L}, OperateOption.create());
        assertNull(Store.load("mpdm_workcentgroup", 8L).get("enableor"));
        OperationServiceHelper.executeOperate("enable", "mpdm_workcentgroup", new Object[]{9L}, OperateOption.create());
        assertEquals(1L, Store.load("mpdm_workcentgroup", 9L).getLong("enableor.id"));
        // Unaudit must clear both the auditor and the audit time, not just one of them.
        OperationServiceHelper.executeOperate("unaudit", "mpdm_workcentgroup", new Object[]{7L}, OperateOption.create());
        assertNull(Store.load("mpdm_workcentgroup", 7L).get("auditor"));
        assertNull(Store.load("mpdm_workcentgroup", 7L).get("audittime"));
    }

    @Test
    void entityWithoutStampFieldsIsLeftAlone() throws Exception {
        // No entity definition is given for mpdm_workshifts, so the record carries only id and
        // enable.
        Runner.run("""
                {"user": 1,
                 "records": {"mpdm_workshifts": [{"id": 10, "enable": "1"}]},
                 "runs": [{"entity": "mpdm_workshifts", "operation": "enable", "ids": [10],
                           "plugins": ["kd.bd.mpdm.opplugin.routebasedata.WorkShiftOp"]}]}
                """);

        // containsProperty is used instead of a null check, so the test needs the field to be
        // absent, not merely empty.
        assertEquals(false, Store.load("mpdm_workshifts", 10L).containsProperty("enableor"));
    }
}
