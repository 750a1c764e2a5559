/*
 * Helpers for filling rows rebuilt after a push conversion. One reads a bill parameter that lists
 * the fields not to overwrite. The other copies values from a converted row onto a rebuilt row
 * while skipping the listed fields, so the first method's set can be passed as notUpdateFieldSet.
 */
package kd.bd.mpdm.opplugin.botp;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * 下推转换的公共方法
 */
public class BotpConvertUtils {

    /**
     * 转换配置中不需要更新的字段：工序计划实体的单据参数 noupdatefields（逗号分隔的字段名）；未配置时为空集合
     */
    public static Set<String> getConfigNoUpdateFieldSet(String entityName) {
        Set<String> fieldSet = new HashSet<>(16);
        Object value = SystemParamServiceHelper.getBillParameter(entityName, "noupdatefields");
        if (value != null) {
            // Example: the value " qty, ,unit" gives qty and unit; blank parts are dropped and the
            // rest are trimmed.
            for (String field : value.toString().split(",")) {
                if (StringUtils.isNotBlank(field)) {
                    fieldSet.add(field.trim());
                }
            }
        }
        return fieldSet;
    }

    /**
     * 把转换得到的分录值（oldEntry）带到按工序计划重建的分录（newEntry）：不需要更新的字段和子分录不带，
     * 值为空的不带，数量字段为 0 的不带
     */
    public static void convertEntry(DynamicObject oldEntry, DynamicObject newEntry, Set<String> notUpdateFieldSet,
            Set<String> updateQtyFieldSet) {
        // The loop walks the new row's type and reads each property by the same name from the old
        // row.
        for (IDataEntityProperty prop : newEntry.getDataEntityType().getProperties()) {
            String name = prop.getName();
            Object value = oldEntry.get(name);
            // A blank old value never overwrites, so whatever the new row already holds survives.
            if (notUpdateFieldSet.contains(name) || StringUtils.isBlank(value) || value instanceof DynamicObjectCollection) {
                continue;
            }
            // A zero in a listed quantity field is not copied. Example: old qty 0 leaves a new qty
            // of 5 as it is, while old qty 3 replaces it.
            if (updateQtyFieldSet.contains(name) && BigDecimal.ZERO.compareTo(oldEntry.getBigDecimal(name)) == 0) {
                continue;
            }
            newEntry.set(name, value);
        }
    }
}
