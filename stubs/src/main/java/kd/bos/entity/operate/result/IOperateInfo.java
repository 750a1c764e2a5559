package kd.bos.entity.operate.result;

/**
 * Stand-in for the platform: one message of an operation, about one bill.
 */
public interface IOperateInfo {

    String getMessage();

    Object getPkValue();
}
