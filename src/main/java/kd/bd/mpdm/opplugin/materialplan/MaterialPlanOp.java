/*
 * Operation plug-in for material plan records: it tidies lot-policy fields, keeps a change log on
 * save and syncs material attributes into plan scopes on audit. Before the save, submit or audit
 * transaction, it clears the fields the chosen lot policy does not use. On save with the
 * plan_islog option, it reloads the stored versions and compares the fields listed in prop through
 * compare, dealUpdateLog, recordLogInfo and getValue, buffering change rows in updateLogMap. After
 * the save, those rows are stamped with the modify time and user and then saved, so both steps
 * rely on the same plug-in instance. After audit, when plan scope is enabled, matching
 * msplan_matplanscop records receive the new materialattr.
 */
package kd.bd.mpdm.opplugin.materialplan;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DataEntityState;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.QtyProp;
import kd.bos.entity.property.TextProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class MaterialPlanOp extends AbstractOperationServicePlugIn {

    private static final Log logger = LogFactory.getLog(MaterialPlanOp.class);
    /**
     * SimpleDateFormat keeps mutable state, so each thread gets its own instance instead of
     * sharing one.
     */
    private static final ThreadLocal<SimpleDateFormat> DATETIME = ThreadLocal.withInitial(() -> new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"));
    private static final String DYNAMIC_CYCLE = "dynamiccycle";
    private static final String FIXED_PERIOD = "fixedperiod";
    private static final String SPEC_PERIOD = "specifiedperiod";
    private static final String POLICY = "lotpolicy";
    /**
     * Field keys compared for change logs. fixedleadtime is always present, and keys from
     * mpdm_batch_edit are added on each logged save; nothing is ever removed. Saves on other
     * threads share it, so it is a concurrent set.
     */
    private static Set<String> prop = ConcurrentHashMap.newKeySet();
    private static final String PLAN_ISLOG = "plan_islog";
    //<计划信息ID，变更信息>
    private Map<Object,List<DynamicObject>> updateLogMap = new HashMap<>();
    /**
     * Holds the operation label written into every log row; it is replaced by a localized text
     * before any comparison runs.
     */
    private String opName;
    /**
     * Value of the plan_islog option for the current save; a blank or absent value turns change
     * logging off.
     */
    private String isLog;
    static {
        prop.add("fixedleadtime");
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e){
        // Loads the fields this plug-in reads or resets: the lot-policy fields for the reset,
        // masterid for the log's material number and name, and createorg, masterid and
        // materialattr for the audit sync.
        e.getFieldKeys().add("masterid");
        e.getFieldKeys().add("masterid.id");
        e.getFieldKeys().add("masterid.number");
        e.getFieldKeys().add("batchqty");
        e.getFieldKeys().add("createorg");
        e.getFieldKeys().add("createorg.id");
        e.getFieldKeys().add("maxlotsize");
        e.getFieldKeys().add("minlotsize");
        e.getFieldKeys().add("partitionbase");
        e.getFieldKeys().add("manufacturegroup");
        e.getFieldKeys().add("manufacture");
        e.getFieldKeys().add("dynamiccycle");
        e.getFieldKeys().add("fixedperiod");
        e.getFieldKeys().add("specifiedperiod");
        e.getFieldKeys().add("lotpolicy");
        e.getFieldKeys().add("ctrlstrategy");
        e.getFieldKeys().add("materialattr");
        e.getFieldKeys().add("supplynetwork");
        e.getFieldKeys().add("planmode");
        e.getFieldKeys().add("reorderpoint");
        e.getFieldKeys().add("max");
        e.getFieldKeys().add("min");
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        DynamicObject[] dataArray = e.getDataEntities();
        String operateKey = e.getOperationKey();
        if (("save".equals(operateKey)) || ("submit".equals(operateKey)) || ("audit".equals(operateKey)))
        {
            for (DynamicObject dyn : dataArray)
            {
                String lotpolicy = dyn.getString("lotpolicy");
                // Policy A keeps the lot sizes but drops every period setting.
                if ("A".equals(lotpolicy))
                {
                    dyn.set("dynamiccycle", 0);
                    dyn.set("fixedperiod", 0);
                    dyn.set("specifiedperiod", null);
                }
                else if ("B".equals(lotpolicy))
                {
                    // Policy B also zeroes the min and max lot sizes and takes the partition base
                    // from batchqty; for example, batchqty 50 gives partitionbase 50.
                    dyn.set("dynamiccycle", 0);
                    dyn.set("fixedperiod", 0);
                    dyn.set("specifiedperiod", null);
                    dyn.set("minlotsize", 0);
                    dyn.set("maxlotsize", 0);
                    BigDecimal batchqty = dyn.getBigDecimal("batchqty");
                    dyn.set("partitionbase", batchqty);
                }
            }
        }
        if("save".equals(operateKey)){
            String name = billEntityType.getName();
            // The batchUpdate option only affects the log label; its value is compared with the
            // literal batchUpdate below.
            boolean containsBatchUpdate = operateOption.containsVariable("batchUpdate");
            if(containsBatchUpdate){
                opName = operateOption.getVariableValue("batchUpdate");
            }

            //判断是否记录单据变更日志
            boolean containsIslog = operateOption.containsVariable(PLAN_ISLOG);
            if (containsIslog) {
                isLog = operateOption.getVariableValue(PLAN_ISLOG);
            }else{
                isLog = null;
            }
            if(StringUtils.isBlank(isLog)){
                return;
            }
            // 首先区分是批量修改还是修改触发
            if("batchUpdate".equals(opName)){
                opName = ResManager.loadKDString("批量修改","MaterialPlanOp_0","bd-mpdm-opplugin", new Object[0]);
            }else{
                opName = ResManager.loadKDString("修改","MaterialPlanOp_1","bd-mpdm-opplugin", new Object[0]);
            }

            DynamicObject[] dataEntities = e.getDataEntities();
            // The entity type is taken from the first record and used to reload and inspect all of
            // them, so the batch is treated as one entity type.
            BillEntityType dataEntityType = (BillEntityType) dataEntities[0].getDataEntityType();
            List<Object> infoIds = new ArrayList<>(dataEntities.length);
            Map<Object,DynamicObject> orderMap = new HashMap<>(dataEntities.length);
            for (DynamicObject dataEntity : dataEntities) {
                //只有更新才会走日志记录
                DataEntityState dataEntityState = dataEntity.getDataEntityState();
                Boolean isFromDB = dataEntityState.getFromDatabase();
                //如果计划信息是更新进行日志操作，查询修改前的计划信息
                if (isFromDB || Objects.equals(dataEntity.getPkValue(), 0L)){
                    infoIds.add(dataEntity.getPkValue());
                    orderMap.put(dataEntity.getPkValue(),dataEntity);
                }
            }
            if(infoIds.isEmpty()){
                return;
            }
            // 需要记录的字段
            Map<Object, DynamicObject> fieldDatas = BusinessDataServiceHelper.loadFromCache("mpdm_batch_edit", "id,field",new QFilter[]{new QFilter("source", "=", name)});
            for (DynamicObject fieldData : fieldDatas.values()) {
                prop.add(fieldData.getString("field"));
            }
            //修改前的计划信息
            DynamicObject[] oldPlanInfos = BusinessDataServiceHelper.load(infoIds.toArray(new Object[0]), dataEntityType);
            for (DynamicObject oldPlanInfo : oldPlanInfos) {
                Object pkValue = oldPlanInfo.getPkValue();
                DynamicObject newPlanInfo = orderMap.get(pkValue);
                compare(newPlanInfo,oldPlanInfo,dataEntityType);
            }
        }
    }

    /**
     * 对设置的补货策略的字段进行比较
     */
    private void compare(DynamicObject newPlanInfo, DynamicObject oldPlanInfo, MainEntityType dataEntityType){
        long starttime = System.currentTimeMillis();
        for (String pro : prop) {
            // Keys are split on dots, and keys with more than two parts are skipped. For keys with
            // one or two parts only the first is compared, so masterid.number compares masterid as
            // a whole.
            String[] props = pro.split("\\.");
            int level = 0;
            if(props.length > 2){
                continue;
            }
            dealUpdateLog(props, level, dataEntityType, newPlanInfo, oldPlanInfo);
        }
        // The duration is integer-divided by 1000, so runs shorter than one second log 0s.
        logger.info("MaterialPlanOp.compare比较时长："+(System.currentTimeMillis()-starttime)/1000+"s");
    }

    /***
     * 获取需要记录修改日志的实体属性，并进行数据比较保存。
     * @param props 前台需要记录日志的所有实体属性
     * @param level 每次循环进入前台需要记录日志的实体属性的层级
     * @param dataEntityType 实体类型
     * @param newPlanInfo 当前计划信息
     * @param beFPlanInfo 保存之前的计划信息
     */
    private void dealUpdateLog(String[] props, int level, MainEntityType dataEntityType, DynamicObject newPlanInfo, DynamicObject beFPlanInfo) {
        // Keys unknown to the entity type are ignored, as are entry-collection properties further
        // down.
        IDataEntityProperty property = dataEntityType.findProperty(props[level]);
        if (property == null)
            return;

        Long planInfoId = newPlanInfo.getLong("id");
        // 物料
        DynamicObject material = newPlanInfo.getDynamicObject("masterid");
        // The material is read from the incoming record, and its number and name go into every log
        // row for this plan record.
        String materialNumber = material.getString("number");
        String materialName = material.getLocaleString("name").getLocaleValue();

        // 字段是分录类型 直接退出此字段
        if (property instanceof DynamicCollectionProperty)
            return;

        // A null unit is passed, so quantity fields read as empty on both sides and never produce
        // a log row.
        recordLogInfo(beFPlanInfo, newPlanInfo, props[level], property, planInfoId, materialNumber, materialName, null);
    }

    /**
     * 判断前后前后数据是否相等，不相等则添加修改日志
     * @param oldEntry 之前的实体信息
     * @param newData 当前的实体信息
     * @param prop 记录日志的字段
     * @param property 字段的属性
     * @param planInfoId 计划信息ID
     * @param materialNumber 物料编码
     * @param materialName 物料名称
     * @param unit 单位--数量字段需要根据单位查询精度
     */
    private void recordLogInfo(DynamicObject oldEntry, DynamicObject newData, String prop, IDataEntityProperty property,
                               Long planInfoId, String materialNumber, String materialName, DynamicObject unit) {
        // Both sides go through the same getValue conversion, so the comparison is between display
        // strings rather than raw values.
        String oldValue = getValue(oldEntry, prop, property, unit);
        String newValue = getValue(newData, prop, property, unit);
        logger.info("计划信息"+materialNumber + "记录比较数据：修改字段" + prop + "修改前"+oldValue + "修改后" + newValue);
        // Equal strings mean no change; because null and zero decimals both read as empty, a
        // change between them is not logged.
        if(Objects.equals(oldValue,newValue)){
            return;
        }
        //计划信息改变，添加修改日志
        DynamicObject updateLog = BusinessDataServiceHelper.newDynamicObject("mpdm_planupt_datelog");
        updateLog.set("prevalue", oldValue);
        updateLog.set("nextvalue", newValue);
        // The log stores the property's localized display name rather than its key.
        updateLog.set("propname", property.getDisplayName().getLocaleValue());
        updateLog.set("opname", opName);
        updateLog.set("materialnumber", materialNumber);
        updateLog.set("materialname", materialName);
        updateLog.set("planinfoid", planInfoId);
        // Rows are only buffered here; they receive their date and user, and are saved, after the
        // transaction.
        updateLogMap.computeIfAbsent(planInfoId,k->new ArrayList<>()).add(updateLog);
    }

    /**
     * 获取实体属性的值
     * @param data 实体数据
     * @param prop 记录日志的字段
     * @param property 字段的属性
     * @param unit 单位--数量字段需要根据单位查询精度
     * @return 属性值的字符串
     */
    public String getValue(DynamicObject data, String prop, IDataEntityProperty property, DynamicObject unit) {
        // A missing record reads as empty, which matches an empty field on the other side.
        if (data == null)
            return "";


        // 基础资料
        if (property instanceof BasedataProp) {

            // 基础资料获显示属性
            BasedataProp baseDataProp = (BasedataProp) property;
            String displayProp = baseDataProp.getDisplayProp();

            DynamicObject dobj = data.getDynamicObject(prop);
            if (dobj == null)
                return "";

            // Reference fields compare by the value of the property's display field, not by id.
            return data.getDynamicObject(prop).getString(displayProp);
        }
         else if (property instanceof TextProp) {
            // 文本
            return data.getString(prop);

        } else if (property instanceof DateProp || property instanceof DateTimeProp) {
            // 日期类型
            Date date = data.getDate(prop);
            if (date == null) {
                return "";
            }
            // Dates are rendered to the second, so changes finer than one second compare as equal.
            return formatDateTime(date);

        } else if (property instanceof QtyProp) {
            // 数量
            if (unit == null)
                return "";
            // The quantity is rounded half-up to the unit's precision; for example, 2.345 with
            // precision 2 becomes 2.35.
            BigDecimal value = data.getBigDecimal(prop).setScale(unit.getInt("precision"),RoundingMode.HALF_UP);
            if (value == null || value.compareTo(BigDecimal.ZERO) == 0) {
                return "";
            }
            return value.toString();
        } else if (property instanceof DecimalProp) {
            // 小数
            BigDecimal value = data.getBigDecimal(prop);
            // Zero and null both become empty, while non-zero values keep their scale, so 5.0 and
            // 5.00 give different strings and count as a change.
            if (value == null || value.compareTo(BigDecimal.ZERO) == 0) {
                return "";
            }
            return value.toString();

        } else if (property instanceof BooleanProp) {
            // 布尔型
            Boolean value = data.getBoolean(prop);
            return value.toString();

        } else if (property instanceof ComboProp) {
            // 下拉型
            String value = data.getString(prop);
            // The stored combo value is turned into its item's localized name; a value that
            // matches no item, including null, gives an empty string.
            List<ValueMapItem> comboItems = ((ComboProp) property).getComboItems();
            String name = "";
            for (ValueMapItem comboItem : comboItems) {
                if (comboItem.getValue().equals(value)) {
                    name = comboItem.getName().getLocaleValue();
                    break;
                }
            }
            return name;
        } else {
            // Property types not handled above compare as equal, because both sides read as empty.
            return "";
        }
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e){
        super.afterExecuteOperationTransaction(e);
        String operationKey = e.getOperationKey();
        // On audit, the plan scope service is asked first whether plan scopes are enabled, and a
        // false answer ends the audit handling.
        if ("audit".equals(operationKey)) {
            //查询是否启用了计划范围，启用才进行后续的更新
            Boolean enableplanscope = (Boolean) DispatchServiceHelper.invokeBizService("mpscmm",
                    "msplan", "IPlanScopeService", "isEnablePlanScope",
                    new Object[]{});
            //未启用：不进行后面的处理
            if(!enableplanscope){
                return;
            }
            DynamicObject[] dataEntities = e.getDataEntities();
            // Groups audited records by creating org, then maps each material id to its
            // materialattr. A later record for the same org and material overwrites the earlier
            // value, and records without an org or material are left out.
            Map<Long,Map<Long,String>> map = new HashMap<>();
            for (DynamicObject dynamicObject : dataEntities) {
                DynamicObject createorg = dynamicObject.getDynamicObject("createorg");
                if (createorg != null) {
                    Long createorgId = createorg.getLong("id");
                    DynamicObject material = dynamicObject.getDynamicObject("masterid");
                    if(material!=null){
                        Long materialId = material.getLong("id");
                        String materialattr = dynamicObject.getString("materialattr");
                        Map<Long,String> materialMap = map.computeIfAbsent(createorgId,k-> new HashMap<>());
                        materialMap.put(materialId,materialattr);
                    }
                }
            }

            //物料计划范围按创建组织和物料分批查询
            List<DynamicObject> loads = new ArrayList<>(16);
            Set<Map.Entry<Long, Map<Long, String>>> createOrgIdEntrySet = map.entrySet();
            int count = 0;
            // Each org's materials are queried in slices of at most 1000 ids, and the loop repeats
            // while the last slice was full, so 2500 ids run as 1000, 1000 and 500.
            int batch = 1000;
            for (Map.Entry<Long, Map<Long, String>> createOrgIdEntry : createOrgIdEntrySet) {
                Long createOrgId = createOrgIdEntry.getKey();
                Map<Long, String> materialMap = createOrgIdEntry.getValue();
                Set<Long> materialIds = materialMap.keySet();
                Iterator<Long> iterator = materialIds.iterator();
                Set<Long> materials = new HashSet<>(batch);
                QFilter qFilter = new QFilter("createorg", "=",createOrgId);
                do {
                    // The counter and the slice set are reset on each pass while the iterator
                    // keeps its place, so each id is sent in one slice only.
                    count = 0;
                    materials.clear();
                    while(iterator.hasNext()){
                        Long id = iterator.next();
                        count ++;
                        materials.add(id);
                        if(count == batch){
                            break;
                        }
                    }
                    QFilter materialFilter = new QFilter("material", "in",materials);
                    DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("msplan_matplanscop", "createorg,material,materialattr,entrymatplanscop,entrymatplanscop.supplynetwork",
                            new QFilter[]{qFilter,materialFilter});
                    loads.addAll(Arrays.asList(dynamicObjects));
                }while(count >= batch);
            }
            if (loads.size() == 0) {
                return;
            }
            List<DynamicObject> needUpdate = new ArrayList<>(16);
            for (DynamicObject dynamicObject : loads) {
                DynamicObject createorg = dynamicObject.getDynamicObject("createorg");
                DynamicObject material = dynamicObject.getDynamicObject("material");
                if(createorg==null||material==null){
                    continue;
                }
                Long createorgId = createorg.getLong("id");
                long materialId = material.getLong("id");
                String materialattr = dynamicObject.getString("materialattr");
                Map<Long, String> materialMap = map.getOrDefault(createorgId, new HashMap<>());
                String newValue = materialMap.getOrDefault(materialId,"");
                // Scope records whose stored attribute already equals the new value are left
                // untouched and not saved.
                if(newValue.equals(materialattr)){
                    continue;
                }
                //物料属性由“10060”改为其他时，清空供需来源
                if("10060".equals(materialattr) && !"10060".equals(newValue)){
                    DynamicObjectCollection entrymatplanscop = dynamicObject.getDynamicObjectCollection("entrymatplanscop");
                    for (DynamicObject entry : entrymatplanscop) {
                        entry.set("supplynetwork", 0L);
                    }
                }
                dynamicObject.set("materialattr",materialMap.get(materialId));
                needUpdate.add(dynamicObject);
            }
            // Only changed scope records are written back, in a single update call.
            if (needUpdate.size() > 0) {
                SaveServiceHelper.update(needUpdate.toArray(new DynamicObject[0]));
            }

        }
        // Buffered logs are matched to saved records by pk; each row gets its record's modifytime
        // and the current user name.
        if("save".equals(operationKey)){
            // 遍历保存的计划信息，给对应的变更日志设置更新时间、更新人
            DynamicObject[] dataEntities = e.getDataEntities();
            List<DynamicObject> updateLogs = new ArrayList<>(dataEntities.length);
            for (DynamicObject data : dataEntities) {
                Object pkValue = data.getPkValue();
                List<DynamicObject> logs = updateLogMap.get(pkValue);
                if(logs != null){
                    Date opdate = data.getDate("modifytime");
                    String userName = RequestContext.get().getUserName();
                    for (DynamicObject updateLog : logs) {
                        updateLog.set("opdate", opdate);
                        updateLog.set("username", userName);
                    }
                    updateLogs.addAll(logs);
                }
            }
            // 保存变更日志
            SaveServiceHelper.save(updateLogs.toArray(new DynamicObject[0]));
        }
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // Registers MaterialPlanValidator for this operation.
        e.addValidator(new MaterialPlanValidator());
    }

    /**
     * 时间格式化成字符串
     *
     * @param date 日期
     * @return 字符串
     */
    public String formatDateTime(Date date) {
        // Output follows the yyyy-MM-dd HH:mm:ss pattern, using the calling thread's own
        // formatter.
        return DATETIME.get().format(date);
    }

}
