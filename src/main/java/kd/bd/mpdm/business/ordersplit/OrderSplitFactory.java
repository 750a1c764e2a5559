/*
 * Maps an order entity code to its split model: the localized order name from the bd-mpdm-business
 * resources, plus the entity code of its split records.
 */
package kd.bd.mpdm.business.ordersplit;

import kd.bd.mpdm.business.mftorder.splitmodel.SplitModel;
import kd.bos.dataentity.resource.ResManager;

/**
 * 工单拆分模型工厂
 */
public class OrderSplitFactory {

    /**
     * 工单实体的拆分模型；委外工单、流程生产工单各有其拆分记录，其余按生产工单。
     */
    public static SplitModel getSplitModel(String orderEntity) {
        if ("om_mftorder".equals(orderEntity)) {
            return new SplitModel(ResManager.loadKDString("委外工单", "OrderSplitFactory_1", "bd-mpdm-business", new Object[0]),
                    "om_mftorder_splitlog");
        }
        if ("prop_mftorder".equals(orderEntity)) {
            return new SplitModel(ResManager.loadKDString("流程生产工单", "OrderSplitFactory_2", "bd-mpdm-business", new Object[0]),
                    "prop_mftorder_splitlog");
        }
        // Any other code, including null, falls back to the production order name and
        // pom_mftorder_splitlog.
        return new SplitModel(ResManager.loadKDString("生产工单", "OrderSplitFactory_0", "bd-mpdm-business", new Object[0]),
                "pom_mftorder_splitlog");
    }
}
