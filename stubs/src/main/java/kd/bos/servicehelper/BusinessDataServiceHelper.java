package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Store;

/**
 * Stand-in for the platform: loads whole records (references and entries) from the in-memory
 * store; the field lists are not needed and the "FromCache" forms load the same way.
 */
public class BusinessDataServiceHelper {

    public static DynamicObject[] load(String entity, String fields, QFilter[] filters) {
        return Store.load(entity, filters).toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(Object[] ids, DynamicObjectType type) {
        List<DynamicObject> list = new ArrayList<>();
        for (Object id : ids) {
            DynamicObject obj = Store.load(type.getName(), id);
            if (obj != null) {
                list.add(obj);
            }
        }
        return list.toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(Object id, String entity) {
        return Store.load(entity, id);
    }

    public static DynamicObject loadSingle(Object id, String entity, String fields) {
        return Store.load(entity, id);
    }

    public static DynamicObject loadSingle(Object id, DynamicObjectType type) {
        return Store.load(type.getName(), id);
    }

    public static DynamicObject loadSingle(String entity, String fields, QFilter[] filters) {
        DynamicObject[] objs = load(entity, fields, filters);
        return objs.length == 0 ? null : objs[0];
    }

    public static DynamicObject loadSingleFromCache(Object id, String entity) {
        return Store.load(entity, id);
    }

    public static DynamicObject loadSingleFromCache(Object id, String entity, String fields) {
        return Store.load(entity, id);
    }

    public static DynamicObject loadSingleFromCache(String entity, QFilter[] filters) {
        return loadSingle(entity, null, filters);
    }

    public static DynamicObject loadSingleFromCache(String entity, String fields, QFilter[] filters) {
        return loadSingle(entity, fields, filters);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entity, QFilter[] filters) {
        return byId(load(entity, null, filters));
    }

    public static Map<Object, DynamicObject> loadFromCache(String entity, String fields, QFilter[] filters) {
        return byId(load(entity, fields, filters));
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] ids, String entity) {
        return byId(load(ids, EntityMetadataCache.getDataEntityType(entity)));
    }

    private static Map<Object, DynamicObject> byId(DynamicObject[] objs) {
        Map<Object, DynamicObject> map = new LinkedHashMap<>();
        for (DynamicObject obj : objs) {
            map.put(obj.getPkValue(), obj);
        }
        return map;
    }

    public static DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
    }
}
