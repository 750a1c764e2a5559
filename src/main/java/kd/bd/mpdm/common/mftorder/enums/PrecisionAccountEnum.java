package kd.bd.mpdm.common.mftorder.enums;

import java.math.RoundingMode;

/**
 * The rounding of a unit's precision (field precisionaccount of a measure unit).
 */
public enum PrecisionAccountEnum {

    HALFUP(1, RoundingMode.HALF_UP, "四舍五入"),
    DOWN(2, RoundingMode.DOWN, "舍位"),
    UP(3, RoundingMode.UP, "进位");

    private final int value;

    private final RoundingMode mode;

    private final String name;

    PrecisionAccountEnum(int value, RoundingMode mode, String name) {
        this.value = value;
        this.mode = mode;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** The rounding mode of the stored value; an unknown value rounds half up. */
    public static RoundingMode getEnumByVal(int value) {
        for (PrecisionAccountEnum e : values()) {
            if (e.value == value) {
                return e.mode;
            }
        }
        return RoundingMode.HALF_UP;
    }
}
