package kd.bos.entity.botp.runtime;

/**
 * Stand-in for the platform: one downstream link row, naming the linked bill.
 */
public class BFRow {

    private final BFRowId id;

    public BFRow(BFRowId id) {
        this.id = id;
    }

    public BFRowId getId() {
        return id;
    }
}
