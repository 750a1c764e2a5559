package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/**
 * Stand-in for the platform: a check box.
 */
public class BooleanProp extends DynamicProperty {

    public BooleanProp(String name) {
        super(name, Boolean.class);
    }
}
