package kd.bos.entity.plugin.args;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;

/**
 * Stand-in for the platform: before the transaction; the list of valid bills is live, and
 * cancel = true stops the operation.
 */
public class BeforeOperationArgs {

    public boolean cancel;

    private final String operationKey;

    private final List<ExtendedDataEntity> validExtDataEntities;

    public BeforeOperationArgs(String operationKey, List<ExtendedDataEntity> validExtDataEntities) {
        this.operationKey = operationKey;
        this.validExtDataEntities = validExtDataEntities;
    }

    public String getOperationKey() {
        return operationKey;
    }

    public List<ExtendedDataEntity> getValidExtDataEntities() {
        return validExtDataEntities;
    }

    public DynamicObject[] getDataEntities() {
        return validExtDataEntities.stream().map(ExtendedDataEntity::getDataEntity).toArray(DynamicObject[]::new);
    }
}
