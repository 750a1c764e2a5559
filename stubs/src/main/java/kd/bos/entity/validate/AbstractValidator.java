/*
 * Stores what initialize is given and gathers messages from the add methods into one list, which
 * initialize empties; each message carries its bill's id and index, and uses the validator's
 * simple class name as both key and title.
 */
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;

/**
 * Stand-in for the platform: the base of validators. The operation sets the bills and the
 * operation's names before validate(); the messages given fail their bills (warnings do not).
 */
public abstract class AbstractValidator {

    protected ExtendedDataEntity[] dataEntities;

    protected String entityKey;

    private String operateKey;

    private String operationName;

    private OperateOption option;

    private final List<OperateErrorInfo> messages = new ArrayList<>();

    /** Called by the operation before validate(). */
    public void initialize(ExtendedDataEntity[] dataEntities, String entityKey, String operateKey,
                           String operationName, OperateOption option) {
        this.dataEntities = dataEntities;
        this.entityKey = entityKey;
        this.operateKey = operateKey;
        this.operationName = operationName;
        this.option = option;
        messages.clear();
    }

    public abstract void validate();

    public Set<String> preparePropertys() {
        return new HashSet<>();
    }

    public ExtendedDataEntity[] getDataEntities() {
        return dataEntities;
    }

    public String getEntityKey() {
        return entityKey;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public String getOperationName() {
        return operationName;
    }

    public OperateOption getOption() {
        return option;
    }

    /** The messages of the last validate(). */
    public List<OperateErrorInfo> getMessages() {
        return messages;
    }

    protected void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
        add(dataEntity, message, ErrorLevel.Error);
    }

    protected void addMessage(ExtendedDataEntity dataEntity, String message) {
        add(dataEntity, message, ErrorLevel.Error);
    }

    protected void addWarningMessage(ExtendedDataEntity dataEntity, String message) {
        add(dataEntity, message, ErrorLevel.Warning);
    }

    private void add(ExtendedDataEntity dataEntity, String message, ErrorLevel level) {
        messages.add(new ValidationErrorInfo("", dataEntity.getBillPkId(), dataEntity.getDataEntityIndex(), 0,
                getClass().getSimpleName(), getClass().getSimpleName(), message, level));
    }
}
