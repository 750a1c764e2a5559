/*
 * Keeps component lists in step with saved orders. beforeExeData sorts each order entry into new,
 * re-expanded or deleted lists, filling caller-owned saveStocks, updateStocks and deleteStockIds.
 * updateStock then copies the saved order's keys and numbers onto those lists, and handleStock
 * persists them and clears the three collections. The shared collections must therefore pass
 * through these three calls in that order. isGenStockByEvent and sendEventGenStock offer the
 * alternative of generating lists from an event.
 */
package kd.bd.mpdm.common.mftorder.utils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;

import kd.bd.mpdm.common.query.helper.TransactionTypeQueryHelper;
import kd.bd.mpdm.common.utils.MulBaseDataUtils;
import kd.bd.mpdm.common.utils.PdmParamSetHelper;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.workflow.EventServiceHelper;

/**
 * 工单操作生成组件清单。工单分录（treeentryentity）的组件清单：表头 orderid 为工单主键（文本）、orderentryid 为
 * 工单分录、billno 为“工单编号-分录行号”，org、transactiontypeid、material、baseunit、baseqty、bomid 取自工单
 * 及分录；分录 stockentry 按 BOM 展开。未指定组件清单实体时为 pom_mftstock。
 */
public class OrderOpUtils {

    private static final String ENTRY = "treeentryentity";

    private static final String STOCKENTRY = "stockentry";

    /**
     * 根据配置和单据数量判断是否通过事件生成组件清单：PDM 参数 isgenstockbyevent 开启，且单据数超过参数
     * genstockbyeventcount（未设置为 0）。
     */
    public static boolean isGenStockByEvent(String stockEntity, int billCount) {
        // Disabled parameter means generation always stays synchronous, whatever the bill count.
        if (!PdmParamSetHelper.getBooleanParamValue("isgenstockbyevent")) {
            return false;
        }
        DynamicObject count = QueryServiceHelper.queryOne("pdm_paramset", "value",
                new QFilter[]{new QFilter("number", "=", "genstockbyeventcount")});
        // No count row returns true for any bill count; with value 50, 51 bills give true and 50
        // give false.
        return count == null || billCount > count.getInt("value");
    }

