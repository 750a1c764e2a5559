/*
 * String keys under which the modification-time checks record failing selected rows, and getters
 * that group them per operation. Each getter builds a fresh three-element array on every call, so
 * a caller may change the returned array without affecting later calls. The close-time,
 * transmit-time, begin-bookkeeping-date and close-bookkeeping-date groups use disjoint keys. The
 * outsourcing and process transmit groups reuse the general transmit keys.
 */
package kd.bd.mpdm.common.mftorder.consts;

/**
 * 修改时间校验：各校验把不通过的选中行记在这些名称下，每个操作取其中自己的校验名称拼接错误信息。
 */
public class MftOrderModTimeConsts {

    public static final String CLOSE_BIZ_STATUS_FAILS = "closeBizStatusFails";

    public static final String CLOSE_TIME_BLANK_FAILS = "closeTimeBlankFails";

    public static final String CLOSE_TIME_EARLY_FAILS = "closeTimeEarlyFails";

    public static final String TRANSMIT_STATUS_FAILS = "transmitStatusFails";

    public static final String TRANSMIT_TIME_BLANK_FAILS = "transmitTimeBlankFails";

    public static final String TRANSMIT_TIME_LATE_FAILS = "transmitTimeLateFails";

    public static final String BEGIN_BOOK_CLOSED_PERIOD_FAILS = "beginBookClosedPeriodFails";

    public static final String BEGIN_BOOK_AFTER_CLOSE_FAILS = "beginBookAfterCloseFails";

    public static final String BEGIN_BOOK_BLANK_FAILS = "beginBookBlankFails";

    public static final String CLOSE_BOOK_STATUS_FAILS = "closeBookStatusFails";

    public static final String CLOSE_BOOK_CLOSED_PERIOD_FAILS = "closeBookClosedPeriodFails";

    public static final String CLOSE_BOOK_BEFORE_BEGIN_FAILS = "closeBookBeforeBeginFails";

    /**
     * Keys are returned in the order status, blank time, then time-order failure, and the other
     * groups follow the same three-part pattern.
     */
    public static String[] getCloseTimeRowName() {
        return new String[]{CLOSE_BIZ_STATUS_FAILS, CLOSE_TIME_BLANK_FAILS, CLOSE_TIME_EARLY_FAILS};
    }

    public static String[] getTransmitTimeRowName() {
        return new String[]{TRANSMIT_STATUS_FAILS, TRANSMIT_TIME_BLANK_FAILS, TRANSMIT_TIME_LATE_FAILS};
    }

    /**
     * Delegates, so the outsourcing and process variants always yield the same three keys as
     * getTransmitTimeRowName.
     */
    public static String[] getOmTransmitTimeRowName() {
        return getTransmitTimeRowName();
    }

    public static String[] getPropTransmitTimeRowName() {
        return getTransmitTimeRowName();
    }

    public static String[] getBeginbookdateCheckRowsName() {
        return new String[]{BEGIN_BOOK_CLOSED_PERIOD_FAILS, BEGIN_BOOK_AFTER_CLOSE_FAILS, BEGIN_BOOK_BLANK_FAILS};
    }

    public static String[] getClosebookdateCheckRowsName() {
        return new String[]{CLOSE_BOOK_STATUS_FAILS, CLOSE_BOOK_CLOSED_PERIOD_FAILS, CLOSE_BOOK_BEFORE_BEGIN_FAILS};
    }
}
