/*
 * Rebuilds the BOM-expanded entries of component-list bills when an operation runs on them. Before
 * the transaction, it reloads each valid bill in full and loads the production orders its
 * "orderid" points to. It drops every BOM-expanded entry and its linked replacement entries, then
 * expands the bill again through the BOM utilities and recomputes sequence numbers and quantities.
 * The rebuilt bills are kept in an instance list, saved when the operation transaction begins, and
 * passed afterwards to a separate "save" operation flagged with the "autosavestock" option.
 */
package kd.bd.mpdm.opplugin.manufacturemodel;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.common.mftorder.utils.CreateStockByBomUtils;
import kd.bd.mpdm.common.mftorder.utils.CreateStockUtils;
import kd.bd.mpdm.common.mftorder.utils.MPDMMftGenStocksUtils;
import kd.bd.mpdm.common.mftorder.utils.OrderBaseData;
import kd.bd.mpdm.common.mftorderbom.utils.CreateStockCardUtils;
import kd.bd.mpdm.common.stockchange.utils.EntityNameUtils;
import kd.bd.mpdm.common.stockchange.utils.StockChangeUtils;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.StringUtils;

public class StockUpdateOp extends AbstractOperationServicePlugIn {
    private static final Log logger = LogFactory.getLog(StockUpdateOp.class);

    /**
     * Rebuilt bills shared between the operation phases; it is cleared at the start of each
     * beforeExecuteOperationTransaction call, filled there, and read by beginOperationTransaction
     * and afterExecuteOperationTransaction.
     */
    private List<DynamicObject> updatedataEntities = new ArrayList<>();
    private final static String KEY_BILLENTRY = "stockentry";
    private final static String KEY_ORDERID = "orderid";
    /**
     * SimpleDateFormat is not thread-safe, so each thread gets its own instance for parsing the
     * expendbomtime option.
     */
    private static final ThreadLocal<SimpleDateFormat> sdf = ThreadLocal.withInitial(() -> new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"));
    /**
     * Name of the operation option variable that may carry a BOM expansion time as "yyyy-MM-dd
     * HH:mm:ss".
     */
    private static final String EXPENDBOMTIME = "expendbomtime";

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {

        // Fields added here are loaded onto the operation's data entities; entry fields need the
        // "stockentry." prefix, e.g. "stockentry.isbomextend".
        List<String> filds = e.getFieldKeys();
        filds.add(KEY_BILLENTRY);
        filds.add("billstatus");
        filds.add("orderid");
        filds.add("orderentryid");
        filds.add("transactiontypeid");

        String[] stockchange = getStockchangeentryfields();
        for (int i = 0; i < stockchange.length; i++) {
            filds.add(KEY_BILLENTRY + "." + stockchange[i]);
        }
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new StockUpdateOnAddVal());
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        // A null array means nothing was submitted, so no orders are loaded and the rebuilt-bill
        // list keeps its contents from any earlier call.
        DynamicObject[] objs = e.getDataEntities();
        if (objs == null) {
            return;
        }
        String stockname = billEntityType.getName();
        List<DynamicObject> orderList = new ArrayList<>(16);
        //获取生产订单
        loadMtfOrders(e.getValidExtDataEntities(), stockname, orderList);

        // The full bills are loaded again rather than the operation's data entities being edited,
        // so every entry field is present, and the later save writes these copies.
        Map<Object, DynamicObject> stocks = loadMtfStocks(e.getValidExtDataEntities(), stockname);

        updatedataEntities.clear();
        List<DynamicObject> saveBomStocks = new ArrayList<>(16);
        OrderBaseData baseData = new OrderBaseData();
        // The expansion time is placed on baseData before baseData is handed to putOrderMap and
        // the expansion utilities.
        setExpendBomTime(baseData);
        CreateStockUtils.putOrderMap(orderList,baseData,stockname);
        for (ExtendedDataEntity dataEntity : e.getValidExtDataEntities()) {
            DynamicObject stock = dataEntity.getDataEntity();
            DynamicObject newstock = stocks.get(stock.getPkValue());
            // Each reloaded bill has its old expansion removed before it joins the list that is
            // expanded again.
            deleteStock(newstock);
            saveBomStocks.add(newstock);
        }
        if (!saveBomStocks.isEmpty()) {
            baseData.setSaveStocks(saveBomStocks);
            logger.info("更新组件清单按bom展开开始。");
            // Bills of entity "pom_mrostock" are expanded by CreateStockCardUtils.expandGKStocks;
            // all others go through CreateStockByBomUtils.expandBomStocks.
            if (stockname.equals("pom_mrostock")){
                CreateStockCardUtils.expandGKStocks(saveBomStocks, baseData,stockname);
            } else {
                CreateStockByBomUtils.expandBomStocks(saveBomStocks, baseData);
            }
            logger.info("更新组件清单按bom展开结束。");
            // Sequence numbers and quantities are recomputed only after expansion, because
            // expansion adds the new entries.
            for (DynamicObject saveBomStock : saveBomStocks) {
                updateStockNewSeq(saveBomStock);
                updatedataEntities.add(saveBomStock);
            }
        }
    }

