package kd.bos.cache;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the platform: one region of the distributed cache, text values by key in memory.
 */
public class DistributeSessionlessCache {

    private final Map<String, String> values = new HashMap<>();

    /** The value of the key, or null. */
    public Object get(String key) {
        return values.get(key);
    }

    public void put(String key, String value) {
        values.put(key, value);
    }
}
