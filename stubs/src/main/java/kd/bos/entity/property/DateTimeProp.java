package kd.bos.entity.property;

/**
 * Stand-in for the platform: a date-and-time field.
 */
public class DateTimeProp extends DateProp {

    public DateTimeProp(String name) {
        super(name);
    }
}
