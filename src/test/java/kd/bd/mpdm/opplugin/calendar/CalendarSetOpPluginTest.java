/*
 * Checks the calendar-set save plugin. It runs examples/calendarset.json, then reloads set 300 to
 * check the number and name built from blanks, the date rows that are sorted and kept in step with
 * the calendar, and a bill refused for having no workshop.
 */
package kd.bd.mpdm.opplugin.calendar;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.Runner;
import kd.bos.stub.Store;

class CalendarSetOpPluginTest {

    @Test
    void blankNumberAndNameAreBuiltAndDateRowsSortedAndSyncedWithTheCalendar() throws Exception {
        String out = Runner.run(Files.readString(Paths.get("examples/calendarset.json")));

        // Reading from Store shows what was saved, not just what was printed.
        DynamicObject set = Store.load("mpdm_calendarset", 300L);
        assertEquals("A_O1", set.getString("number"));
        assertEquals("A_Plant 1", set.getString("name"));
        SimpleDateFormat day = new SimpleDateFormat("MM-dd");
        StringBuilder rows = new StringBuilder();
        // Each row is turned into "seq MM-dd type;" so that order, dates and types are all checked
        // by one string comparison.
        for (DynamicObject row : set.getDynamicObjectCollection("entryentity").get(0).getDynamicObjectCollection("dateentry")) {
            rows.append(row.getInt("seq")).append(' ').append(day.format(row.getDate("workdate"))).append(' ')
                    .append(row.getString("datetype")).append(';');
        }
        // The hand-changed rows (03-03 holiday, 03-01 workday) are kept; the calendar fills the others.
        assertEquals("1 03-01 工作日;2 03-02 休息日;3 03-03 节假日;4 03-04 工作日;", rows.toString());
        // Bill 301 fails because its object type is workshop and the workshop field is empty.
        assertTrue(out.endsWith("bill 301 B_WS: failed\n    - Error: 当使用对象类型为车间时，车间字段必录。\n"));
    }
}
