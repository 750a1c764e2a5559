package kd.bd.mpdm.common.mftorder.enums;

import java.math.RoundingMode;

/**
 * The rounding of a unit's precision (field precisionaccount of a measure unit).
 */
public enum PrecisionAccountEnum {

    HALFUP(1, RoundingMode.HALF_UP),
    DOWN(2, RoundingMode.DOWN),
    UP(3, RoundingMode.UP);

    private final int value;

    private final RoundingMode mode;

    PrecisionAccountEnum(int value, RoundingMode mode) {
        this.value = value;
        this.mode = mode;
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
