/*
 * Runs after the operation's transaction and rebuilds each selected document's sequence rows
 * (proentryentity) and operation rows (oprentryentity) from its linked process route (pdm_route),
 * then saves the documents that pass validation. A first pass collects route ids and order-entry
 * ids so that routes and order entries are each loaded in one batch. A second pass calls
 * syncProcessRoute for each document, which runs its steps in a fixed order: refresh or delete
 * sequences, add new sequences, filter route operations by the "expandtime" option, refresh or
 * delete operations, add missing operations, then renumber. validateManuftech then rejects
 * documents whose result has duplicate numbers, and it records the reason in operationResult
 * through addErrMessage.
 */
package kd.bd.mpdm.opplugin.manuftech;

import com.google.common.collect.Sets;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.common.manuftech.ManuftechUtil;
import kd.bd.mpdm.common.manuftech.utils.ManuftechCreateBillUtil;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidationErrorInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * @Description:从工艺路线带入工序
 */
public class ManuftechSyncProcessrouteOp extends AbstractOperationServicePlugIn {
    /**
     * SimpleDateFormat is not thread-safe, so each thread gets its own instance; the pattern must
     * match the text passed in the "expandtime" option.
     */
    private static final ThreadLocal<SimpleDateFormat> sdf = ThreadLocal.withInitial(() -> new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"));

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // The entity fields registered by ManuftechUtil.setEntityColumn are the ones this
        // operation later reads from the selected documents.
        super.onPreparePropertys(e);
        //抛转单据的实体字段
        ManuftechUtil.setEntityColumn(e);
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        // Collects only the documents that were synced and passed validation; only these reach
        // SaveServiceHelper.save.
        List<DynamicObject> manuFactureTechnicsDyObjs = new ArrayList<>();
        List<ExtendedDataEntity> manuFactureTechnicsObjs = e.getSelectedRows();

        // Parsed once and shared by all documents; null turns off date filtering in
        // excludeOutDateRoute.
        Date expendTime = getExpendTime();
        if (manuFactureTechnicsObjs != null && manuFactureTechnicsObjs.size() > 0) {
            //缓存工单分录map
            Map<Object, DynamicObject> entrymap = new HashMap<>(16);
            Set<Object> entryIds = new HashSet<>(16);
            Set<Object> processRouteIds = new HashSet<>(16);
            // Sets remove duplicates, so documents that share a route or order entry cause one
            // load each, not one per document.
            for (ExtendedDataEntity manuFactureTechnicsObj : manuFactureTechnicsObjs) {
                DynamicObject manuFactureTechnicsDyObj = manuFactureTechnicsObj.getDataEntity();
                if (null != manuFactureTechnicsDyObj.getDynamicObject("mftentryseq")) {
                    Long orderEntryId = (Long) manuFactureTechnicsDyObj.getDynamicObject("mftentryseq").getPkValue();
                    entryIds.add(orderEntryId);
                }
                if (null != manuFactureTechnicsDyObj.getDynamicObject("processroute")) {
                    processRouteIds.add(manuFactureTechnicsDyObj.getDynamicObject("processroute").getPkValue());
                }
            }
            Map<Object, DynamicObject> processRoutes = BusinessDataServiceHelper.loadFromCache(processRouteIds.toArray(new Object[processRouteIds.size()]), "pdm_route");
            // The order entity to read entries from depends on the bill type: om_mfttechnics reads
            // om_mftorder, and every other bill type reads pom_mftorder.
            String name = this.billEntityType.getName();
            String entity="pom_mftorder";
            if ("om_mfttechnics".equals(name)){
                entity="om_mftorder";
            }
            // Fills entrymap with order entries keyed by entry primary key, which is the key used
            // in the lookup below.
            ManuftechCreateBillUtil.getOrderEntityMap(entity, entryIds, entrymap);

            for (ExtendedDataEntity manuFactureTechnicsObj : manuFactureTechnicsObjs) {
                DynamicObject manuFactureTechnicsDyObj = manuFactureTechnicsObj.getDataEntity();
                DynamicObject processRouteObj = manuFactureTechnicsDyObj.getDynamicObject("processroute");
                // A document that lacks either a route or an order entry is skipped entirely: it
                // is neither synced nor saved.
                if (null != processRouteObj && null != manuFactureTechnicsDyObj.getDynamicObject("mftentryseq")) {
                    DynamicObject orderEntryObj = entrymap.get(manuFactureTechnicsDyObj.getDynamicObject("mftentryseq").getPkValue());
                    this.syncProcessRoute(manuFactureTechnicsDyObj, orderEntryObj, processRoutes.get(processRouteObj.getPkValue()),expendTime);
                    // A document that fails validation keeps its in-memory changes but is left out
                    // of the save, so the stored data stays as it was.
                    if (validateManuftech(manuFactureTechnicsDyObj, manuFactureTechnicsObj)) {
                        manuFactureTechnicsDyObjs.add(manuFactureTechnicsDyObj);
                    }

                }
            }
        }
        //保存抛转单
        if (manuFactureTechnicsDyObjs.size() > 0) {
            DynamicObject[] dynamicObjects = manuFactureTechnicsDyObjs.toArray(new DynamicObject[manuFactureTechnicsDyObjs.size()]);
            // Only sfc_manftech documents get a default accounting organization before saving.
            if ("sfc_manftech".equals(this.billEntityType.getName())) {
                // 设置默认核算组织
                ManuftechUtil.setAccountingOrg(dynamicObjects);
            }
            SaveServiceHelper.save(dynamicObjects);
        }

    }