    /**
     * With no such variable or an empty value, no expansion time is set; a value that cannot be
     * parsed fails the operation with a KDBizException carrying the parse message.
     */
    private void setExpendBomTime(OrderBaseData baseData){
        try {
            if(operateOption.containsVariable(EXPENDBOMTIME)){
                String expendBomTimeStr = operateOption.getVariableValue(EXPENDBOMTIME);
                if(StringUtils.isNotEmpty(expendBomTimeStr)) {
                    baseData.setExpendBomTime(sdf.get().parse(expendBomTimeStr));
                }
            }
            return;
        } catch (ParseException e) {
            throw new KDBizException(e.getMessage());
        }
    }

    /**
     * Renumbers entries so that BOM-expanded ones come first in their current order, followed by
     * the rest. For entries [A manual, B expanded, C expanded], B becomes 1, C becomes 2 and A
     * becomes 3.
     */
    private void updateStockNewSeq(DynamicObject stockNew) {
        DynamicObjectCollection stockentrys = stockNew.getDynamicObjectCollection(KEY_BILLENTRY);
        if (stockentrys == null) {
            return;
        }
        int maxSeq = 0;
        for (int i = 0; i < stockentrys.size(); i++) {
            DynamicObject stockentry = stockentrys.get(i);
            if (stockentry.getBoolean("isbomextend")) {
                stockentry.set("seq", ++maxSeq);
            }
        }
        for (int i = 0; i < stockentrys.size(); i++) {
            DynamicObject stockentry = stockentrys.get(i);
            if (!stockentry.getBoolean("isbomextend")) {
                stockentry.set("seq", ++maxSeq);
            }
        }
        // For every entry, useqty is computed from the bill's order entry, its transaction type
        // and an entity name derived from the bill type, and wipqty is set afterwards.
        for (DynamicObject stockEntry : stockentrys) {
            BigDecimal useQty = MPDMMftGenStocksUtils.aculUseQty(stockEntry, stockNew.getDynamicObject("orderentryid").getPkValue(), stockNew.getDynamicObject("transactiontypeid"),EntityNameUtils.getEntityName(1,0,stockNew.getDataEntityType().getName()));
            stockEntry.set("useqty", useQty);
            BigDecimal wipQty = MPDMMftGenStocksUtils.aculWIPQty(stockEntry);
            stockEntry.set("wipqty", wipQty);
        }
    }


