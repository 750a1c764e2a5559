/*
 * Validates production order status operations. If no row selection was passed in "operateOption",
 * it first fills one with every entry whose producttype is "C". It then loads the bills and runs
 * key-specific pre-queries: unaudited downstream bills for beginwork, downstream orders for
 * untransmit, and unaudited stock lists for transmit. Each bill is then checked by
 * AtomServiceUtilsOp.AtomUtilsOp. A non-empty message becomes a validation error, except for
 * "shut", where messages are gathered as JSON into the "valclose" variable that
 * AtomMftOrderOp.showError reports after the transaction. On transmit, bills that pass also get a
 * check of each selected entry against unaudited stock lists.
 */
package kd.bd.mpdm.opplugin.manutemplet;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bd.mpdm.common.mftorder.utils.OrderOpUtils;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.support.util.CollectionUtils;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * @Description: 工单状态操作校验器
 */
public class AtomStatusOp extends AbstractValidator {

    private static final Log logger = LogFactory.getLog(AtomStatusOp.class);

    @Override
    public void validate() {
        String key = getOption().getVariableValue("status");
        boolean containsVariable = getOption().containsVariable("operateOption");

        // An absent or empty selection is replaced with a generated one, so later reads of
        // "operateOption" in this validator and in AtomMftOrderOp find the variable set.
        if (!containsVariable) {
            logger.info("[operateOption] not include");
            autoSelectAllRows();
        } else {
            String operateOption = getOption().getVariableValue("operateOption");
            if (operateOption.isEmpty()) {
                logger.info("[operateOption] is empty");
                autoSelectAllRows();
            } else {
                logger.info("[operateOption]：" + operateOption);
            }
        }
        // 获取每张单据的主键ID
        Set<Long> ids = new HashSet<>(16);
        // This default applies only when there are no data entities; otherwise the entity name of
        // the last bill in the loop is used.
        String entitynum = "pom_mftorder";
        for (ExtendedDataEntity extendedDataEntity : getDataEntities()) {
            DynamicObject row = extendedDataEntity.getDataEntity();
            entitynum = row.getDataEntityType().getName();
            ids.add(row.getLong("id"));
        }
        // 获取单据主实体
        long start = System.currentTimeMillis();
        Map<Long, DynamicObject> orderMap = OrderOpUtils.getMftOrderDataMap(ids, entitynum);
        long end = System.currentTimeMillis();
        logger.info("validate query orderMap:" + (end - start));

        start = System.currentTimeMillis();
        // Stays null for every key except beginwork, and AtomUtilsOp receives it in that state.
        Set<Long> orderEntryIdsWithUnAuditXBill = null;
        if ("beginwork".equals(key)) {
            // 查询是否存在未审核的下游单据
            orderEntryIdsWithUnAuditXBill = queryOrderEntryIdsWithUnAuditXBill();
        }
        // 单据放弃下达的时候，查询下游工单
        if ("untransmit".equals(key)) {
            // Collects the primary keys of all entries across the loaded bills, then passes them
            // to searchDownOrderIds together with the option.
            Set<Object> allEntryIds = new HashSet<>(16);
            for (DynamicObject manubill : orderMap.values()) {
                DynamicObjectCollection entryCol = manubill.getDynamicObjectCollection("treeentryentity");
                allEntryIds.addAll(entryCol.stream().map(DataEntityBase::getPkValue).collect(Collectors.toSet()));
            }
            AtomServiceUtilsOp.searchDownOrderIds(getOption(), allEntryIds);
        }
        // 单据下达时查询未审核的组件清单或用料清单
        Set<Long> mftOrderEntryIds = getAllOrderEntryIds();
        Map<Long, String> unAuditStockBillInfos = new HashMap<>(16);
        if ("transmit".equals(key)) {
            // Maps each order entry id to the billno of a stock list that is linked to it and not
            // yet at status 'C'.
            unAuditStockBillInfos = queryUnAuditStockBillInfos(mftOrderEntryIds);
        }
        JSONArray jarray = new JSONArray();
        String selectRowStr = getOption().getVariableValue("operateOption");
        // Parsed once here and shared by the AtomUtilsOp calls for every bill.
        Map<String, List<String>> selectRowMap = AtomServiceUtilsOp.getBillSelectRowInfoMap(selectRowStr);

        for (int i = 0; i < getDataEntities().length; i++) {
            // The operation name is written into "opkeyname" before each call so the helper can
            // read it from the option.
            getOption().setVariableValue("opkeyname", getOperationName());
            // An empty message means the bill passed; the index i identifies the bill within
            // getDataEntities().
            String message = AtomServiceUtilsOp.AtomUtilsOp(orderMap, getDataEntities()[i], key, getOption(), i, orderEntryIdsWithUnAuditXBill, selectRowMap);
            if (message.length() > 0) {
                // 生产工单关闭的时候，返回单据的错误信息
                if ("shut".equals(key)) {
                    ExtendedDataEntity extendedDataEntity = getDataEntities()[i];
                    String billNo = extendedDataEntity.getBillNo();
                    JSONObject json = new JSONObject();
                    json.put("id", extendedDataEntity.getBillPkId());
                    json.put("msg", message);
                    json.put("billno", billNo);
                    jarray.add(json);
                } else {
                    this.addErrorMessage(getDataEntities()[i], message);
                }
            } else {
                // 当下达时，根据单据参数判断是否校验未审核的清单
                if ("transmit".equals(key) && !CollectionUtils.isEmpty(unAuditStockBillInfos)) {
                    ExtendedDataEntity dataEntity = getDataEntities()[i];
                    // 是否存在未审核的用料清单或组件清单，并进行错误提示
                    checkIsExistUnAuditStock(dataEntity, orderMap, unAuditStockBillInfos);
                }
            }

        }

        // 生产工单关闭的时候，将单据的错误信息放到中间变量中
        if ("shut".equals(key) && !jarray.isEmpty()) {
            // The variable is written only when at least one close error was collected.
            getOption().setVariableValue("valclose", jarray.toJSONString());
        }


        end = System.currentTimeMillis();
        logger.info("validate data:" + (end - start));
    }

