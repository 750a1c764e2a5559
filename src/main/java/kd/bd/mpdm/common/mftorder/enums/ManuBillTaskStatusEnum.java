package kd.bd.mpdm.common.mftorder.enums;

/**
 * The task status of an order entry (field taskstatus). The other states are stored as letters by
 * the status operations: E cancelled, F kept, G re-transmitted, H paused, J abnormal.
 */
public enum ManuBillTaskStatusEnum {

    NOBEGINWORK("A", "未开工"),
    BEGINWORK("B", "开工"),
    SOMEENDWORK("C", "部分完工"),
    ENDWORK("D", "完工");

    private final String value;

    private final String name;

    ManuBillTaskStatusEnum(String value, String name) {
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
