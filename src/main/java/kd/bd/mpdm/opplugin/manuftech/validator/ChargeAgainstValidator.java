/*
 * Checks whether one summary entry of an audited bill may be charged off (冲销), then checks across
 * the whole batch that no linked material pick-out bill entry is still unreversed. validate runs
 * checkBill for each bill, using the entry id taken from the operation option. checkBill calls
 * checkDownBill, which walks the downstream bills found by the conversion tracker and sets the
 * shared existOtherBill flag that checkBill reads right after the call. checkDownPickBill runs
 * once after the loop and may add further errors to bills that already have one.
 */
package kd.bd.mpdm.opplugin.manuftech.validator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.botp.ConvertDataService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.runtime.BFRow;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;

/**
 * @Description 冲销前校验
 */
public class ChargeAgainstValidator extends AbstractValidator {
    private static final Log logger =LogFactory.getLog(ChargeAgainstValidator.class);
    /**
     * Set by checkDownBill when a downstream bill belongs to an app other than im. It is reset at
     * the start of each checkDownBill call, so it only reflects the bill last passed in and must
     * be read after that call.
     */
    private boolean existOtherBill=false;
    @Override
    public void validate() {
        for (ExtendedDataEntity extendedDataEntity : getDataEntities()) {
            DynamicObject obj = extendedDataEntity.getDataEntity();
            // The same option value is used for every bill in the batch, so checkBill only
            // examines the summary entry whose key matches it.
            String entryid =  getOption().getVariableValue("entryid");
            String error = checkBill(obj,entryid);

            if (error != null) {
                addErrorMessage(extendedDataEntity, error);
            }
        }
        //校验下游倒冲领料单是否已全部冲销
        checkDownPickBill();
    }

    /**
     * Returns the first error found, or null. Status A or B and a charge-off bill are rejected
     * before any entry is scanned. If no summary entry's key equals entryid, the loop never
     * matches and null is returned.
     */
    private String checkBill(DynamicObject dataEntity,String entryid) {
        // 检查单据是否已审核
        String error = null;
        String billStatusKey = ((BillEntityType)dataEntity.getDataEntityType()).getBillStatus();
        String billStatus = dataEntity.getString(billStatusKey);
        if("A".equals(billStatus)||"B".equals(billStatus)){
            error=ResManager.loadKDString("只有已审核的单据，才能进行冲销。", "ChargeAgainstValidator_8", "bd-mpdm-opplugin", new Object[0]);
            return error;
        }
        //检查当前单据是否为冲销单据，是则不允许。
        boolean caBill=dataEntity.getBoolean("ischargeoff");
        if(caBill){
            error=ResManager.loadKDString("冲销单据不允许冲销。", "ChargeAgainstValidator_1", "bd-mpdm-opplugin", new Object[0]);
            return error;
        }
        //检查分录行是否已被冲销，是则不允许
        DynamicObjectCollection objCols = dataEntity.getDynamicObjectCollection("sumentry");
        boolean caBilled=false;
        for(int i=0;i<objCols.size();i++){
            DynamicObject sumentry = objCols.get(i);
            // Entries are compared by the string form of their key, e.g. key 1001 matches an
            // entryid of "1001".
            if(!sumentry.getPkValue().toString().equals(entryid)){
                continue;
            }
            caBilled=sumentry.getBoolean("ischargeoffed");
            if(caBilled){
                error=ResManager.loadKDString("已被冲销分录不允许冲销。", "ChargeAgainstValidator_2", "bd-mpdm-opplugin", new Object[0]);
                return error;
            }
            //检查工单是否挂起或关闭
            DynamicObject entry = sumentry.getDynamicObject("manufactureentryid");
            // A work order entry whose bizstatus is B or C blocks the charge-off.
            if("B".equals(entry.getString("bizstatus")) || "C".equals(entry.getString("bizstatus"))){
                error=ResManager.loadKDString("工单挂起或关闭，不允许冲销。", "ChargeAgainstValidator_3", "bd-mpdm-opplugin", new Object[0]);
                return error;
            }
            // 检查下游单据的冲销情况
            error = checkDownBill(dataEntity);

            // 检查是否存在资源调整
            if("sfc_processreportbill".equals(dataEntity.getDataEntityType().getName()))
            {
                // Only process report bills look for a resource adjustment bill whose sumentry
                // points at this entry's operation entry.
                String manftechentry = sumentry.getString("oprentryid");
                QFilter proFilter= new QFilter("sumentry.manftechentry", "=", manftechentry);
                if(QueryServiceHelper.exists("sfc_reportresource_adjust",new QFilter[]{proFilter})){
                    error=ResManager.loadKDString("对应工序计划已经存在汇报资源调整单，不允许冲销。", "ChargeAgainstValidator_4", "bd-mpdm-opplugin", new Object[0]);
                    return error;
                    //工序汇报单存在下游检验单据时不允许冲销
                }else if(existOtherBill){
                    // The row number is the entry's index plus one, so the third summary entry is
                    // reported as row 3.
                    error=String.format(ResManager.loadKDString("%1$s：工序汇报单第%2$s行分录存在下游检验单据，不支持冲销。", "ChargeAgainstValidator_9", "bd-mpdm-opplugin", new Object[0]), dataEntity.getString("billno"), i+1);
                    return error;
                }
            }
            // Only the matched entry is checked; the loop stops after it.
            break;
        }
        return error;
    }

