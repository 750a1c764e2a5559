package kd.bos.servicehelper.user;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.Store;

/**
 * Stand-in for the platform: the current user of the request.
 */
public class UserServiceHelper {

    public static long getCurrentUserId() {
        return RequestContext.get().getCurrUserId();
    }

    /** The current user's "bos_user" record, or null. */
    public static DynamicObject getCurrentUser(String fields) {
        return Store.load("bos_user", getCurrentUserId());
    }
}
