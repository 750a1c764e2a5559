package kd.bd.mpdm.common.mftorder.enums;

/**
 * The business status of an order entry (field bizstatus).
 */
public enum ManuBillBizStatusEnum {

    NORMAL("A", "正常"),
    HANGUP("B", "挂起");

    private final String value;

    private final String name;

    ManuBillBizStatusEnum(String value, String name) {
        this.value = value;
        this.name = name;
    }

    /** The code stored in the field. */
    public String getValue() {
        return value;
    }

    public String getName() {
        return name;
    }
}
