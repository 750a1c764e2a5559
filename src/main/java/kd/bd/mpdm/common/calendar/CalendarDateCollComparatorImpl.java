package kd.bd.mpdm.common.calendar;

import java.util.Comparator;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Orders the date rows (dateentry) of a calendar setting by their date (workdate), earliest
 * first; rows without a date come last.
 */
public class CalendarDateCollComparatorImpl implements Comparator<DynamicObject> {

    @Override
    public int compare(DynamicObject a, DynamicObject b) {
        return Comparator.nullsLast(Comparator.<Date>naturalOrder()).compare(a.getDate("workdate"), b.getDate("workdate"));
    }
}
