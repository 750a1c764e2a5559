package kd.bos.entity.validate;

import kd.bos.entity.operate.result.OperateErrorInfo;

/**
 * Stand-in for the platform: a validator's message about one bill.
 */
public class ValidationErrorInfo extends OperateErrorInfo {

    public ValidationErrorInfo(String errorCode, Object pkValue, int dataEntityIndex, int rowIndex,
                               String key, String title, String message, ErrorLevel level) {
        super(errorCode, level, pkValue);
        setTitle(title);
        setMessage(message);
    }
}
