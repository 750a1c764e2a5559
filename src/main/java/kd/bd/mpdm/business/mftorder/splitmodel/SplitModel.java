/*
 * Immutable pair, built by the split factory: an order entity's localized display name and the
 * entity code of that entity's split records.
 */
package kd.bd.mpdm.business.mftorder.splitmodel;

/**
 * 工单拆分模型：拆分记录的实体与工单名称
 */
public class SplitModel {

    private final String mforderName;

    private final String splitLogName;

    public SplitModel(String mforderName, String splitLogName) {
        this.mforderName = mforderName;
        this.splitLogName = splitLogName;
    }

    /** 工单名称 */
    public String getMforderName() {
        return mforderName;
    }

    /** 拆分记录的实体编码 */
    public String getSplitLogName() {
        return splitLogName;
    }
}
