package kd.bos.context;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.Store;
/**
 * Stand-in for the platform: the current request, that is the current user (a "bos_user" record id)
 * of the one account "1".
 */
public class RequestContext {

    private static final RequestContext CURRENT = new RequestContext();

    private long userId;

    public static RequestContext get() {
        return CURRENT;
    }

    public long getCurrUserId() {
        return userId;
    }

    public void setCurrUserId(long userId) {
        this.userId = userId;
    }

    public String getUserId() {
        return String.valueOf(userId);
    }

    public String getUserName() {
        DynamicObject user = Store.load("bos_user", userId);
        return user == null ? null : user.getString("name");
    }

    public String getAccountId() {
        return "1";
    }
}
