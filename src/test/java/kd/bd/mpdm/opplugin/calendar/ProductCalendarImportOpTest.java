/*
 * Checks the production-calendar import. Each sheet holds a title row, a blank row, a header and
 * another blank row, so data starts at sheet row 5, which is the row number used in the logged
 * errors. A row whose number is blank adds date types to the calendar above it, and any row error
 * in a file keeps all of that file's calendars from being saved.
 */
package kd.bd.mpdm.opplugin.calendar;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Runner;
import kd.bos.stub.Store;

class ProductCalendarImportOpTest {

    /** The imported calendar's day types by date (yyyy-MM-dd). */
    private static Map<String, String> days(String number) {
        // get(0) throws if no calendar has this number, so callers must first know the import
        // saved it.
        DynamicObject calendar = Store.load("mpdm_calendar", new QFilter[]{new QFilter("number", "=", number)}).get(0);
        // The TreeMap keeps the dates in order and keeps only one type per date.
        Map<String, String> days = new TreeMap<>();
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        calendar.getDynamicObjectCollection("dateentry").forEach(d -> days.put(format.format(d.getDate("workdate")), d.getString("datetype")));
        return days;
    }

    @Test
    void aYearWithFreeWeekendsAndHolidaysBecomesOneCalendarAndAMidMonthStartIsLogged() throws Exception {
        String out = Runner.run(Files.readString(Paths.get("examples/calendarimport.json")));

        Map<String, String> days = days("CAL1");
        // 2025 is not a leap year, so a full-year calendar has 365 dated rows.
        assertEquals(365, days.size());
        assertEquals("休息日", days.get("2025-01-04"));
        assertEquals("休息日", days.get("2025-01-05"));
        assertEquals("工作日", days.get("2025-01-06"));
        assertEquals("节假日", days.get("2025-10-02"));
        // 2025 has 52 Saturdays and 52 Sundays, which gives the 104 rest days when both weekend
        // days are free.
        assertEquals(104, days.values().stream().filter("休息日"::equals).count());
        assertTrue(out.contains("startdate=2025-01-01 00:00:00, enddate=2025-12-31 23:59:59}"));
        // Run 2's sheet starts a calendar in the middle of a month, which is logged against sheet
        // row 5.
        assertTrue(out.endsWith("run 2: import mpdm_calendar (kd.bd.mpdm.opplugin.calendar.ProductCalendarImportOp)\n"
                + "  logged: 生产日历引入错误信息：第5行开始日期必须从当月第一天开始。\n"));
    }

    @Test
    void aRowWithoutNumberAddsDateTypesToTheCalendarAboveAndAWeekdayOutsideFreeDaysIsRefused() throws Exception {
        // In C1 only Sunday is a rest day, so Saturday 02-08 stays a workday and Sunday 02-09 is
        // set to holiday by the row below. C2 names a weekday as a holiday, which the import
        // refuses.
        String out = Runner.run("""
                {"entities": {"mpdm_calendar": {"number": "text", "dateentry": {"workdate": "date", "datetype": "text"}}},
                 "runs": [{"entity": "mpdm_calendar", "import": "kd.bd.mpdm.opplugin.calendar.ProductCalendarImportOp", "sheet": [
                   ["Calendars"], [""], ["number", "startdate", "enddate", "datetype"], [""],
                   ["C1", "2025-02-01", "2025-02-28", "休息日=周日"],
                   ["", "", "", "节假日=2025-02-09"]]},
                  {"entity": "mpdm_calendar", "import": "kd.bd.mpdm.opplugin.calendar.ProductCalendarImportOp", "sheet": [
                   ["Calendars"], [""], ["number", "startdate", "enddate", "datetype"], [""],
                   ["C2", "2025-03-01", "2025-03-31", "节假日=周一"]]}]}
                """);

        Map<String, String> days = days("C1");
        assertEquals(28, days.size());
        assertEquals("休息日", days.get("2025-02-02"));
        assertEquals("节假日", days.get("2025-02-09"));
        assertEquals("工作日", days.get("2025-02-08"));
        // Only the rest-day type accepts a weekday, so "节假日=周一" is logged as a parse error.
        assertTrue(out.contains("  logged: 生产日历引入错误信息：第5行休息日类型解析错误，请正确填写。\n"));
        assertTrue(Store.load("mpdm_calendar", new QFilter[]{new QFilter("number", "=", "C2")}).isEmpty());
    }

    @Test
    void aFileWithARowErrorImportsNoneOfItsCalendars() throws Exception {
        // The added CAL3 row starts on 2026-01-15 and sits at sheet row 6 of the same file as
        // CAL1.
        String out = Runner.run(Files.readString(Paths.get("examples/calendarimport.json")).replace(
                "2025-10-02\"]\n", "2025-10-02\"],\n"
                + "[\"CAL3\", \"Calendar 2026\", \"O1\", \"Plant 1\", \"2026-01-15\", \"2026-12-31\", \"休息日=周日\"]\n"));

        assertTrue(out.contains("  logged: 生产日历引入错误信息：第6行开始日期必须从当月第一天开始。\n"));
        // CAL1 has no errors of its own but is not saved, because its file contains a failing row.
        assertTrue(Store.load("mpdm_calendar", new QFilter[]{new QFilter("number", "=", "CAL1")}).isEmpty());
    }
}
