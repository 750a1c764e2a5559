package kd.bd.mpdm.common.utils;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Null-safe readers of a record's fields: a null record, or a field its type does not have, gives
 * the empty value instead of an exception.
 */
public class DynamicObjDataUtil {

    /**
     * The field's raw value, or null.
     */
    public static Object getDynamicObjectData(DynamicObject obj, String key) {
        if (obj == null || !obj.containsProperty(key)) {
            return null;
        }
        return obj.get(key);
    }

    /**
     * The field's value when it is a record, else null.
     */
    public static DynamicObject getDynamicObjectDynamicObjectData(DynamicObject obj, String key) {
        Object value = getDynamicObjectData(obj, key);
        return value instanceof DynamicObject ? (DynamicObject) value : null;
    }

    /**
     * The field's value as text, or "" when it is absent.
     */
    public static String getDynamicObjectStringData(DynamicObject obj, String key) {
        Object value = getDynamicObjectData(obj, key);
        return value == null ? "" : String.valueOf(value);
    }

    /**
     * The field's value as a boolean; false when it is absent.
     */
    public static Boolean getDynamicObjectBooleanData(DynamicObject obj, String key) {
        return getDynamicObjectData(obj, key) != null && obj.getBoolean(key);
    }

    /**
     * The field's date, or null.
     */
    public static Date getDynamicObjectDateData(DynamicObject obj, String key) {
        return getDynamicObjectData(obj, key) == null ? null : obj.getDate(key);
    }

    /**
     * The field's number, or zero when it is absent.
     */
    public static BigDecimal getDynamicObjectBigDecimalData(DynamicObject obj, String key) {
        return getDynamicObjectData(obj, key) == null ? BigDecimal.ZERO : obj.getBigDecimal(key);
    }
}