    /**
     * Any failure, whether the option is missing or the text does not match the pattern, yields
     * null rather than stopping the operation.
     */
    private Date getExpendTime() {
        try{
            String expendTimeStr = this.operateOption.getVariableValue("expandtime");
            return sdf.get().parse(expendTimeStr);
        }catch (Exception e){
            return null;
        }
    }

    /**
     * 校验抛转的工序单信息
     *
     * @param manuFactureTechnicsDyObj
     * @return
     */
    private Boolean validateManuftech(DynamicObject manuFactureTechnicsDyObj, ExtendedDataEntity manuFactureTechnicsObj) {
        // The first check requires every processseq to be unique. For example, sequences "10",
        // "20", "10" fail on the third row.
        DynamicObjectCollection proentryentitys = manuFactureTechnicsDyObj.getDynamicObjectCollection("proentryentity");
        List<Object> proList = new ArrayList();
        for (int i = 0; i < proentryentitys.size(); i++) {
            DynamicObject proentryentity = proentryentitys.get(i);
            String processseq = proentryentity.getString("processseq");
            if (proList.contains(processseq)) {
                addErrMessage(manuFactureTechnicsObj, ResManager.loadKDString("同步后存在相同序列号的数据，同步失败。", "ManuftechSyncProcessrouteOp_0", "bd-mpdm-opplugin", new Object[0]));
                return false;
            }
            proList.add(processseq);

        }
        DynamicObjectCollection oprentryentitys = manuFactureTechnicsDyObj.getDynamicObjectCollection("oprentryentity");
        // The second check requires unique oprno values among the operations under each sequence,
        // matched by oprparent. The same oprno under two different sequences is allowed.
        // Operations with a null oprparent are never checked.
        for (int i = 0; i < proentryentitys.size(); i++) {
            List<Object> list = new ArrayList();
            DynamicObject proentryentity = proentryentitys.get(i);
            for (DynamicObject oprentry : oprentryentitys) {

                String oprparent = oprentry.getString("oprparent");
                String oprno = oprentry.getString("oprno");
                if (oprparent != null && oprparent.equals(proentryentity.getString("processseq"))) {
                    if (!list.contains(oprno)) {
                        list.add(oprno);
                    } else {
                        addErrMessage(manuFactureTechnicsObj, ResManager.loadKDString("同步后存在同一序列相同工序号的数据，同步失败。", "ManuftechSyncProcessrouteOp_1", "bd-mpdm-opplugin", new Object[0]));
                        // Validation returns at the first duplicate it finds, so a document gets
                        // at most one error message.
                        return false;
                    }
                }

            }
        }
        return true;
    }

