/*
 * Blocks the unaudit of a component list while any change bill entry still uses its bill number as
 * a stock number. All bill numbers in the batch are gathered first, so a single load fetches every
 * referencing change bill. Each bill whose number appears among those entries then gets an error.
 */
package kd.bd.mpdm.opplugin.stockchange.validator;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.common.stockchange.utils.StockChangeUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 组件清单反审核时，若存在引用该组件清单编号的组件清单变更单，不允许反审核
 */
public class StockUnAuditTplOpValidator extends AbstractValidator {

    @Override
    public void validate() {
        String stockName = this.getEntityKey();
        Set<String> stockNoSet = new HashSet<>(16);
        for (ExtendedDataEntity extendedDataEntity : this.dataEntities) {
            String billNo = extendedDataEntity.getBillNo();
            stockNoSet.add(billNo);
        }

        // The change bill entity name is derived from this validator's entity key through
        // StockChangeUtils.
        String stockChangeName = StockChangeUtils.getEntityName(1, 3, stockName);
        DynamicObject[] stockChangeDyms =
                BusinessDataServiceHelper.load(stockChangeName, "stockentry.stockno,billno",
                        new QFilter[] { new QFilter("stockentry.stockno", "in", stockNoSet) });
        // Only the presence of a key matters below; when several change bills reference one stock
        // number, the last one loaded keeps the value.
        Map<String, String> stockNoChangeBillnoMap = new HashMap<>(16);
        for (DynamicObject stockChangeDym : stockChangeDyms) {
            DynamicObjectCollection entryCol = stockChangeDym.getDynamicObjectCollection("stockentry");
            for (DynamicObject entry : entryCol) {
                stockNoChangeBillnoMap.put(entry.getString("stockno"), stockChangeDym.getString("billno"));
            }
        }

        for (ExtendedDataEntity extendedDataEntity : this.dataEntities) {
            String billNo = extendedDataEntity.getBillNo();
            if (stockNoChangeBillnoMap.get(billNo) != null) {
                this.addErrorMessage(extendedDataEntity,
                        ResManager.loadKDString("存在组件清单变更单，不允许反审核。", "StockUnAuditTplOpValidator_0",
                                "bd-mpdm-opplugin", new Object[0]));
            }

        }

    }
}
