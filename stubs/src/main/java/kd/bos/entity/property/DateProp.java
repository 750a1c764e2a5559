package kd.bos.entity.property;

import java.util.Date;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/**
 * Stand-in for the platform: a date field.
 */
public class DateProp extends DynamicProperty {

    public DateProp(String name) {
        super(name, Date.class);
    }
}
