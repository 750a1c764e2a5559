/*
 * Product type of an order entry; only the main-product code "C" is defined here.
 */
package kd.bd.mpdm.common.mftorder.enums;

/**
 * 生产工单分录产品类型（producttype）
 */
public enum ManuBillProductTypeEnum {

    /**
     * 主产品
     */
    MAIN("C");

    private final String value;

    ManuBillProductTypeEnum(String value) {
        this.value = value;
    }

    /**
     * 分录中保存的编码
     */
    public String getValue() {
        return value;
    }
}
