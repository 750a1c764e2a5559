package kd.bos.stub;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.orm.query.QFilter;

/**
 * Stand-in for the platform's database: one in-memory store, entity number to records by id. It
 * holds detached copies (references as ids) and hands out copies, so a record changes only when it
 * is saved. Queries walk dotted paths through references and entry rows and give flat rows. A
 * reference to an entry row names its entity as "number.entry" ("pom_mftorder.treeentryentity").
 */
public final class Store {

    private static Map<String, Map<Long, DynamicObject>> tables = new LinkedHashMap<>();

    private static long nextId = 100000L;

    private Store() {
    }

    /** Empties the store and forgets the entity types. */
    public static void reset() {
        tables = new LinkedHashMap<>();
        nextId = 100000L;
        EntityMetadataCache.clear();
    }

    public static long newId() {
        return nextId++;
    }

    /** A copy of the store's tables; records are never changed in place, so the copy is cheap. */
    public static Map<String, Map<Long, DynamicObject>> snapshot() {
        return snapshot(tables);
    }

    public static void restore(Map<String, Map<Long, DynamicObject>> snapshot) {
        tables = snapshot(snapshot);
    }

    private static Map<String, Map<Long, DynamicObject>> snapshot(Map<String, Map<Long, DynamicObject>> from) {
        Map<String, Map<Long, DynamicObject>> copy = new LinkedHashMap<>();
        from.forEach((entity, table) -> copy.put(entity, new LinkedHashMap<>(table)));
        return copy;
    }

    private static Map<Long, DynamicObject> table(String entity) {
        return tables.computeIfAbsent(entity, k -> new LinkedHashMap<>());
    }

    /**
     * Writes a record with its entry rows; a record or row without an id gets a new one.
     */
    public static void save(DynamicObject obj) {
        assignIds(obj);
        table(obj.getDataEntityType().getName()).put(toLong(obj.getPkValue()), obj.copy());
    }

    private static void assignIds(DynamicObject obj) {
        long id = toLong(obj.getPkValue());
        if (id == 0L) {
            obj.set("id", newId());
        } else if (id >= nextId) {
            nextId = id + 1;
        }
        for (Object value : obj.rawValues().values()) {
            if (value instanceof DynamicObjectCollection) {
                ((DynamicObjectCollection) value).forEach(Store::assignIds);
            }
        }
    }

    public static void delete(String entity, Object id) {
        table(entity).remove(toLong(id));
    }

    /** A copy of the stored record, or null. */
    public static DynamicObject load(String entity, Object id) {
        DynamicObject stored = stored(entity, toLong(id));
        return stored == null ? null : stored.copy();
    }

    /**
     * The stored record; for an entity named "number.entry" (a reference to an entry row) the row
     * with that id of a stored record of that number.
     */
    private static DynamicObject stored(String entity, long id) {
        int dot = entity.indexOf('.');
        if (dot < 0) {
            return table(entity).get(id);
        }
        for (DynamicObject record : table(entity.substring(0, dot)).values()) {
            Object rows = record.rawValues().get(entity.substring(dot + 1));
            for (DynamicObject row : rows instanceof DynamicObjectCollection ? (DynamicObjectCollection) rows : List.<DynamicObject>of()) {
                if (toLong(row.getPkValue()) == id) {
                    return row;
                }
            }
        }
        return null;
    }

    /** Copies of the stored records that match all filters. */
    public static List<DynamicObject> load(String entity, QFilter[] filters) {
        List<DynamicObject> list = new ArrayList<>();
        for (DynamicObject stored : table(entity).values()) {
            if (matches(stored, filters, Collections.emptyMap())) {
                list.add(stored.copy());
            }
        }
        return list;
    }

    /** The record a reference id points at: a copy, a bare record holding the id, or null for 0. */
    public static DynamicObject reference(String entity, Object id) {
        long key = toLong(id);
        if (key == 0L) {
            return null;
        }
        DynamicObject obj = load(entity, key);
        if (obj == null) {
            obj = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
            obj.set("id", key);
        }
        return obj;
    }

