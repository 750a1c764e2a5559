/*
 * Per-run context for component-list expansion, holding the optional BOM expansion time, order
 * entries by key and BOMs by key. putOrderMap fills it and expandBomStocks reads it, so one
 * instance should be shared across both calls.
 */
package kd.bd.mpdm.common.mftorder.utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bd.mpdm.common.query.mservice.helper.MsBomQueryHelper;
import kd.bos.dataentity.entity.DynamicObject;

/**
 * 组件清单展开的上下文：BOM 展开时间、正在生成的组件清单、工单分录（按分录主键）和 BOM（按主键）。
 */
public class OrderBaseData {

    private Date expendBomTime;

    private List<DynamicObject> saveStocks = new ArrayList<>();

    private final Map<Object, DynamicObject> orderEntries = new HashMap<>(16);

    private final Map<Object, DynamicObject> boms = new HashMap<>(16);

    /**
     * 指定的 BOM 展开时间，未指定时为 null
     */
    public Date getExpendBomTime() {
        return expendBomTime;
    }

    public void setExpendBomTime(Date expendBomTime) {
        this.expendBomTime = expendBomTime;
    }

    /**
     * 正在生成的组件清单
     */
    public void setSaveStocks(List<DynamicObject> saveStocks) {
        this.saveStocks = saveStocks;
    }

    public void putOrderEntry(DynamicObject orderEntry) {
        // Keyed by the entry's primary key; putting the same entry again replaces the earlier
        // object.
        orderEntries.put(orderEntry.getPkValue(), orderEntry);
    }

    /**
     * 按分录主键取工单分录；没有时返回 null
     */
    public DynamicObject getOrderEntry(Object orderEntryId) {
        return orderEntries.get(orderEntryId);
    }

    /**
     * 按主键取 BOM，首次取时查询；没有时返回 null
     */
    public DynamicObject getBom(Object bomId) {
        // When the query returns null, HashMap.computeIfAbsent stores no mapping, so a missing BOM
        // is queried again on every later call.
        return boms.computeIfAbsent(bomId, MsBomQueryHelper::getDataCacheByID);
    }
}
