package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.stub.Store;

/**
 * Stand-in for the platform: a record or an entry row, holding its values by property name. A
 * reference holds the referenced record, or its id until it is first read; an entry holds its rows.
 * Getters take dotted paths through references ("createorg.id"); a value set is converted to the
 * property's type.
 */
public class DynamicObject extends DataEntityBase {

    private final DynamicObjectType type;

    private final Map<String, Object> values = new LinkedHashMap<>();

    private Object parent;

    /** The referenced records read under this record (as root), one instance per entity and id. */
    private final Map<String, DynamicObject> references = new HashMap<>();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    @Override
    public Object getPkValue() {
        Object id = values.get("id");
        return id == null ? Long.valueOf(0L) : id;
    }

    /** The record an entry row belongs to. */
    public Object getParent() {
        return parent;
    }

    void setParent(Object parent) {
        this.parent = parent;
    }

    public boolean containsProperty(String name) {
        return type.findProperty(name) != null;
    }

    public Object get(String name) {
        if (values.containsKey(name) || type.findProperty(name) != null) {
            return read(name);
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            Object head = get(name.substring(0, dot));
            return head instanceof DynamicObject ? ((DynamicObject) head).get(name.substring(dot + 1)) : null;
        }
        return null;
    }

    private Object read(String name) {
        Object value = values.get(name);
        IDataEntityProperty prop = type.findProperty(name);
        if ("id".equals(name) && value == null) {
            return getPkValue();
        }
        if (prop instanceof BasedataProp && value != null && !(value instanceof DynamicObject)) {
            String entity = ((BasedataProp) prop).getBaseEntityId();
            Object id = value;
            value = root().references.computeIfAbsent(entity + "/" + Store.toLong(id), k -> Store.reference(entity, id));
            values.put(name, value);
        } else if (prop instanceof DynamicCollectionProperty && !(value instanceof DynamicObjectCollection)) {
            value = new DynamicObjectCollection(((DynamicCollectionProperty) prop).getItemType(), this);
            values.put(name, value);
        } else if (value == null && prop instanceof DynamicProperty && !(prop instanceof BasedataProp)
                && !type.isDeclaredOnSet(name)) {
            value = DEFAULTS.get(((DynamicProperty) prop).getPropertyType());
        }
        return value;
    }

    /**
     * What a declared field that was never set reads as; a date or a reference stays null, and so
     * does a field declared by a set while running.
     */
    private static final Map<Class<?>, Object> DEFAULTS = Map.of(String.class, "", BigDecimal.class, BigDecimal.ZERO,
            Integer.class, 0, Long.class, 0L, Boolean.class, Boolean.FALSE);

    /** The bill this row belongs to: rows of one bill share their referenced records, as loaded. */
    private DynamicObject root() {
        return parent instanceof DynamicObject ? ((DynamicObject) parent).root() : this;
    }

    public void set(String name, Object value) {
        IDataEntityProperty prop = type.findProperty(name);
        // A name the type does not have is declared on the type here and then stored, so the set
        // succeeds. The platform instead rejects setting a property its type lacks.
        if (prop == null) {
            prop = value instanceof DynamicObject
                    ? type.declare(name, ((DynamicObject) value).getDataEntityType().getName())
                    : type.declareOnSet(name, value);
        }
        values.put(name, convert(prop, value));
    }