    /**
     * 事务前准备组件清单：事务类型用料清单为按BOM展开（stockmaterials A）、有 BOM 且未勾选不展开BOM 的分录需要
     * 组件清单。没有的新建（saveStocks）；已有、未审核且 BOM、物料或基本数量变了的重新展开（updateStocks）；
     * 不再需要的或分录已删除的未审核组件清单记入 deleteStockIds。
     */
    public static void beforeExeData(BeforeOperationArgs e, List<DynamicObject> saveStocks, List<DynamicObject> updateStocks,
                                     Set<Long> deleteStockIds, Log log, String stockEntity, OperationResult result) {
        // A blank entity name falls back to pom_mftstock, here and in handleStock.
        String stockName = getStockName(stockEntity);
        List<DynamicObject> orders = new ArrayList<>(16);
        Set<Object> typeIds = new HashSet<>(16);
        Set<String> orderIds = new HashSet<>(16);
        for (ExtendedDataEntity data : e.getValidExtDataEntities()) {
            DynamicObject order = data.getDataEntity();
            orders.add(order);
            // Order keys are collected as text because the component list's orderid field holds
            // the order key as a string.
            orderIds.add(String.valueOf(order.getPkValue()));
            if (order.getDynamicObject("transactiontype") != null) {
                typeIds.add(order.getDynamicObject("transactiontype").getPkValue());
            }
        }
        // Nothing valid to process, so the lists stay empty and no query runs.
        if (orders.isEmpty()) {
            return;
        }
        Map<Object, DynamicObject> types = TransactionTypeQueryHelper.getDataCacheBySet(typeIds);
        Map<Long, DynamicObject> stocks = new HashMap<>(16);
        // Existing lists are keyed by their order entry, so each entry maps to at most one loaded
        // list.
        for (DynamicObject stock : BusinessDataServiceHelper.load(stockName, "id,billstatus,orderentryid,material,baseqty,bomid,stockentry",
                new QFilter[]{new QFilter("orderid", "in", orderIds)})) {
            stocks.put(stock.getLong("orderentryid"), stock);
        }
        OrderBaseData base = new OrderBaseData();
        // Fills the cache before the loop so the later expansion finds each entry and BOM without
        // further queries.
        CreateStockUtils.putOrderMap(orders, base, stockName);
        List<DynamicObject> expandStocks = new ArrayList<>(16);
        for (DynamicObject order : orders) {
            DynamicObject type = order.getDynamicObject("transactiontype") == null ? null
                    : types.get(order.getDynamicObject("transactiontype").getPkValue());
            // Only a transaction type whose stockmaterials is "A" asks for BOM expansion; a
            // missing type means no list is needed.
            boolean byBom = type != null && "A".equals(type.getString("stockmaterials"));
            for (DynamicObject entry : order.getDynamicObjectCollection(ENTRY)) {
                // remove rather than get, so the lists left in the map after the loop are those
                // whose entries no longer exist in these orders.
                DynamicObject stock = stocks.remove((Long) entry.getPkValue());
                boolean needStock = byBom && entry.getDynamicObject("bomid") != null && !entry.getBoolean("noextendbom");
                // New lists start with billstatus "A" and are both saved and expanded.
                if (needStock && stock == null) {
                    stock = BusinessDataServiceHelper.newDynamicObject(stockName);
                    stock.set("billstatus", "A");
                    setStockHead(stock, order, entry);
                    saveStocks.add(stock);
                    expandStocks.add(stock);
                } else if (needStock && !"C".equals(stock.getString("billstatus")) && isChanged(stock, entry)) {
                    // Audited ("C") lists are never rebuilt. Only BOM-expanded rows are dropped
                    // before re-expansion, so manually added rows survive.
                    stock.getDynamicObjectCollection(STOCKENTRY).removeIf(row -> row.getBoolean("isbomextend"));
                    setStockHead(stock, order, entry);
                    updateStocks.add(stock);
                    expandStocks.add(stock);
                } else if (!needStock && stock != null && !"C".equals(stock.getString("billstatus"))) {
                    // An unneeded list is deleted only when not audited; an audited one is left
                    // alone.
                    deleteStockIds.add((Long) stock.getPkValue());
                }
            }
        }
        // Leftovers belong to deleted entries and are queued for deletion unless audited.
        for (DynamicObject stock : stocks.values()) {
            if (!"C".equals(stock.getString("billstatus"))) {
                deleteStockIds.add((Long) stock.getPkValue());
            }
        }
        // Expansion runs once after all decisions so it works on the final set of new and changed
        // lists.
        CreateStockByBomUtils.expandBomStocks(expandStocks, base);
        // The order entity name is taken from the first order and used for every list's usage
        // query.
        String orderEntity = orders.get(0).getDataEntityType().getName();
        for (DynamicObject stock : expandStocks) {
            updateStockEntry(stock, orderEntity);
        }
        log.info("组件清单：新增" + saveStocks.size() + "，更新" + updateStocks.size() + "，删除" + deleteStockIds.size());
    }

    /**
     * The list is linked to the in-memory entry; updateStock later swaps in the saved entry.
     */
    private static void setStockHead(DynamicObject stock, DynamicObject order, DynamicObject entry) {
        stock.set("org", order.getDynamicObject("org"));
        stock.set("transactiontypeid", order.getDynamicObject("transactiontype"));
        stock.set("orderentryid", entry);
        stock.set("material", entry.getDynamicObject("material"));
        stock.set("baseunit", entry.getDynamicObject("baseunit"));
        stock.set("baseqty", entry.getBigDecimal("baseqty"));
        stock.set("bomid", entry.getDynamicObject("bomid"));
    }

