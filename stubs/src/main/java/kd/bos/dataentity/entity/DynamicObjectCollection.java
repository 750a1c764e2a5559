package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * Stand-in for the platform: the rows of an entry (each knowing its parent record), or the flat
 * rows of a query.
 */
public class DynamicObjectCollection extends ArrayList<DynamicObject> {

    private final DynamicObjectType rowType;

    private final DynamicObject parent;

    public DynamicObjectCollection(DynamicObjectType rowType, DynamicObject parent) {
        this.rowType = rowType;
        this.parent = parent;
    }

    public DynamicObjectType getDynamicObjectType() {
        return rowType;
    }

    @Override
    public boolean add(DynamicObject row) {
        if (parent != null) {
            row.setParent(parent);
        }
        return super.add(row);
    }

    /** Adds and returns a new empty row. */
    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(rowType);
        add(row);
        return row;
    }

    public int getRowCount() {
        return size();
    }
}
