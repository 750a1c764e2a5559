package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * Stand-in for the platform: a plain property holding values of one Java type. Its text is its
 * name, so a property list's text names its properties.
 */
public class DynamicProperty implements IDataEntityProperty {

    private final String name;

    private final Class<?> propertyType;

    public DynamicProperty(String name, Class<?> propertyType) {
        this.name = name;
        this.propertyType = propertyType;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public LocaleString getDisplayName() {
        return new LocaleString(name);
    }

    public Class<?> getPropertyType() {
        return propertyType;
    }

    @Override
    public String toString() {
        return name;
    }
}
