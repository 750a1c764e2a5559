package kd.bos.dataentity.entity;

/**
 * Stand-in for the platform: the base of records, which have a primary key.
 */
public abstract class DataEntityBase {

    public abstract Object getPkValue();
}
