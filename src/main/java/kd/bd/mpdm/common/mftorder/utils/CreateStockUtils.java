/*
 * Loads order entries and their BOMs into an OrderBaseData context before component lists are
 * expanded, so expansion reads from the cache instead of querying per list.
 */
package kd.bd.mpdm.common.mftorder.utils;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 组件清单生成：准备展开所需的工单数据
 */
public class CreateStockUtils {

    /**
     * 把组件清单所属工单的分录（已有主键的）及其 BOM 放入上下文；未找到的工单（null）跳过。
     */
    public static void putOrderMap(List<DynamicObject> orders, OrderBaseData base, String stockEntity) {
        for (DynamicObject order : orders) {
            if (order == null) {
                continue;
            }
            for (DynamicObject entry : order.getDynamicObjectCollection("treeentryentity")) {
                // Entries with key 0 are skipped, so only entries that already have a primary key
                // are cached.
                if ((Long) entry.getPkValue() == 0L) {
                    continue;
                }
                base.putOrderEntry(entry);
                if (entry.getDynamicObject("bomid") != null) {
                    // Called only to warm the BOM cache; the result is not needed here.
                    base.getBom(entry.getDynamicObject("bomid").getPkValue());
                }
            }
        }
    }
}
