/*
 * Drives process plans for order bills through a dispatched sfc service, keyed on the operateKey
 * variable. When the transaction ends for transmit or untransmit, endOperationTransaction looks up
 * each bill's transaction type and reads the selected entry ids from operateOption. autoDoRelease
 * then loads the matching valid process plans, and doRelease releases or unreleases each one.
 * After save, submit or audit, afterExecuteOperationTransaction drops already-merged production
 * orders, keeps bills whose transaction type is a procedure type flagged to generate plans, and
 * sends them to the inner or the ordinary creation service. After delete it calls the same service
 * with the delete option.
 */
package kd.bd.mpdm.opplugin.manuftech;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bd.mpdm.business.mftorder.OrderMergeHelper;
import kd.bd.mpdm.common.mftorder.entity.OrderManuftechTypeInfo;
import kd.bd.mpdm.common.query.helper.TransactionTypeQueryHelper;
import kd.bd.mpdm.opplugin.manutemplet.AtomServiceUtilsOp;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.collections4.CollectionUtils;

public class CreateManftechBill extends AbstractOperationServicePlugIn {

    private static final Log logger = LogFactory.getLog(CreateManftechBill.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Makes asyncstatussfc load with the data entities, so the dispatched services can read it
        // from the bills they receive.
        e.getFieldKeys().add("asyncstatussfc");
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e){//自动下达工艺计划
        super.endOperationTransaction(e);
        String option = this.getOption().getVariableValue("operateKey");
        DynamicObject[] objs = e.getDataEntities();
        if(objs.length==0)
                return;
        Set<Object> transactionTypeIds = new HashSet<>(16);
        // Transaction types are collected only for the two release operations. For any other key
        // the switch below does nothing, so their types are never needed.
        if (option.equals("transmit") || option.equals("untransmit")) {
            for (int i = 0; i < objs.length; i++) {
                DynamicObject obj = objs[i];
                if(null!=(obj.getDynamicObject("transactiontype"))) {
                    transactionTypeIds.add(obj.getDynamicObject("transactiontype").getPkValue());
                }
            }
        }
        // One batched lookup instead of one per bill. The cached type objects carry
        // isreleasetechnis, which autoDoRelease reads; the reference on the bill may not.
        Map<Object, DynamicObject> transactionTypeMap = TransactionTypeQueryHelper.getDataCacheBySet(transactionTypeIds);
        // Without "operateOption" this set stays empty, so no entry is selected and no plan is
        // released.
        Set<String> orderEntryids = new HashSet<>();
        //部分下达和整单下达
        if(getOption().containsVariable("operateOption")){
            String selectRowStr = this.getOption().getVariableValue("operateOption");
            logger.info("selectRowStr:"+selectRowStr);
            orderEntryids =  AtomServiceUtilsOp.getBillSelectRowInfoSet(selectRowStr);
        }

        for (int i = 0; i < objs.length; i++) {
            DynamicObject obj = objs[i];
            DynamicObject transaction = obj.getDynamicObject("transactiontype");
            // 没有业务类型的单据不自动下达
            DynamicObject transactionType = transaction == null ? null : transactionTypeMap.get(transaction.getPkValue());
            switch (option) {
                case "transmit":
                    autoDoRelease(orderEntryids,obj,transactionType,"autoDoRelease");
                    break;
                case "untransmit":
                    autoDoRelease(orderEntryids,obj,transactionType,"autoDoUnRelease");
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * 事务结束后 根据操作生成或删除工序计划
     */
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        DynamicObject[] objs = e.getDataEntities();
        if(objs.length==0)
            return;
        String option = this.getOption().getVariableValue("operateKey");
        ErrorCode ec = null;
        switch (option) {
            case "save":
            case "submit":
            case "audit":
                String entityName = this.billEntityType.getName();
                // Only production orders are checked for merges. Every bill starts as passing and
                // is removed below if any of its entries came from an order that queryMergeOrder
                // reports as already merged. For example, if a bill's entries have source numbers
                // X and Y and the query returns {Y}, the whole bill is skipped.
                if(StringUtils.equals("pom_mftorder",entityName)){ //生产订单维护合单信息
                    Set<String> mergeOrderNos = new HashSet<>(16);
                    List<DynamicObject> passCheckObjs = new ArrayList<>(10);
                    for (DynamicObject manubill : objs) {
                        passCheckObjs.add(manubill);
                        DynamicObjectCollection orderEntrys=manubill.getDynamicObjectCollection("treeentryentity"); //生成的订单信息可能是多条
                        for (DynamicObject orderEntry:orderEntrys ){
                            if(null!=orderEntry.get("sourcebillnumber")){
                                mergeOrderNos.add(orderEntry.getString("sourcebillnumber")); //需要合并的生产订单行数据
                            }
                        }
                    }
                    Set<String> existsMergeOrderids = OrderMergeHelper.queryMergeOrder(mergeOrderNos);//已存在的订单集合
                    for (DynamicObject manubill : objs) {//如果是拆分的多条数据
                        DynamicObjectCollection orderEntrys=manubill.getDynamicObjectCollection("treeentryentity"); //生成的订单信息
                        for (DynamicObject orderEntry:orderEntrys ){
                            if(null!=orderEntry.get("sourcebillnumber")&&existsMergeOrderids.contains(orderEntry.getString("sourcebillnumber"))){
                                // One matching entry is enough to drop the bill, so the loop stops
                                // there instead of trying to remove it again.
                                passCheckObjs.remove(manubill);
                                break;
                            }
                        }
                    }
                    // Reassigning objs limits plan creation below to the bills that survived the
                    // merge check.
                    objs = passCheckObjs.toArray(new DynamicObject[passCheckObjs.size()]);
                }

                List<DynamicObject> innerOrder = new ArrayList<>(10);
                List<DynamicObject> order = new ArrayList<>(10);
                Set<Long> isGenTechnisIds=getIsGenTechnisIds();
                for (int i = 0; i < objs.length; i++) {
                    DynamicObject obj = objs[i];
                    // All three must hold: a transaction type is present, it is a procedure type,
                    // and its id is among those flagged to generate plans. Other bills get no
                    // plan.
                    if (obj.getDynamicObject("transactiontype") != null && obj.getDynamicObject("transactiontype").getBoolean("isprocedure") && isGenTechnisIds.contains(obj.getDynamicObject("transactiontype").getLong("id"))){
                        // An entry counts as inner when it has a positive oprentryid and a
                        // positive srcorderentryid. containsProperty guards entities whose entries
                        // lack oprentryid. One such entry sends the whole bill to the inner
                        // service.
                        Set<DynamicObject> innerEntries = obj.getDynamicObjectCollection("treeentryentity").stream().filter(x -> x.containsProperty("oprentryid") && x.getLong("oprentryid") > 0L && x.getLong("srcorderentryid") > 0L).collect(Collectors.toSet());
                        if (CollectionUtils.isEmpty(innerEntries)){
                             order.add(obj);
                        }else {
                            innerOrder.add(obj);
                        }
                    }
                }

                if (CollectionUtils.isNotEmpty(order)){
                    // The ordinary creation service is called with the audit option no matter
                    // which of the three operations ran.
                    ec = createMftOrderTechnicsBill(order.toArray(new DynamicObject[order.size()]), "audit");
                }
                if (CollectionUtils.isNotEmpty(innerOrder)){

                    try {
                        // Inner bills go to a different service method. Any Throwable is logged
                        // and rethrown as a business exception carrying only its message.
                        DispatchServiceHelper.invokeBizService("mmc", "sfc", "MftOrderTechnicsService",
                                        "createInnerTechnicsBill", new Object[]{innerOrder.toArray(new DynamicObject[innerOrder.size()]), "audit"});
                    } catch (Throwable throwable) {
                        logger.error("调用工序计划生成服务出现异常" + throwable.getMessage(), throwable);
                        throw new KDBizException(throwable.getMessage());
                    }

                }
                break;
            case "delete":
                // Deletion goes through createMftOrderTechnicsBill with option "delete". A service
                // exception or a returned ErrorCode aborts the delete.
                ec = deleteMftOrderTechnicsBill(objs, "delete");
                // A null result means deletion may go ahead.
                if (ec != null) {
                    throw new KDBizException(ec);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Returns the ids of mpdm_transactproduct records whose isgentechnis is '1'. An empty set
     * means no bill passes the check in afterExecuteOperationTransaction.
     */
    private Set<Long> getIsGenTechnisIds() {
        Set<Long> isGenTechnisIds = new HashSet<Long>(16);
        // 构建算法标识
        String algoKey = "kd.bd.mpdm.opplugin.manuftech.CreateManftechBill.getIsGenTechnisIds";
        // 查询产生工序计划业务类型
        DataSet dataset = QueryServiceHelper.queryDataSet(algoKey, "mpdm_transactproduct", "id", new QFilter("isgentechnis", "=", '1').toArray(), null);
        // The DataSet is closed in finally, so it is released even if reading a row fails.
        try {
            for (Row row : dataset) {
                isGenTechnisIds.add(row.getLong("id"));
            }
        } finally {
            if (dataset != null) {
                dataset.close();
            }
        }
        return isGenTechnisIds;
    }



    /**
     * 调用工序计划生成服务，
     * 具体处理逻辑 见具体类
     */
    private ErrorCode createMftOrderTechnicsBill(DynamicObject[] bills, String option) {
        logger.info("开始调用sfc生成工序计划服务 ");
        ErrorCode ec = null;
        try {
            ec = (ErrorCode) DispatchServiceHelper.invokeBizService("mmc", "sfc", "MftOrderTechnicsService",
                    "createMftOrderTechnicsBill", new Object[]{bills, option});
            logger.info("调用sfc生成工序计划服务结束 ");
            return ec;
        } catch (Throwable throwable) {
            logger.error("调用工序计划生成服务出现异常" + throwable.getMessage(), throwable);
            throw new KDBizException(throwable.getMessage());
        }
    }

    /**
     * Sends the literal delete option whatever option is passed. Only Exception is caught and
     * wrapped, so Errors propagate unchanged.
     */
    private ErrorCode deleteMftOrderTechnicsBill(DynamicObject[] bills, String option) {
        ErrorCode ec = null;
        try {
            logger.info("开始调用sfc判断是否存满足删除条件服务 ");
            ec = (ErrorCode) DispatchServiceHelper.invokeBizService("mmc", "sfc", "MftOrderTechnicsService",
                    "createMftOrderTechnicsBill", new Object[]{bills, "delete"});
            logger.info("调用sfc判断是否存满足删除条件服务结束 ");
        } catch (Exception ex) {
            logger.error("调用工序计划删除服务出现异常" + ex.getMessage(), ex);
            throw new KDBizException(ex.getMessage());
        }
        return ec;
    }

    /**
     * Acts only when the bill and its cached transaction type exist and the type has
     * isreleasetechnis set. The target plan entity comes from OrderManuftechTypeInfo for the
     * bill's entity, which overrides the sfc_manftech default.
     */
    private void autoDoRelease(Set<String> orderEntryids, DynamicObject obj, DynamicObject transaction , String function) {//自动下达
        String manuftechType = "sfc_manftech";
        if (obj != null && transaction != null&& transaction.getBoolean("isreleasetechnis")) { // 自动下达工序计划
            manuftechType = new OrderManuftechTypeInfo(obj.getDataEntityType().getName()).getTarname();
            List<Long> idList = new ArrayList<>();
            for (DynamicObject order: obj.getDynamicObjectCollection("treeentryentity")) {
                // Entry keys are compared as strings against the selected ids. For example,
                // entries 101 and 102 with selection {"102"} give idList [102]. The cast below
                // assumes the entry key is a Long.
                String entryid=order.getPkValue().toString();
                if(orderEntryids.contains(entryid)){
                    idList.add((Long) order.getPkValue());
                }
            }
            QFilter entryFilter = new QFilter("mftentryseq","in",idList);
            // Plans are matched by their mftentryseq order entry link, and only operation rows
            // with oprinvalid '0' are loaded with the listed properties.
            QFilter invalidFilter = new QFilter("oprentryentity.oprinvalid","=",'0');
            String selectProperties = "id,oprentryentity,mftentryseq,billno,billstatus,modifier,modifytime,"
                    + "oprentryentity.id,oprentryentity.oprinvalid,oprentryentity.oprparent,oprentryentity.oprno,oprentryentity.oprstatus,oprentryentity.oprmodifytime,oprentryentity.oprmodifier";
            DynamicObject[] manuftechs = BusinessDataServiceHelper.load(manuftechType, selectProperties, new QFilter[]{entryFilter,invalidFilter});
            // Plans are processed in turn, and the first failure throws out of the loop, leaving
            // later plans untouched.
            for (DynamicObject manuftech : manuftechs) {
                doRelease(manuftech, function);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void doRelease(DynamicObject manuftech, String function) {
        logger.info("开始调用sfc自动下达工序计划服务 ");
        // function names the service method, autoDoRelease or autoDoUnRelease. The service returns
        // error messages, and null or an empty list means success.
        List<String> returnList = (List<String>) DispatchServiceHelper.invokeBizService("mmc", "sfc", "MftOrderTechnicsService",
                function, new Object[]{manuftech});
        if (returnList!=null&&returnList.size()>0) {
            StringBuilder errorInfo=new StringBuilder();
            // Messages are joined with newlines and no trailing separator, so ["a","b"] becomes
            // "a\nb" inside the localized failure text.
            for(int i=0;i<returnList.size();i++){
                errorInfo .append(returnList.get(i));
                if(i!=returnList.size()-1){
                    errorInfo.append("\n");
                }
            }
            throw new KDBizException(new ErrorCode("CreateManftechBill_doRelease",  String.format(ResManager.loadKDString("操作失败，对工序计划进行操作发生错误：%s", "CreateManftechBill_0", "bd-mpdm-opplugin", new Object[0]),errorInfo)));
        }
        logger.info("调用sfc自动下达工序计划服务结束 ");
    }
 
}