    /**
     * Stamps the modifier and time, then removes each entry flagged isbomextend. When such an
     * entry has a replaceplan, it also removes every entry whose pid equals that entry's id. The
     * set ensures an entry is removed once even if it is matched twice.
     */
    private void deleteStock(DynamicObject stock) {
            //更新修改信息
        stock.set("modifytime", TimeServiceHelper.now());
        stock.set("modifier", UserServiceHelper.getCurrentUser("id"));
        DynamicObjectCollection stockentrys = stock.getDynamicObjectCollection(KEY_BILLENTRY);
        if (stockentrys != null) {
            Set<DynamicObject> stockentryIndex = new HashSet<DynamicObject>(stockentrys.size());
            for (int i = 0; i < stockentrys.size(); i++) {
                DynamicObject stockentry = stockentrys.get(i);
                    if (stockentry.getBoolean("isbomextend")) {
                        stockentryIndex.add(stockentry);
                        if (stockentry.getDynamicObject("replaceplan") != null) {
                            stockentryIndex.addAll(getRelStockEntry(stockentrys, stockentry.getPkValue()));
                        }
                }
            }
            if (!stockentryIndex.isEmpty()) {
                    //进行删除
                stockentrys.removeAll(stockentryIndex);
                // After removal, the remaining entries are renumbered 1..n in their current order,
                // e.g. five entries with two removed become 1, 2, 3.
                stockentrysSort(stockentrys);
            }
        }
    }

    private void stockentrysSort(DynamicObjectCollection stockentrys) {
        if(stockentrys==null ||stockentrys.isEmpty()){
            return;
        }
        for (int i = 0; i < stockentrys.size(); i++) {
            DynamicObject stockentry = stockentrys.get(i);
            stockentry.set("seq", i+1);
        }
    }

    /**
     * Matches on string forms of the ids, so a Long id and a String pid with the same digits still
     * match; a null pid would throw here.
     */
    private Set<DynamicObject> getRelStockEntry(
            DynamicObjectCollection stockentrys, Object pkValue) {
        Set<DynamicObject> stockentryIndex = new HashSet<DynamicObject>(stockentrys.size());
        for (DynamicObject stockentry : stockentrys) {
            if (pkValue.toString().equals(stockentry.get("pid").toString())) {
                stockentryIndex.add(stockentry);
            }
        }
        return stockentryIndex;
    }

    /**
     * Every "orderid" must parse as a long, otherwise a NumberFormatException ends the operation.
     * The orders are loaded in one query and matched back to each bill, so orderList follows the
     * order of the input list.
     */
    private Map<Object, DynamicObject> loadMtfOrders(List<ExtendedDataEntity> list, String entityName, List<DynamicObject> orderList) {
        Map<Object, DynamicObject> orders = new HashMap<>(list.size());
        List<Long> orderIdList = new ArrayList<>(list.size());
        for (ExtendedDataEntity data : list) {
            DynamicObject stock = data.getDataEntity();
            orderIdList.add(Long.parseLong(stock.getString(KEY_ORDERID)));
        }
        QFilter qf = new QFilter("id", "in", orderIdList);

        DynamicObject[] orderLoad = BusinessDataServiceHelper.load(StockChangeUtils.getEntityName(1,0,entityName)
                , "seq,transactiontype,org,bomid,planbegintime,planendtime,baseqty,qty,billno,bomid,material,batchno,auxproperty,inwardept,warehouse,location,iscontrolqty,producttype,biztype,replaceno,treeentryentity,processroute,treeentryentity.seq,treeentryentity.workcenter,unit,producedept,headbillno,materielmasterid,expendbomtime,treeentryentity.configuredcode,treeentryentity.manuversion", new QFilter[]{qf});
        if (orderLoad == null) return null;
        for (ExtendedDataEntity data : list) {
            DynamicObject stock = data.getDataEntity();
            DynamicObject orderByStock = getOrderByStock(orderLoad, stock);
            orders.put(stock.getPkValue(), orderByStock);
            orderList.add(orderByStock);
        }
        return orders;
    }

    /**
     * Builds an empty object of the bill entity only to get its full type, so the load returns all
     * fields. The map is keyed by each input bill's primary key, and it comes back empty when the
     * load returns null.
     */
    private Map<Object, DynamicObject> loadMtfStocks(List<ExtendedDataEntity> list, String entityName) {
        Map<Object, DynamicObject> stocks = new HashMap<>(list.size());
        List<Long> stockIdList = new ArrayList<>(list.size());
        for (ExtendedDataEntity data : list) {
            DynamicObject stock = data.getDataEntity();
            stockIdList.add(Long.parseLong(stock.getPkValue().toString()));
        }
        ORM orm = ORM.create();
        DynamicObject orderStock = orm.newDynamicObject(entityName);
        DynamicObject[] load = BusinessDataServiceHelper.load(stockIdList.toArray(new Object[stockIdList.size()]), orderStock.getDynamicObjectType());
        if (load == null) return stocks;
        for (ExtendedDataEntity data : list) {
            DynamicObject stock = data.getDataEntity();
            stocks.put(stock.getPkValue(), getStock(load, stock.getPkValue()));
        }
        return stocks;
    }

