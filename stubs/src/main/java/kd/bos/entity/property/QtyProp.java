package kd.bos.entity.property;

/**
 * Stand-in for the platform: a quantity field, a decimal shown with its unit's precision.
 */
public class QtyProp extends DecimalProp {

    public QtyProp(String name) {
        super(name);
    }
}
