package kd.bd.mpdm.common.consts;

/**
 * Texts of the production calendar import: the date types a calendar's days take (typed as
 * "<type>=date1,date2" in the uploaded sheet) and the cell texts of the weekday rest flags.
 */
public class CalendarConsts {

    /** 休息日: the free-day type; in the sheet it also takes the weekday names 周日 … 周六. */
    public static final String IMPORT_FREEDAY = "休息日";

    /** 节假日: the holiday type. */
    public static final String IMPORT_HOLIDAY = "节假日";

    /** 工作日: the type of every day no type names. */
    public static final String IMPORT_WORKDAY = "工作日";

    /** A weekday that is a rest day. */
    public static final String FREEDAY_TRUE = "true";

    /** A weekday that is not a rest day. */
    public static final String FREEDAY_FALSE = "false";
}
