package kd.bd.mpdm.common.utils;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Comparisons of field values between two bills.
 */
public class CommonUtils {

    /**
     * Both empty, or the same record (equal primary keys).
     */
    public static boolean isEqualsDynamicObject(DynamicObject a, DynamicObject b) {
        if (a == null || b == null) {
            return a == b;
        }
        return a.getPkValue().equals(b.getPkValue());
    }

    /**
     * Equal texts; null and "" count as the same.
     */
    public static boolean isEqualsString(String a, String b) {
        return (a == null ? "" : a).equals(b == null ? "" : b);
    }

    public static boolean isEqualsBoolean(boolean a, boolean b) {
        return a == b;
    }
}
