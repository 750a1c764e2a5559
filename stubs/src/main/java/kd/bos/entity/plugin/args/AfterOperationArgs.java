package kd.bos.entity.plugin.args;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;

/**
 * Stand-in for the platform: after the transaction is committed.
 */
public class AfterOperationArgs extends OperationArgs {

    public AfterOperationArgs(String operationKey, DynamicObject[] dataEntities) {
        super(operationKey, dataEntities);
    }

    /** The bills of the operation, each with its index. */
    public List<ExtendedDataEntity> getSelectedRows() {
        List<ExtendedDataEntity> rows = new ArrayList<>();
        for (int i = 0; i < dataEntities.length; i++) {
            rows.add(new ExtendedDataEntity(dataEntities[i], i));
        }
        return rows;
    }
}
