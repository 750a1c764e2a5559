package kd.bos.entity.botp.runtime;

import java.util.Objects;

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

    @Override
    public boolean equals(Object other) {
        return other instanceof BFRowId && Objects.equals(mainTableId, ((BFRowId) other).mainTableId)
                && Objects.equals(billId, ((BFRowId) other).billId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(mainTableId, billId);
    }
}
