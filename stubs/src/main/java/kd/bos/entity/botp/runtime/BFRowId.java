package kd.bos.entity.botp.runtime;

/**
 * Stand-in for the platform: identifies a linked bill by the link table id of its entity and its
 * id.
 */
public class BFRowId {

    private final Long mainTableId;

    private final Long billId;

    public BFRowId(Long mainTableId, Long billId) {
        this.mainTableId = mainTableId;
        this.billId = billId;
    }

    public Long getMainTableId() {
        return mainTableId;
    }

    public Long getBillId() {
        return billId;
    }
}
