package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * Stand-in for the platform: the type of a main entity (a bill or base data); its text is its number.
 */
public class MainEntityType extends DynamicObjectType {

    public MainEntityType(String name) {
        super(name);
    }

    @Override
    public String toString() {
        return getName();
    }
}
