package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * Stand-in for the platform: the type of a main entity (a bill or base data); its text is its number,
 * its application the number's prefix before "_" ("im" for im_mdc_mftproorder).
 */
public class MainEntityType extends DynamicObjectType {

    public MainEntityType(String name) {
        super(name);
    }

    @Override
    public String toString() {
        return getName();
    }

    public String getAppId() {
        return getName().substring(0, Math.max(0, getName().indexOf('_')));
    }
}