    public String getString(String name) {
        Object value = get(name);
        if (value == null || value instanceof String) {
            return (String) value;
        }
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).toPlainString();
        }
        if (value instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) value);
        }
        if (value instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) value).getPkValue());
        }
        return value.toString();
    }

    public BigDecimal getBigDecimal(String name) {
        Object value = get(name);
        if (value == null) {
            IDataEntityProperty prop = type.findProperty(name);
            boolean decimal = prop instanceof DynamicProperty && ((DynamicProperty) prop).getPropertyType() == BigDecimal.class;
            return decimal ? BigDecimal.ZERO : null;
        }
        return toDecimal(value);
    }

    public Date getDate(String name) {
        return toDate(get(name));
    }

    public boolean getBoolean(String name) {
        return toBoolean(get(name));
    }

    public int getInt(String name) {
        return (int) getLong(name);
    }

    public long getLong(String name) {
        Object value = get(name);
        if (value == null) {
            return 0L;
        }
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value instanceof Boolean) {
            return ((Boolean) value) ? 1L : 0L;
        }
        BigDecimal decimal = toDecimal(value);
        return decimal == null ? 0L : decimal.longValue();
    }

    public DynamicObject getDynamicObject(String name) {
        Object value = get(name);
        return value instanceof DynamicObject ? (DynamicObject) value : null;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object value = get(name);
        return value instanceof DynamicObjectCollection ? (DynamicObjectCollection) value
                : new DynamicObjectCollection(new DynamicObjectType(name), this);
    }

    public LocaleString getLocaleString(String name) {
        return new LocaleString(getString(name));
    }

    /** A record whose id the store holds is from the database; a bill not saved yet is new. */
    public DataEntityState getDataEntityState() {
        // Each call asks the store whether a record of this entity and id exists, so a bill reads
        // as from the database once the store holds it. The platform instead keeps this flag in
        // the record's own state, set when the record is loaded or saved.
        return new DataEntityState(Store.load(type.getName(), getPkValue()) != null);
    }

    /** The entity number and id, as the runner's trace prints a record. */
    @Override
    public String toString() {
        return type.getName() + " " + getPkValue();
    }

    /** The values as held, references not resolved (for the stand-in's store). */
    public Map<String, Object> rawValues() {
        return Collections.unmodifiableMap(values);
    }

    /**
     * A detached deep copy: references are kept as ids, entry rows are copied.
     */
    public DynamicObject copy() {
        return copyUnder(null);
    }

    private DynamicObject copyUnder(Object newParent) {
        DynamicObject copy = new DynamicObject(type);
        copy.parent = newParent;
        values.forEach((key, value) -> {
            if (value instanceof DynamicObject) {
                value = ((DynamicObject) value).getPkValue();
            } else if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = (DynamicObjectCollection) value;
                DynamicObjectCollection copied = new DynamicObjectCollection(rows.getDynamicObjectType(), copy);
                rows.forEach(row -> copied.add(row.copyUnder(copy)));
                value = copied;
            } else if (value instanceof Date) {
                value = new Date(((Date) value).getTime());
            }
            copy.values.put(key, value);
        });
        return copy;
    }

    private static Object convert(IDataEntityProperty prop, Object value) {
        if (value == null || !(prop instanceof DynamicProperty) || prop instanceof DynamicCollectionProperty) {
            return value;
        }
        if (prop instanceof BasedataProp) {
            return value instanceof DynamicObject ? value : Long.valueOf(toDecimal(value).longValue());
        }
        Class<?> javaType = ((DynamicProperty) prop).getPropertyType();
        try {
            if (javaType == String.class) {
                return value instanceof BigDecimal ? ((BigDecimal) value).toPlainString() : value.toString();
            } else if (javaType == BigDecimal.class) {
                return toDecimal(value);
            } else if (javaType == Integer.class) {
                return Integer.valueOf(toDecimal(value).intValue());
            } else if (javaType == Long.class) {
                return Long.valueOf(toDecimal(value).longValue());
            } else if (javaType == Boolean.class) {
                return Boolean.valueOf(toBoolean(value));
            } else if (javaType == Date.class) {
                return toDate(value);
            }
        } catch (RuntimeException e) {
            // A value that does not convert is kept as given.
        }
        return value;
    }

    private static BigDecimal toDecimal(Object value) {
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value instanceof DynamicObject) {
            return toDecimal(((DynamicObject) value).getPkValue());
        }
        if (value instanceof Boolean) {
            return ((Boolean) value) ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        String text = value.toString().trim();
        return text.isEmpty() ? null : new BigDecimal(text);
    }

    private static boolean toBoolean(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).doubleValue() != 0;
        }
        return value != null && ("1".equals(value.toString()) || "true".equalsIgnoreCase(value.toString()));
    }

    private static Date toDate(Object value) {
        if (value == null || value instanceof Date) {
            return (Date) value;
        }
        if (value instanceof Number) {
            return new Date(((Number) value).longValue());
        }
        String text = value.toString().trim();
        if (text.isEmpty()) {
            return null;
        }
        try {
            String pattern = text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd";
            return new SimpleDateFormat(pattern).parse(text.replace('T', ' '));
        } catch (ParseException e) {
            throw new IllegalArgumentException("not a date: " + text, e);
        }
    }
}
