package kd.bos.orm;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.stub.Store;

/**
 * Stand-in for the platform: new records and ids of the in-memory store, and whether records exist.
 */
public class ORM {

    public static ORM create() {
        return new ORM();
    }

    public DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
    }

    public long genLongId(String entity) {
        return Store.newId();
    }

    public boolean exists(String entity, QFilter[] filters) {
        return QueryServiceHelper.exists(entity, filters);
    }
}
