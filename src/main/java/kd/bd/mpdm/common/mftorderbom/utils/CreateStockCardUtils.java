/*
 * Expands maintenance component lists by handing them, with the shared order base data, to the BOM
 * expansion routine; the stock entity name is not passed along.
 */
package kd.bd.mpdm.common.mftorderbom.utils;

import java.util.List;

import kd.bd.mpdm.common.mftorder.utils.CreateStockByBomUtils;
import kd.bd.mpdm.common.mftorder.utils.OrderBaseData;
import kd.bos.dataentity.entity.DynamicObject;

/**
 * 检修组件清单按工卡展开
 */
public class CreateStockCardUtils {

    /**
     * 为每张检修组件清单增加展开分录（isbomextend）：工卡的组件取检修工单分录的 BOM（bomid），没有 BOM 的不增加，
     * 取数与数量计算同按 BOM 展开。
     */
    public static void expandGKStocks(List<DynamicObject> stocks, OrderBaseData base, String stockEntity) {
        CreateStockByBomUtils.expandBomStocks(stocks, base);
    }
}
