package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.entity.validate.ErrorLevel;

/**
 * Stand-in for the platform: the outcome of an operation: the bills that went through and every
 * message. It fails when any message is an error.
 */
public class OperationResult {

    private final List<OperateErrorInfo> allErrorInfo = new ArrayList<>();

    private final List<Object> successPkIds = new ArrayList<>();

    private boolean showMessage;

    public void addErrorInfo(OperateErrorInfo info) {
        allErrorInfo.add(info);
    }

    public List<OperateErrorInfo> getAllErrorInfo() {
        return allErrorInfo;
    }

    public List<IOperateInfo> getAllErrorOrValidateInfo() {
        return new ArrayList<>(allErrorInfo);
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    public void addSuccessPkId(Object pkId) {
        successPkIds.add(pkId);
    }

    public boolean isSuccess() {
        return allErrorInfo.stream().noneMatch(i -> i.getLevel() == ErrorLevel.Error);
    }

    public String getMessage() {
        return allErrorInfo.stream().filter(i -> i.getLevel() == ErrorLevel.Error)
                .map(OperateErrorInfo::getMessage).collect(Collectors.joining("\n"));
    }

    public void setShowMessage(boolean showMessage) {
        this.showMessage = showMessage;
    }
}