    /**
     * 同步工艺路线
     *
     * @param manuFactureTechnicsDyObj
     */
    private void syncProcessRoute(DynamicObject manuFactureTechnicsDyObj, DynamicObject orderEntryObj, DynamicObject processRouteObj, Date expendTime) {

        DynamicObjectCollection processentry;
        // The route's entryentity rows are the source of the sequence rows, matched by the route
        // row's primary key against sourceseqid.
        DynamicObjectCollection entryCol = processRouteObj.getDynamicObjectCollection("entryentity");

        //步骤1，删除抛转单中在工艺路线取不到值的行
        this.updateOrDelProentryentity(manuFactureTechnicsDyObj, orderEntryObj, entryCol);
        //步骤2 对于抛转单在工艺路线中新增的序列号，直接复制
        this.updateOrAddProentryentity(manuFactureTechnicsDyObj, orderEntryObj, entryCol);
        //步骤3，删除工序路线中不存在的工序，前提是工序状态为计划/冻结/待下达状态
        processentry = processRouteObj.getDynamicObjectCollection("processentry");
        //保存工艺路线工序id与它所对应的来源工序id之间的关系
        Map<Long, Long> oprEntryId_srcId = new HashMap<>(8);
        //剔除无效的工序路线，并收集工序路线id与来源工序id的关系
        excludeOutDateRoute(expendTime, processentry, oprEntryId_srcId);

        // 不能删除的工序路线entryId
        List<Long> notDel = new ArrayList<Long>();
        this.updateOrDelOprentryentity(manuFactureTechnicsDyObj, orderEntryObj, processentry, notDel, oprEntryId_srcId);
        //步骤4，引入工序路线不存在的工序
        this.updateOrAddOprentryentity(manuFactureTechnicsDyObj, orderEntryObj, processentry, notDel);
        //步骤5：重新排序
        ManuftechCreateBillUtil.setPorValue(manuFactureTechnicsDyObj, "processseq");


    }

    /**
     * An entry is kept only when its valid date is strictly before expendTime and its invalid date
     * is strictly after. An entry whose valid date equals expendTime is removed. Entries missing
     * either date are always kept. The id map is filled only when expendTime is non-null, so
     * without it the map stays empty.
     */
    private void excludeOutDateRoute(Date expendTime, DynamicObjectCollection processentry, Map<Long, Long> oprEntryId_srcId) {
        if(expendTime != null){
            //遍历超期数据
            List<DynamicObject> invalidRoute = new ArrayList<>();
            processentry.forEach(obj -> {
                oprEntryId_srcId.put(obj.getLong("id"),obj.getLong("srcopentryid"));
                Date validaDate = obj.getDate("entryvaliddate");
                Date invalidaDate = obj.getDate("entryinvaliddate");
                if(validaDate != null && invalidaDate != null){
                    if(!validaDate.before(expendTime) || !invalidaDate.after(expendTime)){
                        invalidRoute.add(obj);
                    }
                }
            });
            //移除超期数据
            for(DynamicObject del : invalidRoute){
                processentry.remove(del);
            }
        }
    }

    /**
     * 判断工序路线是否可删除
     *
     * @param proentryentity
     * @return true：可以删除
     * false:不可以删除
     */
    private Boolean isDelProentryentity(DynamicObject manuFactureTechnicsDyObj, DynamicObject proentryentity) {
        Boolean flag = Boolean.TRUE;
        String processseq = (String) proentryentity.get("processseq");
        // 工序状态：D 已下达，E开工，F收工，G完工
        Set<String> statusSet = Sets.newHashSet("D", "E", "F", "G");

        DynamicObjectCollection oprs = manuFactureTechnicsDyObj
                .getDynamicObjectCollection("oprentryentity");
        for (DynamicObject opr : oprs) {
            if (!processseq.equals(opr.getString("oprparent"))) {
                continue;
            }
            String oprstatus = opr.getString("oprstatus");
            Boolean oprinvalid = opr.getBoolean("oprinvalid");
            // 如果他下面的工序存在，无效工序，或者工序单状态是D,E,F,G，那么他就不能被删除
            if (oprinvalid || statusSet.contains(oprstatus)) {
                flag = Boolean.FALSE;
                break;
            }
        }
        return flag;
    }

    /**
     * 更新工序单工序序列号，或者，删除工序序列号
     *
     * @param manuFactureTechnicsDyObj
     * @param orderEntryObj
     * @param entryCol
     */
    private void updateOrDelProentryentity(DynamicObject manuFactureTechnicsDyObj, DynamicObject orderEntryObj, DynamicObjectCollection entryCol) {
        DynamicObjectCollection proentryentitys = manuFactureTechnicsDyObj.getDynamicObjectCollection("proentryentity");
        List<DynamicObject> delRows = new ArrayList<>();
        // Each sequence row is looked up in the route by comparing the route row's key, as a
        // string, with sourceseqid. A match refreshes the row from the route.
        for (int i = 0; i < proentryentitys.getRowCount(); i++) {
            Boolean isDel = Boolean.TRUE;
            DynamicObject proentryentity = proentryentitys.get(i);
            for (int j = 0; j < entryCol.size(); j++) {
                DynamicObject obj = entryCol.get(j);
                if (obj.getPkValue().toString().equals(proentryentity.get("sourceseqid"))) {
                    ManuftechCreateBillUtil.setProEntryEntityValue(obj, orderEntryObj, proentryentity);
                    isDel = Boolean.FALSE;
                }
            }
            // Rows missing from the route are removed only if isDelProentryentity allows it.
            // Otherwise they stay unchanged.
            if (isDel) {
                //判断是否符合删除要求
                Boolean isDelPro = this.isDelProentryentity(manuFactureTechnicsDyObj,
                        proentryentity);
                if (isDelPro) {
                    delRows.add(proentryentity);
                }
            }
        }
        // Rows are removed after the loop so that the indices used by get(i) stay valid while
        // scanning.
        if (!delRows.isEmpty()) {
            proentryentitys.removeAll(delRows);
        }
    }

