package kd.bos.entity.operate.result;

import kd.bos.entity.validate.ErrorLevel;

/**
 * Stand-in for the platform: a message that a plug-in or validator gives about one bill.
 */
public class OperateErrorInfo implements IOperateInfo {

    private ErrorLevel level = ErrorLevel.Error;

    private Object pkValue;

    private String title;

    private String message;

    public OperateErrorInfo() {
    }

    public OperateErrorInfo(String errorCode, ErrorLevel level, Object pkValue) {
        this.level = level;
        this.pkValue = pkValue;
    }

    public ErrorLevel getLevel() {
        return level;
    }

    public void setLevel(ErrorLevel level) {
        this.level = level;
    }

    @Override
    public Object getPkValue() {
        return pkValue;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
