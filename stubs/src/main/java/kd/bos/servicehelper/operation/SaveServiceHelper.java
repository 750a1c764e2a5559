package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.Store;

/**
 * Stand-in for the platform: writes whole records to the in-memory store, without running an
 * operation.
 */
public class SaveServiceHelper {

    public static Object[] save(DynamicObject[] objs) {
        for (DynamicObject obj : objs) {
            Store.save(obj);
        }
        return objs;
    }

    public static void update(DynamicObject[] objs) {
        save(objs);
    }

    public static void update(DynamicObject obj) {
        Store.save(obj);
    }
}
