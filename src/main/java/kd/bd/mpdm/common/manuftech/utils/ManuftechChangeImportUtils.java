/*
 * Fills process plan change bills from their process plan. Both public methods build the same map
 * from each plan operation's id to its row, and match change rows to it through oprentryid.
 * setOprEntryEntity copies values into the change rows. autoFillManftchChange marks each row as
 * changed or new and renumbers the rows.
 */
package kd.bd.mpdm.common.manuftech.utils;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import kd.bd.mpdm.common.botp.EcoCommonHelper;
import kd.bos.dataentity.entity.DynamicObject;

/**
 * 工序计划变更单（sfc_xmanftech 及委外）按其工序计划（sfc_manftech / om_mfttechnics）取值
 */
public class ManuftechChangeImportUtils {

    /**
     * 变更单每个工序行（oprentryentity）取其变更的计划工序（oprentryid = 计划 oprentryentity 行 id）的当前值：
     * 行上有的字段，id 除外；不对应计划工序的行（新增工序）不变。只改行，不增删行
     */
    public static void setOprEntryEntity(DynamicObject xManftech, DynamicObject manftech) {
        Map<Long, DynamicObject> oprs = getOprMap(manftech);
        for (DynamicObject row : xManftech.getDynamicObjectCollection("oprentryentity")) {
            DynamicObject opr = oprs.get(row.getLong("oprentryid"));
            if (opr != null) {
                // Excluding id keeps the change row's own key. putHeadProperties also skips
                // collection fields, so the row's sub-entries are not overwritten.
                EcoCommonHelper.putHeadProperties(opr, row, Collections.singleton("id"));
            }
        }
    }

    /**
     * 填变更单工序行的变更类别（oprchangetype：B 变更计划工序，A 新增工序）并重排序号 seq
     */
    public static void autoFillManftchChange(DynamicObject xManftech, DynamicObject manftech) {
        Map<Long, DynamicObject> oprs = getOprMap(manftech);
        int seq = 1;
        for (DynamicObject row : xManftech.getDynamicObjectCollection("oprentryentity")) {
            // A row whose oprentryid is not among the plan's operation ids, such as 0, is marked
            // A, a new operation.
            row.set("oprchangetype", oprs.containsKey(row.getLong("oprentryid")) ? "B" : "A");
            row.set("seq", seq++);
        }
    }

    private static Map<Long, DynamicObject> getOprMap(DynamicObject manftech) {
        Map<Long, DynamicObject> oprs = new HashMap<>(16);
        for (DynamicObject opr : manftech.getDynamicObjectCollection("oprentryentity")) {
            oprs.put(opr.getLong("id"), opr);
        }
        return oprs;
    }
}
