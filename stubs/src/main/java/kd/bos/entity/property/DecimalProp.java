package kd.bos.entity.property;

import java.math.BigDecimal;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/**
 * Stand-in for the platform: a decimal field.
 */
public class DecimalProp extends DynamicProperty {

    public DecimalProp(String name) {
        super(name, BigDecimal.class);
    }
}
