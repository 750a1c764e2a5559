package kd.bos.dataentity.metadata.clr;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * Stand-in for the platform: the properties of an entity type.
 */
public class DataEntityPropertyCollection extends ArrayList<IDataEntityProperty> {

    public boolean containsKey(String name) {
        return stream().anyMatch(p -> p.getName().equals(name));
    }
}
