package kd.bos.entity;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the platform: the entity types by number; an unknown number gets an empty type.
 */
public class EntityMetadataCache {

    private static final Map<String, BillEntityType> TYPES = new HashMap<>();

    public static MainEntityType getDataEntityType(String number) {
        return TYPES.computeIfAbsent(number, BillEntityType::new);
    }

    /** Forgets every type (a new run). */
    public static void clear() {
        TYPES.clear();
    }
}
