package kd.bos.dataentity.entity;

/**
 * Stand-in for the platform: the state of a record, that is whether it is in the database (loaded
 * from it, or a stored bill being saved again) rather than new.
 */
public class DataEntityState {

    private final boolean fromDatabase;

    public DataEntityState(boolean fromDatabase) {
        this.fromDatabase = fromDatabase;
    }

    public boolean getFromDatabase() {
        return fromDatabase;
    }
}
