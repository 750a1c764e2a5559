/*
 * Blocks saving order entries whose linked stock record is locked for editing or another
 * operation. Every entry id of every bill is collected, and the stock entity is queried once for
 * rows linked to those entries. OrderOpUtils.getStockLock then reports which of those stock ids
 * are locked. Each bill gets at most one error that lists its locked entry rows.
 */
package kd.bd.mpdm.opplugin.manufacturemodel.validator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bd.mpdm.common.mftorder.utils.OrderOpUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 校验工单分录关联的组件清单是否正在被编辑或操作
 */
public class OrderStockOnAddVal extends AbstractValidator {

    private static final String KEY_BD_MPDM_OPPLUGIN = "bd-mpdm-opplugin";

    @Override
    public void validate() {
        String stockname;
        // The order keys pom_xmftorder and pom_mftorder use pom_mftstock; any other entity takes
        // the stock entity name from the operation variable manustock.
        if (getEntityKey().equals("pom_xmftorder") || getEntityKey().equals("pom_mftorder")) {
            stockname = "pom_mftstock";
        } else {
            stockname = getOption().getVariableValue("manustock");
        }
        List<Integer> stockList = new ArrayList<>(16);
        Set<Long> orderEntrySet = new HashSet<>(16);
        Map<Long, String> orderEntryStockMap = new HashMap<>(16);
        for (int i = 0; i < this.dataEntities.length; i++) {
            DynamicObject manufactureBill = this.dataEntities[i].getDataEntity();
            DynamicObjectCollection dyCol = manufactureBill.getDynamicObjectCollection("treeentryentity");
            for (DynamicObject dym : dyCol) {
                // Entry primary keys are cast to Long and then matched against orderentryid in the
                // query filter.
                orderEntrySet.add((Long) dym.getPkValue());
            }

        }
        DynamicObjectCollection query = QueryServiceHelper.query(stockname, "id,orderentryid",
                new QFilter[]{new QFilter("orderentryid", "in", orderEntrySet)});
        List<String> stockId = new ArrayList<>(16);
        for (DynamicObject stock : query) {
            // Ids are kept as strings because the lock check below compares strings.
            stockId.add(stock.getLong("id") + "");
            // If several stock rows point to one entry, the map keeps the last one read, while
            // stockId keeps all of them.
            orderEntryStockMap.put(stock.getLong("orderentryid"), stock.getLong("id") + "");
        }

        // 如果查询不到数据不用进行下面操作
        if (orderEntryStockMap.isEmpty()) {
            // With no linked stock rows nothing can be locked, so the lock lookup is skipped.
            return;
        }

        List<String> stockLockIdList = OrderOpUtils.getStockLock(stockId);
        for (int i = 0; i < this.dataEntities.length; i++) {
            // stockList is reused for every bill, so clearing it here keeps one bill's rows out of
            // the next bill's message.
            stockList.clear();
            DynamicObject manufactureBill = this.dataEntities[i].getDataEntity();

            DynamicObjectCollection dyCol = manufactureBill.getDynamicObjectCollection("treeentryentity");
            for (int j = 0; j < dyCol.size(); j++) {
                DynamicObject dym = dyCol.get(j);
                if (orderEntryStockMap.get(dym.getPkValue()) != null) {
                    String stockIdStr = orderEntryStockMap.get(dym.getPkValue());
                    if (stockLockIdList.contains(stockIdStr)) {
                        // Rows are 1-based positions in the entry collection; locked rows 2 and 5
                        // are joined as "2,5" in the message.
                        stockList.add(j + 1);
                    }
                }
            }
            if (!stockList.isEmpty()) {
                // prop_mftorder gets the process material list wording, and every other entity
                // gets the component list wording.
                if ("prop_mftorder".equals(getEntityKey())) {
                    // 第%1$s行分录的流程用料清单正在被编辑或操作。
                    this.addErrorMessage(this.dataEntities[i],
                            String.format(ResManager.loadKDString("第%1$s行分录的流程用料清单正在被编辑或操作。",
                                            "OrderStockOnAddVal_4", KEY_BD_MPDM_OPPLUGIN, new Object[0]),
                                    stockList.stream().map(String::valueOf).collect(Collectors.joining(","))));
                } else {
                    // 第%1$s行分录的组件清单正在被编辑或操作。
                    this.addErrorMessage(this.dataEntities[i],
                            String.format(ResManager.loadKDString("第%1$s行分录的组件清单正在被编辑或操作。",
                                            "OrderStockOnAddVal_3", KEY_BD_MPDM_OPPLUGIN, new Object[0]),
                                    stockList.stream().map(String::valueOf).collect(Collectors.joining(","))));
                }
            }
        }
    }

}
