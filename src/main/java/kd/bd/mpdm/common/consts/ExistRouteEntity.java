package kd.bd.mpdm.common.consts;

import java.util.HashMap;
import java.util.Map;

/**
 * The stored process routes that a batch of routes could clash with, grouped by uniqueness key:
 * one map a process type (A material, B material group, C general) for main routes and one for
 * replacement routes. Each map holds key -> the set of stored route ids with that key; the maps
 * are handed out by reference and filled by the caller.
 */
public class ExistRouteEntity {

    private final Map<String, Object> mainAMap = new HashMap<>(16);

    private final Map<String, Object> mainBMap = new HashMap<>(16);

    private final Map<String, Object> mainCMap = new HashMap<>(16);

    private final Map<String, Object> noMainAMap = new HashMap<>(16);

    private final Map<String, Object> noMainBMap = new HashMap<>(16);

    private final Map<String, Object> noMainCMap = new HashMap<>(16);

    public Map<String, Object> getMainAMap() {
        return mainAMap;
    }

    public Map<String, Object> getMainBMap() {
        return mainBMap;
    }

    public Map<String, Object> getMainCMap() {
        return mainCMap;
    }

    public Map<String, Object> getNoMainAMap() {
        return noMainAMap;
    }

    public Map<String, Object> getNoMainBMap() {
        return noMainBMap;
    }

    public Map<String, Object> getNoMainCMap() {
        return noMainCMap;
    }
}
