package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * Stand-in for the platform: the type of a main entity (a bill or base data); its text is its number.
 */
public class MainEntityType extends DynamicObjectType {

    public MainEntityType(String name) {
        super(name);
    }

    /** The application of the entity: the part of its number before the first underscore. */
    public String getAppId() {
        int i = getName().indexOf('_');
        return i < 0 ? getName() : getName().substring(0, i);
    }

    @Override
    public String toString() {
        return getName();
    }
}