    /**
     * Looks up the bills created downstream from this bill. It returns an error if any of them in
     * the im app is neither charged off nor a charge-off bill, while bills from other apps only
     * set existOtherBill. An empty tracker result returns null.
     */
    private String checkDownBill(DynamicObject dataEntity) {
        existOtherBill=false;
        String error = null;
        String billNumber = dataEntity.getDataEntityType().getName();
        Long pkValue = (Long) dataEntity.getPkValue();
        Map<Long, List<BFRow>> dirtTargetBills = BFTrackerServiceHelper.findDirtTargetBills(billNumber, new Long[]{pkValue});
        logger.info("dirtTargetBills: " + dirtTargetBills.toString());
        if (CollectionUtils.isEmpty(dirtTargetBills)) {
            return null;
        }

        List<BFRow> bfRows = dirtTargetBills.get(pkValue);
        if (bfRows != null) {
            for (Iterator<BFRow> iterator = bfRows.iterator(); iterator.hasNext();) {
                BFRow row = iterator.next();
                BFRowId bfRowId = row.getId();
                //查询下游的单据信息
                Long tableId = bfRowId.getMainTableId();
                ConvertDataService reader = new ConvertDataService();
                Long billId = bfRowId.getBillId();
                String entityNumber = reader.loadTableDefine(tableId).getEntityNumber();
                String appId = EntityMetadataCache.getDataEntityType(entityNumber).getAppId();
                logger.info("entityNumber: " + entityNumber);
                if ("im".equals(appId)) {
                    // 当前只处理下游为生产入库单的情况，判断下游生产入库单是否全部被冲销。
                    DynamicObject caData = BusinessDataServiceHelper.loadSingle(billId
                            , entityNumber, "ischargeoffed,ischargeoff");

                    boolean isCaEd = caData.getBoolean("ischargeoffed");
                    boolean isCa = caData.getBoolean("ischargeoff");
                    if (isCaEd || isCa) {
                        // Reversed rows are removed from the tracker list as they are checked.
                        iterator.remove();
                    } else {
                        // A later reversed row never clears this error, so one unreversed im bill
                        // is enough to block.
                        error = ResManager.loadKDString("下游完工入库单全部被冲销才能冲销。", "ChargeAgainstValidator_5", "bd-mpdm-opplugin", new Object[0]);
                    }
                } else
                {
                    logger.info("appId = " + appId);
                    existOtherBill=true;
                }
            }
        }
        return error;
    }

    /**
     * Collects the keys of every summary entry of every bill in the batch, not only the selected
     * entryid. It then flags each entry that is the source of an unreversed pick-out bill entry.
     */
    private void checkDownPickBill() {
        Set<Long> pkValueSet   = new HashSet<>(16);

        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject obj = dataEntity.getDataEntity();
            DynamicObjectCollection entryCol = obj.getDynamicObjectCollection("sumentry");
            for(int i=0;i<entryCol.size();i++){
                DynamicObject entryObj = entryCol.get(i);
                Long epkValue = (Long) entryObj.getPkValue();
                logger.info("chargeagainst:"+epkValue);
                pkValueSet.add(epkValue);
            }
        }
        // 查询未被冲销的出库单分录
        Map<Long,Long> mapSrcId= new HashMap<Long,Long>(16);
        // The query is skipped when no entry keys were collected; the map then stays empty and no
        // errors are added.
        if (!pkValueSet.isEmpty()&&pkValueSet.size()>0){
            List<QFilter> qfilterList=new ArrayList<>();
            QFilter qfilter = new QFilter("billentry.srcbillentryid", "in", pkValueSet);
            QFilter qfilter2 = new QFilter("ischargeoffed", "=", Boolean.FALSE);
            qfilterList.add(qfilter);
            qfilterList.add(qfilter2);
            //查询生产领料出库单
            String outBillEntity="im_mdc_mftproorder";
            // Outsourcing process reports are checked against the outsourcing out bill instead of
            // the production pick-out bill.
            if ("om_processreport".equals(this.getEntityKey()))
            {
                outBillEntity="im_mdc_omoutbill";
            }
            try (DataSet dataSet = QueryServiceHelper.queryDataSet("queryProorder",outBillEntity , "billentry.srcbillentryid", qfilterList.toArray(new QFilter[qfilterList.size()]), "")) {
                while (dataSet.hasNext()) {
                    Row row = dataSet.next();
                    // Key and value are both the source entry id; the map only serves as a set for
                    // the containsKey test below.
                    mapSrcId.put(row.getLong("billentry.srcbillentryid"), row.getLong("billentry.srcbillentryid"));
                }
            }
        }
        logger.info("chargeagainst:"+ mapSrcId);
        // 校验冲销情况
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject obj = dataEntity.getDataEntity();
            DynamicObjectCollection entryCol = obj.getDynamicObjectCollection("sumentry");
            for(int i=0;i<entryCol.size();i++){
                DynamicObject entryObj = entryCol.get(i);
                Long pkid = (Long) entryObj.getPkValue();
                logger.info("chargeagainst:"+ pkid);
                if (!mapSrcId.containsKey(pkid)) {
                    continue;
                }else {
                    // For example, an entry at index 1 whose key is in the map is reported as row
                    // 2; each such entry adds its own message.
                    addErrorMessage(dataEntity, String.format(ResManager.loadKDString("冲销失败，第%s行分录倒冲领料单未全部冲销。", "ChargeAgainstValidator_6", "bd-mpdm-opplugin", new Object[0]), i+1));
                }
            }
        }
    }

}