    private static boolean isChanged(DynamicObject stock, DynamicObject entry) {
        BigDecimal stockQty = stock.getBigDecimal("baseqty");
        BigDecimal entryQty = entry.getBigDecimal("baseqty");
        // bomid and material go through getLong, and baseqty through compareTo, so 10 and 10.00
        // count as unchanged; a null quantity on either side counts as changed.
        return stock.getLong("bomid") != entry.getLong("bomid") || stock.getLong("material") != entry.getLong("material")
                || stockQty == null || entryQty == null || stockQty.compareTo(entryQty) != 0;
    }

    /**
     * 展开的分录排在前面，重排行号，并计算使用数量和在制数量
     */
    private static void updateStockEntry(DynamicObject stock, String orderEntity) {
        DynamicObjectCollection rows = stock.getDynamicObjectCollection(STOCKENTRY);
        // Comparing b against a puts rows with isbomextend true ahead of the others.
        rows.sort((a, b) -> Boolean.compare(b.getBoolean("isbomextend"), a.getBoolean("isbomextend")));
        Object orderEntryId = stock.getDynamicObject("orderentryid").getPkValue();
        for (int i = 0; i < rows.size(); i++) {
            DynamicObject row = rows.get(i);
            // Row numbers restart at 1 after sorting, so manual rows follow the expanded ones.
            row.set("seq", i + 1);
            // aculUseQty runs one order-entry query per row, so cost grows with the row count.
            row.set("useqty", MPDMMftGenStocksUtils.aculUseQty(row, orderEntryId, stock.getDynamicObject("transactiontypeid"), orderEntity));
            row.set("wipqty", MPDMMftGenStocksUtils.aculWIPQty(row));
        }
    }

    /**
     * 工单保存后，把工单主键、编号和分录行号写入组件清单表头
     */
    public static void updateStock(EndOperationTransactionArgs e, List<DynamicObject> saveStocks, List<DynamicObject> updateStocks) {
        Map<Object, DynamicObject> orders = new HashMap<>(16);
        Map<Object, DynamicObject> entries = new HashMap<>(16);
        for (DynamicObject order : e.getDataEntities()) {
            for (DynamicObject entry : order.getDynamicObjectCollection(ENTRY)) {
                // Both maps are keyed by entry key, taken from the orders as saved in this
                // operation.
                orders.put(entry.getPkValue(), order);
                entries.put(entry.getPkValue(), entry);
            }
        }
        List<DynamicObject> stocks = new ArrayList<>(saveStocks);
        stocks.addAll(updateStocks);
        for (DynamicObject stock : stocks) {
            Object entryId = stock.getDynamicObject("orderentryid").getPkValue();
            DynamicObject order = orders.get(entryId);
            // Lists whose entry is not among the saved orders keep their current header values.
            if (order != null) {
                stock.set("orderentryid", entries.get(entryId));
                stock.set("orderid", String.valueOf(order.getPkValue()));
                // Example: order MO001 with entry seq 3 gives billno "MO001-3".
                stock.set("billno", order.getString("billno") + "-" + entries.get(entryId).getInt("seq"));
            }
        }
    }

    /**
     * 保存新建和更新的组件清单，删除 deleteStockIds，然后清空三者
     */
    public static void handleStock(String stockEntity, List<DynamicObject> saveStocks, List<DynamicObject> updateStocks,
                                   Set<Long> deleteStockIds, Log log) {
        List<DynamicObject> stocks = new ArrayList<>(saveStocks);
        stocks.addAll(updateStocks);
        if (!stocks.isEmpty()) {
            // New and updated lists are saved together in one call.
            SaveServiceHelper.save(stocks.toArray(new DynamicObject[0]));
        }
        if (!deleteStockIds.isEmpty()) {
            DeleteServiceHelper.delete(getStockName(stockEntity), new QFilter[]{new QFilter("id", "in", deleteStockIds)});
        }
        log.info("组件清单已保存" + stocks.size() + "张，删除" + deleteStockIds.size() + "张");
        // Clearing lets the caller reuse the same collections for the next operation.
        saveStocks.clear();
        updateStocks.clear();
        deleteStockIds.clear();
    }

