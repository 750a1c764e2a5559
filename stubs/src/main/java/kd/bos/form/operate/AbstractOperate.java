package kd.bos.form.operate;

/**
 * Stand-in for the platform: an operation started from a form or list.
 */
public class AbstractOperate {

    private final String operateKey;

    public AbstractOperate(String operateKey) {
        this.operateKey = operateKey;
    }

    public String getOperateKey() {
        return operateKey;
    }
}
