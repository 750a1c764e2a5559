package kd.bd.mpdm.common.utils;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Helpers for the ids of referenced records.
 */
public class MpdmDyObjUtils {

    /**
     * The id of a loaded record or a bare Long id; null for anything else.
     */
    public static Long getDyObjId(Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getLong("id");
        }
        return value instanceof Long ? (Long) value : null;
    }

    public static boolean isNotEmptyId(Long id) {
        return id != null && id != 0L;
    }
}