    /**
     * 新增工序路线工序序列号
     *
     * @param manuFactureTechnicsDyObj
     * @param orderEntryObj
     * @param entryCol
     */
    private void updateOrAddProentryentity(DynamicObject manuFactureTechnicsDyObj, DynamicObject orderEntryObj, DynamicObjectCollection entryCol) {
        DynamicObjectCollection proentryentitys = manuFactureTechnicsDyObj.getDynamicObjectCollection("proentryentity");
        for (int j = 0; j < entryCol.size(); j++) {
            DynamicObject obj = entryCol.get(j);
            Boolean isAdd = Boolean.TRUE;
            for (int i = 0; i < proentryentitys.getRowCount(); i++) {
                DynamicObject proentryentity = proentryentitys.get(i);
                // A route row is skipped if any sequence row already carries its key, including
                // rows refreshed in step 1.
                if (obj.getPkValue().toString().equals(proentryentity.get("sourceseqid"))) {
                    isAdd = Boolean.FALSE;
                }
            }
            if (isAdd) {
                DynamicObject newEntryObj = proentryentitys.addNew();
                ManuftechCreateBillUtil.setProEntryEntityValue(obj, orderEntryObj, newEntryObj);
                // After addNew the row count equals the new row's 1-based position, so new rows
                // are numbered from the end. For example, a third row gets seq 3.
                newEntryObj.set("seq", proentryentitys.getRowCount());
            }
        }

    }

    /**
     * 更新或者删除工序单工序行
     *
     * @param manuFactureTechnicsDyObj
     * @param orderEntryObj
     * @param entryCol
     * @param cannotDelOprRouteEntryId 不能被删除的工序对应的来源工序id
     */
    private void updateOrDelOprentryentity(DynamicObject manuFactureTechnicsDyObj, DynamicObject orderEntryObj, DynamicObjectCollection entryCol, List<Long> cannotDelOprRouteEntryId, Map<Long, Long> oprEntryId_srcId) {
        DynamicObjectCollection oprentryentitys = manuFactureTechnicsDyObj.getDynamicObjectCollection("oprentryentity");
        List<DynamicObject> delRows = new ArrayList<>();
        // Only operations that are valid and in status A, B or C may be refreshed or deleted. Any
        // other row is protected and left exactly as it is.
        Set<String> statusSet = Sets.newHashSet("A", "B", "C");
        for (int i = 0; i < oprentryentitys.getRowCount(); i++) {
            Boolean isDel = Boolean.TRUE;
            DynamicObject oprentryentity = oprentryentitys.get(i);
            String oprstatus = oprentryentity.getString("oprstatus");
            boolean oprinvalid = oprentryentity.getBoolean("oprinvalid");
            // 更新有效数据的工序单工序，否则，不允许更新
            if (!oprinvalid && statusSet.contains(oprstatus)) {
                for (int j = 0; j < entryCol.size(); j++) {
                    DynamicObject obj = entryCol.get(j);
                    if (obj.getPkValue().toString().equals(oprentryentity.get("oprsourceentryid"))) {
                        // Passing seq 0 makes createOprentryentityRow keep the row's existing line
                        // number.
                        createOprentryentityRow(manuFactureTechnicsDyObj, oprentryentity, orderEntryObj, obj, 0);
                        isDel = Boolean.FALSE;
                    }
                }
            } else {
                // A protected row's source route-operation id is mapped through oprEntryId_srcId
                // to that route operation's srcopentryid. For example, source 100 mapped to 7
                // records 7, so step 4 will not add a route operation whose srcopentryid is 7.
                // With an empty map the recorded value is null.
                Long oprRouteEntryId = oprentryentity.getLong("oprsourceentryid");
                Long oprId = oprEntryId_srcId.get(oprRouteEntryId);
                cannotDelOprRouteEntryId.add(oprId);
                isDel = Boolean.FALSE;
            }
            // A refreshable row whose source is not among the remaining route operations is
            // deleted. This includes operations removed by the date filter.
            if (isDel) {
                delRows.add(oprentryentity);
            }
        }
        if (!delRows.isEmpty()) {
            oprentryentitys.removeAll(delRows);
        }
    }

