package kd.bd.mpdm.common.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Date helpers: months are 1-based, times are in the default time zone.
 */
public class DateUtils {

    /**
     * The same day at 00:00:00.000 (min) or at 23:59:59.000 (max).
     */
    public static Date getMinMaxDate(Date date, boolean min) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, min ? 0 : 23);
        calendar.set(Calendar.MINUTE, min ? 0 : 59);
        calendar.set(Calendar.SECOND, min ? 0 : 59);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    /**
     * The first day of the month, 00:00.
     */
    public static Date getFirstDayOfMonth(int year, int month) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(year, month - 1, 1);
        return calendar.getTime();
    }

    /**
     * The last day of the month, 00:00.
     */
    public static Date getLastDayOfMonth(int year, int month) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(year, month - 1, 1);
        calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
        return calendar.getTime();
    }

    /**
     * The day of the month.
     */
    public static int getDay(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * The month, 1 to 12.
     */
    public static int getMonth(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar.get(Calendar.MONTH) + 1;
    }

    /**
     * The same day at 00:00:00.000.
     */
    public static Date getShortDate(Date date) {
        return getMinMaxDate(date, true);
    }

    /**
     * The date plus the days, the time kept.
     */
    public static Date getAddDate(Date date, int days) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.DAY_OF_MONTH, days);
        return calendar.getTime();
    }

    /**
     * The day as "yyyy-MM-dd".
     */
    public static String transDate(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd").format(date);
    }
}
