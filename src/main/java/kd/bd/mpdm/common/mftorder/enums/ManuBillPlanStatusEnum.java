package kd.bd.mpdm.common.mftorder.enums;

/**
 * The plan status of an order entry (field planstatus).
 */
public enum ManuBillPlanStatusEnum {

    PLAN("A", "计划"),
    PLANSURE("B", "计划确认"),
    TRANSMIT("C", "下达");

    private final String value;

    private final String name;

    ManuBillPlanStatusEnum(String value, String name) {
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
