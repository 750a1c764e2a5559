/*
 * Collects the ids of the records picked in a multi-select base data field by reading each row's
 * fbasedataid reference.
 */
package kd.bd.mpdm.common.utils;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 多选基础资料工具
 */
public class MulBaseDataUtils {

    /**
     * 多选基础资料字段所选资料的主键：每行的 fbasedataid 所引用的资料。
     */
    public static List<Long> getPkValuesByMulData(DynamicObjectCollection rows) {
        List<Long> pks = new ArrayList<>();
        // A null collection gives an empty list rather than null.
        if (rows == null) {
            return pks;
        }
        for (DynamicObject row : rows) {
            DynamicObject data = row.getDynamicObject("fbasedataid");
            // Rows without a referenced record are skipped, so the list can be shorter than the
            // collection.
            if (data != null) {
                pks.add((Long) data.getPkValue());
            }
        }
        return pks;
    }
}
