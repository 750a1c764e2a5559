/*
 * Copies field values from one business object to another of a different type, matched by field
 * name, for engineering change push-down.
 */
package kd.bd.mpdm.common.botp;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * 工程变更下推的公共方法
 */
public class EcoCommonHelper {

    /**
     * 把 src 的字段值带到 target 的同名字段：target 没有的字段、excludeFields 中的字段和分录不带
     */
    public static void putHeadProperties(DynamicObject src, DynamicObject target, Set<String> excludeFields) {
        for (IDataEntityProperty prop : src.getDataEntityType().getProperties()) {
            String name = prop.getName();
            Object value = src.get(name);
            // Collection-valued properties (entry rows) are never copied. excludeFields must not
            // be null, and a field is copied only if the target type also has it.
            if (!excludeFields.contains(name) && target.containsProperty(name) && !(value instanceof DynamicObjectCollection)) {
                target.set(name, value);
            }
        }
    }
}