    /**
     * Linear search comparing ids as strings; returns null when the bill was not loaded.
     */
    private DynamicObject getStock(DynamicObject[] load, Object pkValue) {
        for (int i = 0; i < load.length; i++) {
            if (pkValue.toString().equals(load[i].getPkValue().toString())) {
                return load[i];
            }
        }
        return null;
    }

    /**
     * Compares the order id in string form with the bill's "orderid" string, returning the first
     * match or null.
     */
    private DynamicObject getOrderByStock(DynamicObject[] orderLoad, DynamicObject stock) {
        for (DynamicObject order : orderLoad) {
            if (order.getPkValue().toString().equals(stock.getString(KEY_ORDERID))) {
                return order;
            }
        }
        return null;
    }


    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // Saving here writes the rebuilt bills as part of the operation's transaction instead of
        // after it.
        if (!updatedataEntities.isEmpty()) {
            SaveServiceHelper.save(updatedataEntities.toArray(new DynamicObject[updatedataEntities.size()]));
        }
    }
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        // Primary keys are cast to Long, so the bill ids must be Long values; the set collapses
        // duplicates.
        if(!updatedataEntities.isEmpty()){
            Set<Long> stockId=new HashSet<Long>(16);
            for (DynamicObject stock : updatedataEntities) {
                stockId.add((Long)stock.getPkValue());
            }
            try{
                OperateOption option = OperateOption.create();
                // The "autosavestock" variable marks this nested save as coming from this update.
                option.setVariableValue("autosavestock", "updateomstock");
                OperationServiceHelper.executeOperate("save",billEntityType.getName(),stockId.toArray(new Long[0]),option);
            }catch(Exception  e1){
                logger.error("stock_error"+e1);
            }
        }
    }

    /**
     * 采工单操作结果，获取错误详细信息
     */
    public static String getErrDetail(OperationResult optResult) {
        // Joins the overall message with each error or validation message directly, with no
        // separators between them.
        StringBuilder errDetail = new StringBuilder();
        errDetail.append(optResult.getMessage());
        for (IOperateInfo errInfo : optResult.getAllErrorOrValidateInfo()) {
            errDetail.append(errInfo.getMessage());
        }


        return errDetail.toString();
    }


    /**
     * Returns a new array on each call, so a caller that changes it cannot affect other callers.
     */
    public final static String[] getStockchangeentryfields() {
        return new String[]{"id", "seq", "materialid", "materielmasterid", "materialunitid", "bomreversion", "qtytype", "useratio",
                "fixscrap", "scraprate", "standqty", "demandqty", "actissueqty", "unissueqty", "iscannegative", "childbomid", "childbomversion", "childauxpropertyid",
                "supplymode", "supplierid", "batchno", "supplyorgid", "warehouseid", "location", "outorgunitid", "outwarehouseid", "issuemode", "backflushtime", "iskeypart",
                "overissuecontrl", "issinhighlimit", "extraratioqty", "issinlowlimit", "lackraitioqty", "leadtime", "demanddate", "childremarks", "rejectedqty", "feedingqty",
                "scrapqty", "wipqty", "cansendqty", "oprno", "allotqty", "qtynumerator", "qtydenominator", "isbackflush", "wastagerateformula", "isstockallot", "isbomextend",
                "workprocedureid", "processseq", "oprworkcenter", "machiningtype", "outsupplier", "setuplocation", "isbulkmaterial", "entrychangetype","stockentryid",
                "stockid","stockno","productbaseqty","productbaseunit","stockentryseq","producttransid","useqty","outlocation"};
    }
}
