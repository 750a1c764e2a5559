package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/**
 * Stand-in for the platform: a text field.
 */
public class TextProp extends DynamicProperty {

    public TextProp(String name) {
        super(name, String.class);
    }
}