    /**
     * 新增工序
     *
     * @param manuFactureTechnicsDyObj 工序单实体
     * @param orderEntryObj            工单分录实体
     * @param entryCol                 工艺路线工序集合
     * @param cannotDelOprRouteEntryId 不更新的工序id
     */
    private void updateOrAddOprentryentity(DynamicObject manuFactureTechnicsDyObj, DynamicObject orderEntryObj, DynamicObjectCollection entryCol, List<Long> cannotDelOprRouteEntryId) {
        DynamicObjectCollection oprentryentitys = manuFactureTechnicsDyObj.getDynamicObjectCollection("oprentryentity");

        for (int j = 0; j < entryCol.size(); j++) {
            DynamicObject obj = entryCol.get(j);
            Boolean isAdd = Boolean.TRUE;
            for (int i = 0; i < oprentryentitys.getRowCount(); i++) {
                DynamicObject oprentryentity = oprentryentitys.get(i);
                // A route operation already present, matched by its key against oprsourceentryid,
                // is not added again.
                if (obj.getPkValue().toString().equals(oprentryentity.get("oprsourceentryid"))) {
                    isAdd = Boolean.FALSE;
                }
            }
            // Route operations tied, through srcopentryid, to a protected row are not added, so no
            // duplicate row appears next to the protected one.
            if (cannotDelOprRouteEntryId.contains(obj.getLong("srcopentryid"))){
                isAdd=Boolean.FALSE;
            }
            if (isAdd) {
                DynamicObject newEntryObj = oprentryentitys.addNew();
                // The row count after addNew is the new row's position and is never 0, so the row
                // always gets an explicit line number.
                createOprentryentityRow(manuFactureTechnicsDyObj, newEntryObj, orderEntryObj, obj, oprentryentitys.getRowCount());

            }
        }
    }

    /**
     * Fills an operation row from a route operation and is used both for refreshing an existing
     * row and for filling a new one. The operation quantity is copied from the document's qty. Any
     * seq other than 0 overwrites the line number.
     */
    private void createOprentryentityRow(DynamicObject orderTechnicsObj, DynamicObject oprentryentity, DynamicObject orderEntryObj, DynamicObject obj, int seq) {
        // 工序产量=工序单数量
        oprentryentity.set("oprproductionqty", orderTechnicsObj.getBigDecimal("qty"));
        //放置工序路线放入值
        ManuftechCreateBillUtil.setOprEntryEntityValue(obj, orderEntryObj, oprentryentity);
        //seq为0时保持原有行号
        if (seq != 0) {
            oprentryentity.set("seq", seq);
        }
        //清空作业和资源分录后重新放入
        oprentryentity.getDynamicObjectCollection("actsubentryentity").removeAll(oprentryentity.getDynamicObjectCollection("actsubentryentity"));
        oprentryentity.getDynamicObjectCollection("ressubentryentity").removeAll(oprentryentity.getDynamicObjectCollection("ressubentryentity"));
        ManuftechCreateBillUtil.setActSubEntryEntityValue(obj, orderEntryObj, oprentryentity);
    }

    private void addErrMessage(ExtendedDataEntity dataEntity, String errMsg) {
        String billNo = dataEntity.getBillNo();
        // The bill number, when present, prefixes the message, so errors from several documents in
        // one operation can be told apart.
        if (StringUtils.isNotEmpty(billNo)) {
            errMsg = billNo + ":" + errMsg;
        }

        Object pkId = dataEntity.getDataEntity().getPkValue();
        int dataIndex = dataEntity.getDataEntityIndex();
        int rowIndex = 0;
        ErrorLevel errorLevel = ErrorLevel.Error;
        // The error is attached to the document by primary key and data index with row index 0, so
        // it refers to the document as a whole and not to one of its rows.
        ValidationErrorInfo errInfo = new ValidationErrorInfo("", pkId, dataIndex, rowIndex, "ManuftechSyncProcessrouteOp", "", errMsg, errorLevel);
        this.operationResult.addErrorInfo(errInfo);
    }

}