    /**
     * Flat rows of a query: one per record, or per entry row when entry fields are selected, keyed
     * by alias ("path as alias" or "path alias") or by the path as written. A reference path without a
     * sub-field gives the id.
     */
    public static List<Map<String, Object>> select(String entity, String fields, QFilter[] filters, String orderBy) {
        DynamicObjectType type = EntityMetadataCache.getDataEntityType(entity);
        List<String[]> items = new ArrayList<>();
        Set<String> entries = new LinkedHashSet<>();
        for (String field : fields.split(",")) {
            String[] words = field.trim().split("\\s+");
            if (!words[0].isEmpty()) {
                items.add(new String[]{words[0], words[words.length - 1]});
                entries.addAll(entryPaths(type, words[0]));
            }
        }
        List<String> order = new ArrayList<>(entries);
        order.sort(Comparator.comparingInt(e -> e.split("\\.").length));
        List<Object[]> found = new ArrayList<>();
        for (DynamicObject stored : table(entity).values()) {
            for (Map<String, DynamicObject> bound : bindings(stored, order)) {
                if (matches(stored, filters, bound)) {
                    Map<String, Object> row = new LinkedHashMap<>();
                    for (String[] item : items) {
                        row.put(item[1], values(stored, item[0], bound).get(0));
                    }
                    found.add(new Object[]{stored, bound, row});
                }
            }
        }
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            found.sort(ordering(orderBy));
        }
        List<Map<String, Object>> rows = new ArrayList<>();
        found.forEach(f -> rows.add((Map<String, Object>) f[2]));
        return rows;
    }

    private static List<String> entryPaths(DynamicObjectType type, String path) {
        List<String> list = new ArrayList<>();
        String prefix = "";
        for (String seg : path.split("\\.")) {
            IDataEntityProperty prop = type.findProperty(seg);
            if (!(prop instanceof DynamicCollectionProperty)) {
                break;
            }
            prefix += seg;
            list.add(prefix);
            prefix += ".";
            type = ((DynamicCollectionProperty) prop).getItemType();
        }
        return list;
    }

    /** Every choice of one row (or none, for an empty entry) for each entry path, outer first. */
    private static List<Map<String, DynamicObject>> bindings(DynamicObject stored, List<String> entries) {
        List<Map<String, DynamicObject>> list = new ArrayList<>();
        list.add(new HashMap<>());
        for (String entry : entries) {
            List<Map<String, DynamicObject>> next = new ArrayList<>();
            int dot = entry.lastIndexOf('.');
            for (Map<String, DynamicObject> bound : list) {
                DynamicObject owner = dot < 0 ? stored : bound.get(entry.substring(0, dot));
                Object rows = owner == null ? null : owner.rawValues().get(entry.substring(dot + 1));
                if (!(rows instanceof DynamicObjectCollection) || ((DynamicObjectCollection) rows).isEmpty()) {
                    Map<String, DynamicObject> copy = new HashMap<>(bound);
                    copy.put(entry, null);
                    next.add(copy);
                    continue;
                }
                for (DynamicObject row : (DynamicObjectCollection) rows) {
                    Map<String, DynamicObject> copy = new HashMap<>(bound);
                    copy.put(entry, row);
                    next.add(copy);
                }
            }
            list = next;
        }
        return list;
    }

    private static boolean matches(DynamicObject stored, QFilter[] filters, Map<String, DynamicObject> bound) {
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null && !filter.test(path -> values(stored, path, bound))) {
                    return false;
                }
            }
        }
        return true;
    }

    private static Comparator<Object[]> ordering(String orderBy) {
        Comparator<Object[]> result = null;
        for (String part : orderBy.split(",")) {
            String[] words = part.trim().split("\\s+");
            Comparator<Object[]> one = Comparator.comparing(
                    f -> (Comparable) sortable(values((DynamicObject) f[0], words[0], (Map<String, DynamicObject>) f[1]).get(0)),
                    Comparator.nullsFirst(Comparator.naturalOrder()));
            if (words.length > 1 && "desc".equalsIgnoreCase(words[1])) {
                one = one.reversed();
            }
            result = result == null ? one : result.thenComparing(one);
        }
        return result;
    }

    private static Object sortable(Object value) {
        return value instanceof Number ? new BigDecimal(value.toString()) : value;
    }

    /**
     * The values of a dotted path on a stored record. A bound entry gives its chosen row; an
     * unbound entry gives one value per row.
     */
    private static List<Object> values(DynamicObject stored, String path, Map<String, DynamicObject> bound) {
        List<Object> out = new ArrayList<>();
        walk(stored, path.split("\\."), 0, "", bound, out);
        return out;
    }

    private static void walk(DynamicObject obj, String[] segs, int i, String entryPath,
                             Map<String, DynamicObject> bound, List<Object> out) {
        String seg = segs[i];
        boolean last = i == segs.length - 1;
        IDataEntityProperty prop = obj.getDataEntityType().findProperty(seg);
        Object raw = obj.rawValues().get(seg);
        if (prop instanceof DynamicCollectionProperty && !last) {
            String path = entryPath + seg;
            List<DynamicObject> rows = new ArrayList<>();
            if (bound.containsKey(path)) {
                if (bound.get(path) != null) {
                    rows.add(bound.get(path));
                }
            } else if (raw instanceof DynamicObjectCollection) {
                rows.addAll((DynamicObjectCollection) raw);
            }
            if (rows.isEmpty()) {
                out.add(null);
            }
            for (DynamicObject row : rows) {
                walk(row, segs, i + 1, path + ".", bound, out);
            }
        } else if (prop instanceof BasedataProp) {
            long id = raw == null ? 0L : toLong(raw instanceof DynamicObject ? ((DynamicObject) raw).getPkValue() : raw);
            if (last || (i == segs.length - 2 && "id".equals(segs[i + 1]))) {
                out.add(id);
                return;
            }
            DynamicObject target = stored(((BasedataProp) prop).getBaseEntityId(), id);
            if (target == null) {
                out.add(null);
            } else {
                walk(target, segs, i + 1, "", Collections.emptyMap(), out);
            }
        } else if ("id".equals(seg)) {
            out.add(obj.getPkValue());
        } else {
            out.add(!last ? null : raw == null && prop != null && !(prop instanceof DynamicCollectionProperty) ? obj.get(seg) : raw);
        }
    }

    public static long toLong(Object id) {
        if (id == null) {
            return 0L;
        }
        if (id instanceof Number) {
            return ((Number) id).longValue();
        }
        String text = id.toString().trim();
        return text.isEmpty() ? 0L : Long.parseLong(text);
    }
}
