package kd.bos.entity.botp.runtime;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the platform: the link table of an entity. Each entity number gets a table id
 * (1, 2, ...) the first time a link names it.
 */
public class TableDefine {

    private static final List<String> ENTITIES = new ArrayList<>();

    private final String entityNumber;

    private TableDefine(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    /** The table id of an entity number. */
    public static synchronized long tableId(String entityNumber) {
        if (!ENTITIES.contains(entityNumber)) {
            ENTITIES.add(entityNumber);
        }
        return ENTITIES.indexOf(entityNumber) + 1L;
    }

    /** The table of an id; an unknown id gives a table with no entity number. */
    public static synchronized TableDefine of(long tableId) {
        return new TableDefine(tableId > 0 && tableId <= ENTITIES.size() ? ENTITIES.get((int) tableId - 1) : null);
    }
}
