package kd.bd.mpdm.common.calendar.impl;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import kd.bd.mpdm.common.calendar.CalendarDateCollComparatorImpl;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Keeps the date rows of the production calendar settings ("mpdm_calendarset") in step with their
 * calendars. Each row of a setting's entryentity names a calendar; its dateentry rows hold that
 * calendar's days (workdate, datetype, entrycalendar). Rows changed by hand (entrymodifydate set)
 * are kept as they are and win over the calendar's day of the same date.
 */
public class CalendarServiceImpl {

    private static final CalendarServiceImpl INSTANCE = new CalendarServiceImpl();

    public static CalendarServiceImpl getInstance() {
        return INSTANCE;
    }

    /**
     * Syncs the rows of one setting after it is saved (setId, calendarId 0), or the rows of every
     * setting naming a calendar after that calendar changes (calendarId, setId 0). A source ending
     * in "unsubmit" or "disable" takes the calendar's days out of the settings instead.
     */
    public void syncCalendar(Long calendarId, Long setId, String source) {
        boolean remove = source.endsWith("unsubmit") || source.endsWith("disable");
        QFilter filter = setId != 0L ? new QFilter("id", "=", setId) : new QFilter("entryentity.calendar", "=", calendarId);
        DynamicObject[] sets = BusinessDataServiceHelper.load("mpdm_calendarset", "entryentity.dateentry", new QFilter[]{filter});
        for (DynamicObject set : sets) {
            for (DynamicObject entry : set.getDynamicObjectCollection("entryentity")) {
                DynamicObject calendar = entry.getDynamicObject("calendar");
                if (calendar != null && (setId != 0L || calendarId.equals(calendar.getPkValue()))) {
                    syncDates(entry.getDynamicObjectCollection("dateentry"), calendar, remove);
                }
            }
        }
        SaveServiceHelper.save(sets);
    }

    private void syncDates(DynamicObjectCollection dates, DynamicObject calendar, boolean remove) {
        dates.removeIf(row -> row.getDate("entrymodifydate") == null);
        Set<Date> modified = new HashSet<>(16);
        dates.forEach(row -> modified.add(row.getDate("workdate")));
        for (DynamicObject day : calendar.getDynamicObjectCollection("dateentry")) {
            if (!remove && !modified.contains(day.getDate("workdate"))) {
                DynamicObject row = new DynamicObject(dates.getDynamicObjectType());
                row.set("workdate", day.getDate("workdate"));
                row.set("datetype", day.get("datetype"));
                row.set("entrycalendar", calendar);
                dates.add(row);
            }
        }
        dates.sort(new CalendarDateCollComparatorImpl());
        for (int i = 0; i < dates.size(); i++) {
            dates.get(i).set("seq", Integer.valueOf(i + 1));
        }
    }
}
