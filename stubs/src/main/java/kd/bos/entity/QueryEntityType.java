package kd.bos.entity;

/**
 * Stand-in for the platform: a query view over a main entity, which it names.
 */
public class QueryEntityType extends MainEntityType {

    private final MainEntityType mainEntityType;

    public QueryEntityType(String name, MainEntityType mainEntityType) {
        super(name);
        this.mainEntityType = mainEntityType;
    }

    public MainEntityType getMainEntityType() {
        return mainEntityType;
    }
}
