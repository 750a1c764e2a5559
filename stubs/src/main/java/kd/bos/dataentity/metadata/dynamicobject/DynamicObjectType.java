package kd.bos.dataentity.metadata.dynamicobject;

import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.TextProp;

/**
 * Stand-in for the platform: the type of a record or of an entry row, with its named properties.
 * Every type has the primary key "id". Properties are declared by a type word (text, decimal, int,
 * long, bool, date, datetime), by the number of a referenced entity, or by a map of an entry's own
 * properties; an undeclared property is declared from the first value set on it.
 */
public class DynamicObjectType {

    private final String name;

    private final Map<String, IDataEntityProperty> properties = new LinkedHashMap<>();

    private final LocaleString displayName;

    /** The properties declared by a value a plug-in set while running, not by the file. */
    private final Set<String> declaredOnSet = new HashSet<>();

    public DynamicObjectType(String name) {
        this.name = name;
        this.displayName = new LocaleString(name);
        properties.put("id", new DynamicProperty("id", Long.class));
    }

    public String getName() {
        return name;
    }

    public LocaleString getDisplayName() {
        return displayName;
    }

    public DataEntityPropertyCollection getProperties() {
        DataEntityPropertyCollection list = new DataEntityPropertyCollection();
        list.addAll(properties.values());
        return list;
    }

    public List<IDataEntityProperty> getJsonSerializerProperties() {
        return getProperties();
    }

    public IDataEntityProperty findProperty(String name) {
        return properties.get(name);
    }

    /**
     * Declares a property from its type word, referenced entity number or entry map.
     */
    public IDataEntityProperty declare(String name, Object spec) {
        IDataEntityProperty prop;
        if (spec instanceof Map) {
            DynamicObjectType rowType = new DynamicObjectType(name);
            ((Map<?, ?>) spec).forEach((k, v) -> rowType.declare((String) k, v));
            prop = new DynamicCollectionProperty(name, rowType);
        } else {
            switch (String.valueOf(spec)) {
                case "text": prop = new TextProp(name); break;
                case "decimal": prop = new DecimalProp(name); break;
                case "int": prop = new DynamicProperty(name, Integer.class); break;
                case "long": prop = new DynamicProperty(name, Long.class); break;
                case "bool": prop = new BooleanProp(name); break;
                case "date": prop = new DateProp(name); break;
                case "datetime": prop = new DateTimeProp(name); break;
                default: prop = new BasedataProp(name, String.valueOf(spec));
            }
        }
        properties.put(name, prop);
        return prop;
    }

    /**
     * Declares an undeclared property from a value: a collection is an entry, other values keep
     * their own type.
     */
    public IDataEntityProperty declareFor(String name, Object value) {
        if (value instanceof Collection) {
            return declare(name, new LinkedHashMap<String, Object>());
        }
        IDataEntityProperty prop = new DynamicProperty(name, value == null ? Object.class : value.getClass());
        properties.put(name, prop);
        return prop;
    }

    /**
     * Declares an undeclared property from a value set while running: a row that never set it
     * reads null, not its type's default.
     */
    public IDataEntityProperty declareOnSet(String name, Object value) {
        declaredOnSet.add(name);
        return declareFor(name, value);
    }

    public boolean isDeclaredOnSet(String name) {
        return declaredOnSet.contains(name);
    }
}
