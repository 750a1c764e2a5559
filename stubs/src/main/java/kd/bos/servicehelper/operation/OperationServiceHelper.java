/*
 * Loads bills from the in-memory Store, drops unknown ids silently, then runs them.
 */
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.stub.Operations;
import kd.bos.stub.Store;

/**
 * Stand-in for the platform: runs an operation on stored bills, as the platform runs it.
 */
public class OperationServiceHelper {

    public static OperationResult executeOperate(String operationKey, String entity, Object[] ids, OperateOption option) {
        List<DynamicObject> bills = new ArrayList<>();
        for (Object id : ids) {
            DynamicObject bill = Store.load(entity, id);
            if (bill != null) {
                bills.add(bill);
            }
        }
        return Operations.execute(operationKey, entity, bills, option);
    }
}