    /***
     * 下达时是否校验对应的物料的组件或用料是否存在未审核
     * @param billType
     * @return true:需要校验；false：不需要校验
     */
    private boolean isCheckOrderTransmitValStockAudit(DynamicObject billType) {
        // The check is on by default when the bill has no bill type. Otherwise the
        // "ischeckstockaudit" bill parameter for this validator's entity decides. The bill type
        // only controls whether the parameter is read, not which parameter.
        boolean result = true;
        if (null != billType) {
            result = (Boolean) SystemParamServiceHelper.getBillParameter(this.getEntityKey(),  "ischeckstockaudit");
            logger.info("isCheckOrderTransmitValStockAudit:" + result) ;
        }
        return result;
    }

    /***
     * 检查是否还有未审核的组件清单或用料清单
     * @param dataEntity
     * @param orderMap
     * @param unAuditStockBillInfos
     */
    private void checkIsExistUnAuditStock(ExtendedDataEntity dataEntity, Map<Long, DynamicObject> orderMap, Map<Long, String> unAuditStockBillInfos){
        String selectRowStr = getOption().getVariableValue("operateOption");
        DynamicObject mftOrderBill = dataEntity.getDataEntity();
        String orderEntity = this.getEntityKey();
        String billno = mftOrderBill.getString("billno");
        // 获取该生产工单的分录被选中的行
        List<String> entityentryidList = AtomServiceUtilsOp.getBillSelectRowInfo(selectRowStr, billno);
        Long billPkId = (Long) mftOrderBill.getPkValue();
        // orderMap is keyed by bill primary key, so this lookup depends on the bill having been
        // loaded by getMftOrderDataMap.
        DynamicObject manubill = orderMap.get(billPkId);
        DynamicObject billtype = manubill.getDynamicObject("billtype");
        boolean isCheckOrderTransmitValStockAuditFlag = this.isCheckOrderTransmitValStockAudit(billtype);
        // 需要校验才进行校验
        if(isCheckOrderTransmitValStockAuditFlag){
            DynamicObjectCollection entryCol = manubill.getDynamicObjectCollection("treeentryentity");

            // For each selected id, the matching entry is found by comparing primary keys as
            // strings. j + 1 gives the 1-based row number used in the message, so the entry at
            // index 2 is reported as row 3.
            for (String entityentryid : entityentryidList) {
                for (int j = 0; j < entryCol.size(); j++) {
                    DynamicObject entry = entryCol.get(j);
                    if (entry != null && entry.getPkValue().toString().equals(entityentryid)) {
                        String stockNo = unAuditStockBillInfos.get(entry.getLong("id"));
                        if(StringUtils.isNotBlank(stockNo)){
                            // prop_mftorder bills get the material-list (用料清单) message; every
                            // other entity gets the component-list (组件清单) message.
                            if("prop_mftorder".equals(orderEntity)){
                                this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("第%1$s行分录下达失败，原因：关联的用料清单%2$s未审核。",
                                                "AtomStatusOp_1", "bd-mpdm-opplugin", new Object[0]), j + 1, stockNo));
                            } else {
                                this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("第%1$s行分录下达失败，原因：关联的组件清单%2$s未审核。",
                                                "AtomStatusOp_0", "bd-mpdm-opplugin", new Object[0]), j + 1, stockNo));
                            }
                        }

                    }
                }
            }
        }
    }

    /***
     * 获取所有行的id
     * @return
     */
    private Set<Long> getAllOrderEntryIds(){
        // Null data entities are skipped; the returned set holds every entry id of every bill.
        Set<Long> orderEntryIds = new HashSet<>(16);
        for (ExtendedDataEntity extendedDataEntity : getDataEntities()) {
            DynamicObject orderBill = extendedDataEntity.getDataEntity();
            if(null != orderBill){
                DynamicObjectCollection orderBillEntrys = orderBill.getDynamicObjectCollection("treeentryentity");
                for(DynamicObject entry : orderBillEntrys){
                    orderEntryIds.add(entry.getLong("id"));
                }
            }
        }
        return orderEntryIds;
    }

    /***
     * 查找未审核的组件清单或用料清单
     * @return
     *
     * 返回的map中，key:分录id；value:billno
     */
    private Map<Long, String> queryUnAuditStockBillInfos(Set<Long> orderEntryIds){
        Map<Long, String> result = new HashMap<>(16);
        // With no entry ids, no query runs and an empty map is returned.
        if(!CollectionUtils.isEmpty(orderEntryIds)){
            QFilter qfilter = new QFilter("orderentryid", "in", orderEntryIds);
            QFilter qfilter1 = new QFilter("billstatus", "!=", 'C');
            QFilter[] filters = { qfilter, qfilter1};

            // The stock-list entity to query comes from the "entrystockid" option variable.
            String entitystockid = getOption().getVariableValue("entrystockid");
            // 根据分录id，查找对应的清单信息
            try(DataSet queryMainData = QueryServiceHelper.queryDataSet("queryMftStockData",entitystockid , "id,billno,orderentryid", filters, "")){
                for (Row stockRow : queryMainData) {
                    // If several lists share one order entry, the later row overwrites the earlier
                    // one, so only one billno is kept per entry.
                    result.put(stockRow.getLong("orderentryid"), stockRow.getString("billno"));
                }
            }
        }

        return result;
    }
    /**
     * Builds the selection string "billno,entryPk@@@" for each entry whose producttype is "C". For
     * example, bill MO1 with entries 10 (C) and 11 (other) gives "MO1,10@@@". With no such
     * entries, an empty string is stored.
     */
    private void autoSelectAllRows() {
        StringBuilder sb = new StringBuilder();
        for (ExtendedDataEntity extendedDataEntity : getDataEntities()) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            String billno = dataEntity.getString("billno");
            DynamicObjectCollection entrycol = dataEntity.getDynamicObjectCollection("treeentryentity");
            for (DynamicObject entry : entrycol) {
                String productty = entry.getString("producttype");
                if ("C".equals(productty)) {
                    Object entryPK = entry.getPkValue();
                    sb.append(billno).append(',').append(entryPK).append("@@@");
                }
            }
        }
        getOption().setVariableValue("operateOption", sb.toString());
    }

    /**
     * Returns the ids of order entries that are the source of a downstream bill whose status is
     * not 'C'. It queries pom_xmftorder by default, om_xmftorder for om_mftorder, and returns an
     * empty set for prop_mftorder.
     */
    private Set<Long> queryOrderEntryIdsWithUnAuditXBill() {
        // 不同类型的生产订单的下游单据查询
        Set<Long> orderEntryIdsWithUnAuditXBill = new HashSet<>(16);
        Set<String> orderEntryIds = new HashSet<>(16);
        for (ExtendedDataEntity extendedDataEntity : getDataEntities()) {
            DynamicObject orderBill = extendedDataEntity.getDataEntity();
            if(null != orderBill){
                DynamicObjectCollection orderBillEntrys = orderBill.getDynamicObjectCollection("treeentryentity");
                for(DynamicObject entry : orderBillEntrys){
                    // Ids are collected as strings and matched against srcbillentryid in the
                    // filter; the rows that match are read back as longs.
                    String entryId = entry.getString("id");
                    orderEntryIds.add(entryId);
                }
            }
        }
        if (!orderEntryIds.isEmpty()) {
            String xBillEntityId = "pom_xmftorder";
            if ("om_mftorder".equals(getEntityKey())) {
                xBillEntityId = "om_xmftorder";
            } else if ("prop_mftorder".equals(getEntityKey())) {
                // prop_mftorder 不检查下游单据
                return orderEntryIdsWithUnAuditXBill;
            }
            QFilter qFilter = new QFilter("treeentryentity.srcbillentryid", "in", orderEntryIds);
            qFilter.and(new QFilter("billstatus", "!=", "C"));
            try (DataSet dataSet = QueryServiceHelper.queryDataSet("queryOrderEntryIdsWithUnAuditXBill", xBillEntityId, "treeentryentity.srcbillentryid", qFilter.toArray(), null)) {
                for (Row row : dataSet) {
                    orderEntryIdsWithUnAuditXBill.add(row.getLong("treeentryentity.srcbillentryid"));
                }
            }
        }
        return orderEntryIdsWithUnAuditXBill;
    }
}
