package kd.bos.cache;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the platform: the cache factory; the same region name gives the same in-memory
 * region until the store is reset.
 */
public class CacheFactory {

    private static final CacheFactory COMMON = new CacheFactory();

    private final Map<String, DistributeSessionlessCache> regions = new HashMap<>();

    public static CacheFactory getCommonCacheFactory() {
        return COMMON;
    }

    public DistributeSessionlessCache getDistributeSessionlessCache(String region) {
        return regions.computeIfAbsent(region, k -> new DistributeSessionlessCache());
    }

    /** Empties every region (a new run). */
    public static void reset() {
        COMMON.regions.clear();
    }
}
