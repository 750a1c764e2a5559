package kd.bos.dataentity.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * Stand-in for the platform: copies of records.
 */
public class OrmUtils {

    /**
     * A deep copy of a record or row (entry rows copied); with clearPk the copy and its rows have no
     * id, as new records.
     */
    public static Object clone(Object obj, boolean onlyDbProperty, boolean clearPk) {
        DynamicObject copy = ((DynamicObject) obj).copy();
        if (clearPk) {
            clearIds(copy);
        }
        return copy;
    }

    private static void clearIds(DynamicObject obj) {
        obj.set("id", null);
        obj.rawValues().values().forEach(v -> {
            if (v instanceof DynamicObjectCollection) {
                ((DynamicObjectCollection) v).forEach(OrmUtils::clearIds);
            }
        });
    }
}