    /**
     * 发送事件 pom_mftorder.genstock（内容为工单编号的 JSON 数组），由订阅者生成组件清单
     */
    public static void sendEventGenStock(Set<String> billNos) {
        // The bill number set is serialized as a JSON array, such as ["MO001","MO002"].
        EventServiceHelper.triggerEventSubscribe("pom_mftorder.genstock", JSON.toJSONString(billNos));
    }

    /**
     * 保存工单时，校验工单分录的BOM类型：须为工单事务类型的BOM类型之一（事务类型未设BOM类型时不校验）。
     * 不符时返回含行号的提示，否则返回空串。
     */
    public static String validateBOMType(ExtendedDataEntity order, Map<Object, DynamicObject> bomMap) {
        DynamicObject bill = order.getDataEntity();
        DynamicObject type = bill.getDynamicObject("transactiontype") == null ? null
                : TransactionTypeQueryHelper.getDataCacheByID(bill.getDynamicObject("transactiontype").getPkValue());
        // An empty BOM type list, from a missing type or no configured types, turns the check off.
        List<Long> bomTypes = type == null ? new ArrayList<>() : MulBaseDataUtils.getPkValuesByMulData(type.getDynamicObjectCollection("bomtypes"));
        List<Integer> rows = new ArrayList<>(16);
        DynamicObjectCollection entries = bill.getDynamicObjectCollection(ENTRY);
        for (int i = 0; i < entries.size(); i++) {
            DynamicObject bomRef = entries.get(i).getDynamicObject("bomid");
            DynamicObject bom = bomRef == null ? null : bomMap.get(bomRef.getPkValue());
            // Entries whose BOM is missing from bomMap are not checked.
            if (bom != null && !bomTypes.isEmpty() && !bomTypes.contains(bom.getLong("type"))) {
                // Rows are reported 1-based: mismatches at positions 0 and 2 give "[1, 3]" in the
                // message.
                rows.add(i + 1);
            }
        }
        return rows.isEmpty() ? "" : String.format(ResManager.loadKDString("第%s行分录的BOM类型与生产事务类型的BOM类型不一致。",
                "OrderOpUtils_0", "bd-mpdm-common", new Object[0]), rows);
    }

    /**
     * 被锁定（有 bos_datalock 记录）的组件清单主键
     */
    public static List<String> getStockLock(List<String> stockIds) {
        List<String> lockIds = new ArrayList<>(16);
        // Null or empty input returns an empty list without querying.
        if (stockIds == null || stockIds.isEmpty()) {
            return lockIds;
        }
        for (DynamicObject lock : BusinessDataServiceHelper.load("bos_datalock", "objectid",
                new QFilter[]{new QFilter("objectid", "in", stockIds)})) {
            // Several lock records for one object are reported once, keeping first-seen order.
            if (!lockIds.contains(lock.getString("objectid"))) {
                lockIds.add(lock.getString("objectid"));
            }
        }
        return lockIds;
    }

    private static String getStockName(String stockEntity) {
        return StringUtils.isBlank(stockEntity) ? "pom_mftstock" : stockEntity;
    }

    /**
     * 工单（整单加载，含分录），按主键；不存在的主键不在结果中
     */
    public static Map<Long, DynamicObject> getMftOrderDataMap(Set<Long> ids, String orderEntity) {
        Map<Long, DynamicObject> orderMap = new HashMap<>(16);
        // Every shown field of the entity type is loaded, including entries, because the full type
        // is passed.
        for (DynamicObject order : BusinessDataServiceHelper.load(ids.toArray(), EntityMetadataCache.getDataEntityType(orderEntity))) {
            orderMap.put(order.getLong("id"), order);
        }
        return orderMap;
    }

    /**
     * 操作结果的错误明细：结果信息之后接每条校验或错误信息
     */
    public static String getErrDetail(OperationResult result) {
        // A null message becomes the text "null"; detail messages are appended with no separator.
        StringBuilder errDetail = new StringBuilder(String.valueOf(result.getMessage()));
        result.getAllErrorOrValidateInfo().forEach(info -> errDetail.append(info.getMessage()));
        return errDetail.toString();
    }
}
