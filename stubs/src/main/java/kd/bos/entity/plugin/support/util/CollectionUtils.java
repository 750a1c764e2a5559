package kd.bos.entity.plugin.support.util;

import java.util.Collection;
import java.util.Map;

/**
 * Stand-in for the platform: null-safe emptiness of collections and maps.
 */
public class CollectionUtils {

    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    public static boolean isEmpty(Map<?, ?> map) {
        return map == null || map.isEmpty();
    }
}
