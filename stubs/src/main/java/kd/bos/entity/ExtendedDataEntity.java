package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Stand-in for the platform: one bill of an operation's batch.
 */
public class ExtendedDataEntity {

    private final DynamicObject dataEntity;

    private final int dataEntityIndex;

    public ExtendedDataEntity(DynamicObject dataEntity, int dataEntityIndex) {
        this.dataEntity = dataEntity;
        this.dataEntityIndex = dataEntityIndex;
    }

    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    public int getDataEntityIndex() {
        return dataEntityIndex;
    }

    public Object getBillPkId() {
        return dataEntity.getPkValue();
    }

    /** The bill number: "billno", or "number" for base data. */
    public String getBillNo() {
        return dataEntity.getString(dataEntity.containsProperty("billno") ? "billno" : "number");
    }

    public Object getValue(String name) {
        return dataEntity.get(name);
    }
}
