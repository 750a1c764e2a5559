package kd.bos.servicehelper;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * Stand-in for the platform: converts quantities of a material between units with the unit
 * conversions ("bd_measureunitconv", numerator / denominator from srcunit to desunit).
 */
public class UnitConvertHelper {

    /**
     * The quantity given in the base unit, in the unit: the same for the same unit; 0, with a
     * message in msg, when there is no conversion.
     */
    public static BigDecimal calculateNewQty(BigDecimal baseQty, Long unitId, Long baseUnitId, Long materialId, StringBuilder msg) {
        if (unitId.equals(baseUnitId)) {
            return baseQty;
        }
        DynamicObject conv = BaseDataServiceHelper.getMUConv(materialId, baseUnitId, unitId);
        if (conv == null || conv.getBigDecimal("denominator").signum() == 0) {
            msg.append("no conversion from unit ").append(baseUnitId).append(" to ").append(unitId);
            return BigDecimal.ZERO;
        }
        return baseQty.multiply(conv.getBigDecimal("numerator")).divide(conv.getBigDecimal("denominator"), 10, RoundingMode.HALF_UP)
                .stripTrailingZeros();
    }
}
