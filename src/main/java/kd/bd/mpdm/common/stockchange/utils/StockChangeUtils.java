package kd.bd.mpdm.common.stockchange.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Lookups of component-list change bills: the component lists their rows name by number (stockno),
 * other unaudited change bills of the same lists, and the stored versions of the bills.
 */
public class StockChangeUtils {

    /**
     * The entity of column toType in the family of entityNumber (see EntityNameUtils).
     */
    public static String getEntityName(int fromType, int toType, String entityNumber) {
        return EntityNameUtils.getEntityName(fromType, toType, entityNumber);
    }

    /**
     * The component lists whose bill numbers the bills' rows name, keyed by bill number.
     */
    public static Map<String, DynamicObject> getStockNoDymMap(DynamicObject[] changeBills, String changeEntity) {
        Map<String, DynamicObject> map = new HashMap<>(16);
        String stockEntity = getEntityName(3, 1, changeEntity);
        for (DynamicObject stock : BusinessDataServiceHelper.load(stockEntity, "billno,billstatus,transactiontypeid,"
                + "orderentryid,stockentry", new QFilter[]{new QFilter("billno", "in", getStockNos(changeBills))})) {
            map.put(stock.getString("billno"), stock);
        }
        return map;
    }

    /**
     * The unaudited change bills of the same component lists: the key of each of their rows (see
     * getKey) to the change bill's number.
     */
    public static Map<String, String> getStockNoChangeBillnoMap(DynamicObject[] changeBills, String changeEntity) {
        Map<String, String> map = new HashMap<>(16);
        Set<String> stockNos = getStockNos(changeBills);
        QFilter filter = new QFilter("stockentry.stockno", "in", stockNos);
        filter.and(new QFilter("billstatus", "!=", "C"));
        for (DynamicObject bill : BusinessDataServiceHelper.load(changeEntity, "billno,stockentry", new QFilter[]{filter})) {
            for (DynamicObject entry : bill.getDynamicObjectCollection("stockentry")) {
                if (stockNos.contains(entry.getString("stockno"))) {
                    map.put(getKey(entry), bill.getString("billno"));
                }
            }
        }
        return map;
    }

    /**
     * The number of another unaudited change bill that changes the same component-list row, or
     * null.
     */
    public static String changeExistUnAuditChangeBillno(DynamicObject changeEntry, Map<String, String> map) {
        return map.get(getKey(changeEntry));
    }

    /**
     * The stored versions of the bills, keyed by primary key as text; bills not stored are absent.
     */
    public static Map<String, DynamicObject> getStockChangeMap(DynamicObject[] changeBills, String changeEntity) {
        List<Object> ids = new ArrayList<>();
        for (DynamicObject bill : changeBills) {
            ids.add(bill.getPkValue());
        }
        Map<String, DynamicObject> map = new HashMap<>(16);
        for (DynamicObject bill : BusinessDataServiceHelper.load(changeEntity, "id",
                new QFilter[]{new QFilter("id", "in", ids)})) {
            map.put(bill.getPkValue().toString(), bill);
        }
        return map;
    }

    private static Set<String> getStockNos(DynamicObject[] changeBills) {
        Set<String> stockNos = new HashSet<>(16);
        for (DynamicObject bill : changeBills) {
            for (DynamicObject entry : bill.getDynamicObjectCollection("stockentry")) {
                stockNos.add(entry.getString("stockno"));
            }
        }
        return stockNos;
    }

    /**
     * A change row's component-list row: stock number and stock entry id, or stock number and
     * material id for a row that names no stock entry (an added row).
     */
    private static String getKey(DynamicObject changeEntry) {
        long stockEntryId = changeEntry.getLong("stockentryid");
        DynamicObject material = changeEntry.getDynamicObject("materialid");
        Object second = stockEntryId != 0L ? stockEntryId : material == null ? "" : material.getPkValue();
        return changeEntry.getString("stockno") + "_" + second;
    }
}
