package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Store;

/**
 * Stand-in for the platform: deletes the stored records that match the filters, without running
 * an operation; returns how many were deleted.
 */
public class DeleteServiceHelper {

    public static int delete(String entity, QFilter[] filters) {
        int count = 0;
        for (DynamicObject obj : Store.load(entity, filters)) {
            Store.delete(entity, obj.getPkValue());
            count++;
        }
        return count;
    }
}
