/*
 * Fills default values into manufacturing order bills and their product entries, checks them, and
 * throws KDBizException at the first rule that fails. AutoFillData walks the bills twice. The
 * first pass collects material ids and queues one parameter map for each entry that needs a
 * production version, so versions, production info and base material info are then fetched in
 * batches. The second pass sets dates, statuses, department, inward org, warehouse, version,
 * process route, BOM, quantity limits and scrap quantity for each entry. Transaction types and
 * inward orgs are cached in one map shared through that pass. setInv runs last because it reads
 * the master material and inward org that the second pass sets.
 */
package kd.bd.mpdm.opplugin.manufacturemodel;

import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.business.helper.MaterialInvInfoHelper;
import kd.bd.mpdm.business.helper.RouteHelper;
import kd.bd.mpdm.business.manuversion.AutoSetManuVersionParamEntryHelper;
import kd.bd.mpdm.business.manuversion.IAutoSetManuVersionParamEntryExt;
import kd.bd.mpdm.business.mftorder.OrderCommonService;
import kd.bd.mpdm.common.query.helper.MaterialMftQueryHelper;
import kd.bd.mpdm.common.query.helper.MaterialPlanQueryHelper;
import kd.bd.mpdm.common.query.helper.MaterialQueryHelper;
import kd.bd.mpdm.common.query.helper.OrgQueryHelper;
import kd.bd.mpdm.common.query.helper.TransactionTypeQueryHelper;
import kd.bd.mpdm.common.query.mservice.helper.MsBomQueryHelper;
import kd.bd.mpdm.common.query.mservice.helper.MsProcessRouteQueryHelper;
import kd.bd.mpdm.common.utils.MulBaseDataUtils;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.extplugin.PluginProxy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;

import org.apache.commons.collections.CollectionUtils;

/**
 * Keeps no per-call data in fields; AutoFillData works only with maps local to each call.
 */
public class OrderAutoFillData {

    /**
     * Property of a material production info record that points to its base material record.
     */
    private static final String MASTERID = "masterid";
    Log logger = LogFactory.getLog(OrderAutoFillData.class);

    /**
     * Returns at once on null or empty input. All bills are assumed to share the entity type of
     * the first bill, because that type's name drives the existence query. The method changes the
     * given bills in place and throws KDBizException when a bill cannot be completed; bills
     * handled before the throw keep the values already set.
     */
    public void AutoFillData(DynamicObject[] dataEntities) {
        if (dataEntities == null || dataEntities.length < 1) {
            return;
        }
        // Only the id is loaded; the user object is used solely as the creator default.
        DynamicObject currentUser = UserServiceHelper.getCurrentUser("id");
        // A single timestamp serves every date default in this call, so all dates filled by one
        // save are equal.
        Date currentDate = new Date();
        Set<Object> idSet = new HashSet<Object>(dataEntities.length);
        // Read from the first bill only and later used to find which bill ids are already stored.
        String eneityName = dataEntities[0].getDataEntityType().getName();
        Set<Object> materialIDSet = new HashSet<Object>(16);// 物料基本信息
        Set<Object> mftIDSet = new HashSet<Object>(16);// 物料生产信息
        // Version setting is decided per bill from its transaction type. The existence flag only
        // goes from true to false across all bills and entries: once one entry lacks a version,
        // that holds for every later entry too.
        Boolean isSetVersion = true;
        Boolean isExistVersion = true;
        List<Map<String, Object>> params = new ArrayList<>(16);
        // Remote call to the plan service. When plan scope is enabled, version setting stays on
        // for every bill, whatever its transaction type says.
        boolean isEnablePlanScope = (boolean) DispatchServiceHelper.invokeBizService("mpscmm", "msplan", "IPlanScopeService", "isEnablePlanScope", new Object[0]);
        // Evaluated once; it decides whether a standard process route is looked up for entries
        // that get no route from their version.
        boolean isExistRoute = RouteHelper.isExistRoute();

        for (DynamicObject data : dataEntities)
        {
            // Reset for each bill because the flag depends on that bill's own transaction type.
            isSetVersion = true;
            idSet.add(data.getPkValue());
            DynamicObject org = data.getDynamicObject("org");
            DynamicObject manuVersionDyn = data.getDynamicObject("transactiontype");
            // A bill without a transaction type counts as not requiring a version here; the second
            // pass rejects it.
            boolean isVersionReq = manuVersionDyn != null && manuVersionDyn.getBoolean("versionreq");
            if (!isEnablePlanScope && !isVersionReq) {//事务类型生产版本为非必填,则生产版本开关关闭
                isSetVersion = false;
            }
            DynamicObjectCollection treeentryentity = data.getDynamicObjectCollection("treeentryentity");
            for (DynamicObject entry : treeentryentity) {
                Map<String, Object> paramMap = new HashMap<>(16);
                // 0L stands in for a missing org so the map always carries the key.
                paramMap.put("bizorg", org == null ? 0L : org.getPkValue());
                DynamicObject mftmaterial = entry.getDynamicObject("material");
                // A missing production material is rejected here, before any remote call, using
                // the same message as the second pass.
                if (null == mftmaterial) {
                    ErrorCode ec = new ErrorCode("MFTINFO", String.format(ResManager.loadKDString("当第%s行产品对应的物料生产信息为空。", "OrderAutoFillData_6", "bd-mpdm-opplugin"), entry.getInt("seq")));
                    throw new KDBizException(ec);
                }
                mftIDSet.add(mftmaterial.getPkValue());
                paramMap.put("materialInfo", mftmaterial.getPkValue());
                // The base material may be absent, in which case the parameter map has no
                // "material" key.
                DynamicObject material = mftmaterial.getDynamicObject("masterid");
                if (material != null) {
                    materialIDSet.add(material.getPkValue());
                    paramMap.put("material", material.getPkValue());
                }
                // The lookup date is the current time for each entry, not the entry's
                // expendbomtime.
                paramMap.put("bomdate", new Date());
                paramMap.put("qty", entry.getBigDecimal("baseqty"));
                // Adds work center and production line ids only when the entry type declares those
                // properties and they hold a value.
                setPropValue(entry, paramMap, "workcenter", "productline");
                DynamicObject configureDyn = entry.getDynamicObject("configuredcode");
                if (configureDyn != null) {
                    paramMap.put("configure", configureDyn.getPkValue());
                }
                DynamicObject auxPropertyDyn = entry.getDynamicObject("auxproperty");
                if (auxPropertyDyn != null) {
                    paramMap.put("auxproperty", auxPropertyDyn.getPkValue());
                }

                // An extension may change the parameter map, using the entry, before it is queued;
                // the value returned by the callback is ignored.
                PluginProxy<IAutoSetManuVersionParamEntryExt> newExtPlugin = AutoSetManuVersionParamEntryHelper.genExtPluginxy();
                if (newExtPlugin != null) {
                    newExtPlugin.callReplace(p -> {
                        p.setFilterManuVersionEntryParam(paramMap, entry);
                        return null;
                    });
                }
                DynamicObject manuVer = entry.getDynamicObject("manuversion");
                if (manuVer == null) {
                    isExistVersion = false;
                }
                // An entry is queued only while its bill's version setting is on and some entry
                // so far has had no version. Once that happens, every later entry of such a bill
                // is queued, even one that already carries a version.
                if (isSetVersion && !isExistVersion) {
                    params.add(paramMap);
                }
            }
        }
        // Starts out empty so the version step in the second pass is skipped when no entry was
        // queued.
        Map<Object, Map<Object, Set<DynamicObject>>> versionMap = new HashMap<>(16);
        if (params != null && params.size() > 0) {
            // The batch result is read below first by bill org id and then by base material id,
            // giving a set of candidate versions.
            versionMap = (Map<Object, Map<Object, Set<DynamicObject>>>) DispatchServiceHelper.invokeBizService("bd", "mpdm", "IAutoSetManuVersionService",
                    "getBatchManuVersion", new Object[]{params});
        }
        // From here on idSet holds only the ids that were found in the database, so bills missing
        // from it count as new.
        idSet = getExistsIDSet(idSet, eneityName);
        // Both caches are loaded in one query each and looked up by the production info id and the
        // base material id collected above.
        Map<Object, DynamicObject> mftInfoCacheMap = getMftInfoCacheMap(mftIDSet);
        Map<Object, DynamicObject> materialInfoCacheMap = getMaterialInfoCacheMap(materialIDSet);
        // Shared by getTransactionType and getInOrgID; their different key prefixes keep the
        // entries from colliding.
        Map<String, Object> loopCacheMap = new HashMap<>(16);
        // These stay null in this method; the helpers that receive them create a map of their own
        // when given null.
        Map<Object, DynamicObject> versionCacheMap = null;
        Map<String, DynamicObject> materialProcessRoutMap = null;
        Map<String, DynamicObject> mBomCacheMap = null;
        String stockmaterials = "";

        for (DynamicObject data : dataEntities)
        {
            // Recomputes the per-bill version flag using the same rule as the first pass.
            isSetVersion = true;
            DynamicObject manuVersionDyn = data.getDynamicObject("transactiontype");
            boolean isVersionReq = manuVersionDyn != null && manuVersionDyn.getBoolean("versionreq");
            if (!isEnablePlanScope && !isVersionReq) {//事务类型生产版本为非必填,则生产版本开关关闭
                isSetVersion = false;
            }
            String typename = data.getDataEntityType().getName();
            boolean exists = idSet.contains(data.getPkValue());
            DynamicObject org = data.getDynamicObject("org");
            if (org == null) {
                data.set("org", null);
            }
            // Bill date, creator and create time are filled only when missing, so values already
            // given are kept.
            Date billdate = data.getDate("billdate");
            if (billdate == null) {
                data.set("billdate", currentDate);
            }
            Object creator = data.get("creator");
            if (creator == null) {
                data.set("creator", currentUser);
            }
            Object createtime = data.get("createtime");
            if (createtime == null) {
                data.set("createtime", currentDate);
            }
            DynamicObject transactiontype = (DynamicObject) data.get("transactiontype");
            // A bill without a transaction type is rejected here. This is the case the first pass
            // let through as not needing a version.
            if (transactiontype == null) {
                ErrorCode ec = new ErrorCode("TRANSACTION", String.format(ResManager.loadKDString("%s对应的生产事务类型为空。", "OrderAutoFillData_11", "bd-mpdm-opplugin"), data.get("billno")));
                throw new KDBizException(ec);
            }
            // Swaps the reference for the fully loaded record, which carries stockmaterials,
            // producedept, bomtypes, versionreq and isinnerprocess.
            transactiontype = getTransactionType(transactiontype, loopCacheMap);

            // In this method "A" turns on the BOM lookup and the BOM-required checks, while "D"
            // stops process routes from being filled and makes a formula required on prop_mftorder
            // bills.
            stockmaterials = transactiontype.getString("stockmaterials");
            DynamicObject dept = (DynamicObject) data.get("org");
            // Despite the name this is the bill org's id, 0 when the org is missing. It keys the
            // version result and the inward org fallback.
            long deptId = dept == null ? 0 : (long) dept.getPkValue();
            // Used only in the BOM branch further down.
            boolean ispomorder = StringUtils.equals("pom_mftorder", data.getDataEntityType().getName());
            // Queried once per bill; candidate production departments must be in this set to be
            // copied onto an entry.
            Set<Long> productIdSet = queryProducedeptBoolean(org);
            DynamicObjectCollection treeentryentity = data.getDynamicObjectCollection("treeentryentity");
            for (DynamicObject entry : treeentryentity) {
                Date expendbomtime = (Date) entry.get("expendbomtime");
                Date planpreparetime = (Date) entry.get("planpreparetime");
                Date planbegintime = (Date) entry.get("planbegintime");
                Date planendtime = (Date) entry.get("planendtime");
                // Each missing planning date gets the same timestamp as the bill defaults.
                if (expendbomtime == null) {
                    entry.set("expendbomtime", currentDate);
                }
                if (planbegintime == null) {
                    entry.set("planbegintime", currentDate);
                }
                if (planendtime == null) {
                    entry.set("planendtime", currentDate);
                }
                if (planpreparetime == null) {
                    entry.set("planpreparetime", currentDate);
                }
                // Read before any change; a route already on the entry means no route is filled
                // from the version or looked up as a standard route.
                DynamicObject processroute = entry.getDynamicObject("processroute");
                Object planstatus = entry.get("planstatus");
                Object taskstatus = entry.get("taskstatus");
                Object bizstatus = entry.get("bizstatus");
                Object pickstatus = entry.get("pickstatus");
                // Each missing status defaults to "A" independently of the others.
                if (planstatus == null) {
                    entry.set("planstatus", "A");
                }
                if (taskstatus == null) {
                    entry.set("taskstatus", "A");
                }
                if (bizstatus == null) {
                    entry.set("bizstatus", "A");
                }
                if (pickstatus == null) {
                    entry.set("pickstatus", "A");
                }
                DynamicObject material = entry.getDynamicObject("material");
                // The first pass has already rejected a null entry material, so the cache is read
                // by its id; an id that is not in the cache is rejected here.
                DynamicObject mftmaterial = mftInfoCacheMap.get(material.getPkValue());
                if (mftmaterial == null) {
                    ErrorCode ec = new ErrorCode("MFTINFO", String.format(ResManager.loadKDString("当第%s行产品对应的物料生产信息为空。",
                            "OrderAutoFillData_6", "bd-mpdm-opplugin"), entry.getInt("seq")));
                    throw new KDBizException(ec);
                }

                DynamicObject producedept = entry.getDynamicObject("producedept");
                // Order of preference: the transaction type's department, then the production
                // info's department, each accepted only if it is in the org's workshop set;
                // otherwise the field stays empty.
                if (producedept == null) {
                    DynamicObject tranProducedept = transactiontype.getDynamicObject("producedept");
                    if (tranProducedept != null && productIdSet.contains(tranProducedept.getPkValue())) {
                        entry.set("producedept", tranProducedept);
                    } else {
                        DynamicObject malProducedept = mftmaterial.getDynamicObject("departmentorgid");
                        if (malProducedept != null && productIdSet.contains(malProducedept.getPkValue())) {
                            entry.set("producedept", malProducedept);
                        }
                    }
                }
                // Resolves the base material through the production info and replaces it with the
                // batch-loaded record, which supplies the number used in error messages.
                material = (DynamicObject) mftmaterial.get(MASTERID);
                material = materialInfoCacheMap.get(material.getPkValue());
                if (material == null) {
                    ErrorCode ec = new ErrorCode("MATERIALINFO", String.format(ResManager.loadKDString("当第%s行产品对应的物料基本信息为空。",
                            "OrderAutoFillData_7", "bd-mpdm-opplugin"), entry.getInt("seq")));
                    throw new KDBizException(ec);
                }
                entry.set("materielmasterid", material);

                // The entry's own inward org wins; the production info's inwarorg is the fallback.
                DynamicObject inwarorgInEntry = (DynamicObject) entry.get("inwardept");
                DynamicObject inwarorgInMftmaterial = mftmaterial.getDynamicObject("inwarorg");
                DynamicObject inwarorg = inwarorgInEntry;
                if (inwarorg == null) {
                    inwarorg = inwarorgInMftmaterial;
                }
                if (inwarorg != null) {
                    DynamicObject inwarehouse = mftmaterial.getDynamicObject("inwarehouse");
                    DynamicObject inwarelocation = mftmaterial.getDynamicObject("inwarelocation");
                    entry.set("inwardept", inwarorg);
                    // Warehouse and location are copied from production info only when the entry
                    // has no warehouse and either it had no inward org or its org id equals the
                    // production info's as a string. Example: entry org 10 and info org 10 copies
                    // them; entry org 11 and info org 10 leaves them empty.
                    if (entry.getDynamicObject("warehouse") == null &&
                            (null == inwarorgInEntry || (null != inwarorgInEntry && null != inwarorgInEntry.getPkValue()
                                    && null != inwarorgInMftmaterial && null != inwarorgInMftmaterial.getPkValue()
                                    && StringUtils.equals(inwarorgInEntry.getPkValue().toString(), inwarorgInMftmaterial.getPkValue().toString())))) {
                        entry.set("warehouse", inwarehouse);
                        entry.set("location", inwarelocation);
                    }
                } else {
                    // With no inward org on either side, one is derived from the bill org and
                    // cached per org.
                    entry.set("inwardept", getInOrgID(deptId, loopCacheMap));
                }
//版本赋值
                DynamicObject manuVer = (DynamicObject) entry.get("manuversion");

                // Runs only for bills with version setting on, entries still without a version,
                // and a non-empty batch result.
                if (isSetVersion && manuVer == null && versionMap != null && versionMap.size() > 0) {
                    Map<Object, Set<DynamicObject>> materialAndVersionMap = versionMap.get(deptId);
                    Set<DynamicObject> verisonDyns = materialAndVersionMap.get(material.getPkValue());//物料基本信息
                    if (verisonDyns != null && verisonDyns.size() > 0) {
                        // Takes whichever element the set yields first when turned into an array,
                        // then reloads that version with its route and BOM fields.
                        DynamicObject verisonDyn = (DynamicObject) verisonDyns.toArray()[0];
                        if (!materialAndVersionMap.isEmpty() && verisonDyn != null) {
                            Object versionId = verisonDyn.get("id");
                            DynamicObject version = getManuVersion(versionId);
                            entry.set("manuversion", version);
                        }
                    }
                }

                // manuVer was read before the lookup above, so only entries that came in with a
                // version get the version's work center.
                if (manuVer!=null && "mrp_planorder".equals(entry.get("sourcebilltype"))) {
                    //来源为计划订单时，带出生产版本的默认工作中心
                    DynamicObject workCenter= (DynamicObject) manuVer.get("workcenter");
                    if (workCenter != null) {
                        entry.set("workcenter", workCenter);
                    }
                }

                // Maintenance orders and prop_mftorder bills skip this check; for other bills, a
                // main product ("C") must have a version when the transaction type requires one.
                if (!Arrays.asList("pom_mroorder", "prop_mftorder").contains(typename)) {
                    if (transactiontype.getBoolean("versionreq")) {
                        if (StringUtils.equals("C", entry.getString("producttype")) && entry.get("manuversion") == null) {
                            ErrorCode ec = new ErrorCode("manuversion", String.format(ResManager.loadKDString("%1$s：当前事务类型，第%2$s行主产品（%3$s）的生产版本不允许为空。",
                                    "OrderAutoFillData_10", "bd-mpdm-opplugin"), data.get("billno"), entry.getInt("seq"), material.getString("number")));
                            throw new KDBizException(ec);
                        }
                    }
                }
                // Fills the route and checks the BOM only for entries that came in without a
                // route, again leaving out the two excluded bill types.
                if (processroute == null && !Arrays.asList("pom_mroorder", "prop_mftorder").contains(typename)) {
                    //按单新增工序默认值代码
                    if (entry.get("manuversion") != null) {
                        DynamicObject version = (DynamicObject) entry.get("manuversion");
                        // Reloads the version because the entry's reference may lack the route and
                        // BOM fields read next.
                        version = getManuVersion(version.getPkValue());
                        processroute = version.getDynamicObject("processroute");
                        if (processroute != null) {
                            processroute = MsProcessRouteQueryHelper.getDataCacheByID(processroute.getPkValue());
                            String processrouteEnable = processroute.getString("enable");
                            // An enabled route is set unless stockmaterials is "D"; a disabled
                            // route clears the entry's route field.
                            if (StringUtils.equals("1", processrouteEnable)) {
                                if (!"D".equalsIgnoreCase(stockmaterials)) {
                                    entry.set("processroute", processroute);
                                }
                            } else {
                                entry.set("processroute", null);
                            }
                        }
                        // A BOM carried by the version must have a type that the transaction type
                        // lists. If the transaction type lists no BOM types the list stays empty,
                        // so any version BOM is rejected.
                        DynamicObject bomDyn=version.getDynamicObject("bom");
                        if(null!=bomDyn){
                            DynamicObjectCollection transBomTypes=transactiontype.getDynamicObjectCollection("bomtypes");
                            DynamicObject bomType=bomDyn.getDynamicObject("type");
                            List<Long> transBomTypePkValues=new ArrayList<>();
                            if(CollectionUtils.isNotEmpty(transBomTypes)){
                                transBomTypePkValues=MulBaseDataUtils.getPkValuesByMulData(transBomTypes);
                            }
                            if(!transBomTypePkValues.contains(bomType.getPkValue())){
                                ErrorCode ec = new ErrorCode("bomverision", String.format(ResManager.loadKDString("导入失败，生产版本中BOM的类型与生产事务类型中BOM类型不一致，请重新选择。","OrderAutoFillData_1", "bd-mpdm-opplugin")));
                                throw new KDBizException(ec);
                            }
                            // An enabled BOM is copied; a disabled one clears bomid and is an
                            // error for a main product under "A" unless noextendbom is set.
                            DynamicObject bom = MsBomQueryHelper.getDataCacheByID(bomDyn.getPkValue());
                            if(null!=bom){
                                String versionBomEnable = bom.getString("enable");
                                if (StringUtils.equals("1", versionBomEnable)) {
                                    entry.set("bomid", bom);
                                } else {
                                    entry.set("bomid", null);
                                    String productType = entry.getString("producttype");
                                    if ("A".equals(stockmaterials) && "C".equals(productType) && !(entry.getBoolean("noextendbom"))) {
                                        ErrorCode ec = new ErrorCode("bomid", String.format(ResManager.loadKDString("当前事务类型，第%1$s行主产品（%2$s）的BOM不允许为空。", "OrderAutoFillData_8", "bd-mpdm-opplugin"), entry.getInt("seq"), material.getString("number")));
                                        throw new KDBizException(ec);
                                    }
                                }

                            }
                        }
                    }

                    // If neither the entry nor its version supplied a route, and routes exist at
                    // all, the standard route for this production material and bill org is used.
                    if (processroute == null && isExistRoute) {
                        processroute = getProcessRoute(mftmaterial, dept, materialProcessRoutMap);
                        if (!"D".equalsIgnoreCase(stockmaterials) && null != processroute) { //如果配方类型为D，不填充标准工艺路线。
                            entry.set("processroute", processroute);
                        }
                    }
                }
                // The BOM search runs only when no BOM has been set yet, the bill type is not
                // excluded, and the transaction type is not inner processing.
                if (entry.get("bomid") == null && !Arrays.asList("pom_mroorder", "prop_mftorder").contains(typename) && !transactiontype.getBoolean("isinnerprocess")) {
                    DynamicObject entryManuversion = entry.getDynamicObject("manuversion");
                    DynamicObject configCode = entry.getDynamicObject("configuredcode");
                    // An id of 0 stands in for a missing org or configuration code in the BOM
                    // search and its cache key.
                    long orgPkValue = 0l;
                    if(null!=org){
                        orgPkValue=org.getLong("id");
                    }
                    long configCodeid = 0l;
                    if(null!=configCode){
                        configCodeid=configCode.getLong("id");
                    }
                    DynamicObject entryAuxproperty = entry.getDynamicObject("auxproperty");
                    DynamicObject bom = null;
                    //按单新增调用接口，填充物料清单
                    if ("A".equals(stockmaterials)) {
                        bom = getBomDynamicObject(material, orgPkValue, entryManuversion, transactiontype, entry.getDate("expendbomtime"), mBomCacheMap, entryAuxproperty, configCodeid);
                    }
                    if (null != bom) {
                        String versionBomEnable = bom.getString("enable");
                        entry.set("bomid", bom);
                        if (ispomorder) {
                            DynamicObject ecn = bom.getDynamicObject("ecn");
                        }

                    } else {
                        //未取到BOM时清空物料清单
                        entry.set("bomid", null);
                        String productType = entry.getString("producttype");

                        // A main product under "A" must end with a BOM unless noextendbom is set.
                        if ("A".equals(stockmaterials) && "C".equals(productType) && !(entry.getBoolean("noextendbom"))) {
                            ErrorCode ec = new ErrorCode("bomid", String.format(ResManager.loadKDString("当前事务类型，第%1$s行主产品（%2$s）的BOM不允许为空。", "OrderAutoFillData_8", "bd-mpdm-opplugin"), entry.getInt("seq"), material.getString("number")));
                            throw new KDBizException(ec);
                        }
                    }
                }
                // Bills not yet stored whose iscontrolqty is false take the limit flag and the
                // upper and lower limits from production info; stored bills keep their own values.
                // Limits and scrap are recalculated either way.
                if (!exists) {
                    boolean iscontrol = (Boolean) entry.get("iscontrolqty");
                    if (!iscontrol) {
                        Object highlimit = mftmaterial.get("rcvinhighlimit");
                        Object lowlimit = mftmaterial.get("rcvinlowlimit");
                        entry.set("iscontrolqty", mftmaterial.get("isstoragelimit"));
                        entry.set("rcvinhighlimit", highlimit);
                        entry.set("rcvinlowlimit", lowlimit);
                    }
                    propChangeQty(data, entry);
                } else {
                    propChangeQty(data, entry);
                }
                // A plan quantity that is null, zero or negative falls back to the order quantity;
                // the base plan quantity falls back to the base quantity in the same way.
                BigDecimal planqty = entry.getBigDecimal("planqty");
                BigDecimal planbaseqty = entry.getBigDecimal("planbaseqty");
                if (null == planqty || planqty.compareTo(BigDecimal.ZERO) <= 0) {
                    entry.set("planqty", entry.getBigDecimal("qty"));
                }
                if (null == planbaseqty || planbaseqty.compareTo(BigDecimal.ZERO) <= 0) {
                    entry.set("planbaseqty", entry.getBigDecimal("baseqty"));
                }
                // For prop_mftorder main products, "D" requires a formula and "A" requires a BOM,
                // checked after the BOM steps above.
                if ("prop_mftorder".equals(typename) && "C".equals(entry.get("producttype"))) {
                    if ("D".equals(stockmaterials) && null == entry.get("programme")) {
                        ErrorCode ec = new ErrorCode("programme", String.format(ResManager.loadKDString("当前事务类型，第%1$s行主产品[%2$s]配方不允许为空。", "OrderAutoFillData_12", "bd-mpdm-opplugin"), entry.getInt("seq"), material.getString("number")));
                        throw new KDBizException(ec);
                    }
                    if ("A".equals(stockmaterials) && null == entry.get("bomid")) {
                        ErrorCode ec = new ErrorCode("bomid", String.format(ResManager.loadKDString("当前事务类型，第%1$s行主产品（%2$s）的BOM不允许为空。", "OrderAutoFillData_8", "bd-mpdm-opplugin"), entry.getInt("seq"), material.getString("number")));
                        throw new KDBizException(ec);
                    }
                }

            }

        }
        // Runs after both passes because it needs the materielmasterid and inwardept set on each
        // entry.
        setInv(dataEntities);
        // Empties the maps used in this call; the three still null are skipped.
        clearMap(mftInfoCacheMap);
        clearMap(materialInfoCacheMap);
        clearMap(loopCacheMap);
        clearMap(versionCacheMap);
        clearMap(materialProcessRoutMap);
        clearMap(mBomCacheMap);

    }

    /**
     * Loads a production version from cache with only the route and BOM fields, including their
     * enable flags and the BOM type that the callers check.
     */
    private DynamicObject getManuVersion(Object versionId) {
        QFilter[] idQFilters = {new QFilter("id", "=", versionId)};
        String selectProperties = "id,processroute,processroute.enable,bom,bom.enable,bom.type";
        return BusinessDataServiceHelper.loadSingleFromCache("pdm_manuversion", selectProperties, idQFilters);
    }

    /**
     * First groups base material ids by inward org so inventory info is fetched in one batch, then
     * sets materielinv on each entry. Entries missing either value are left out of the batch.
     */
    public static void setInv(DynamicObject[] dataEntities) {
        // 存储<组织,物料集合>
        Map<Long, List<Long>> orgMasterMap = new HashMap<>(16);

        for (DynamicObject obj : dataEntities) {
            DynamicObjectCollection orderEntrys = obj.getDynamicObjectCollection("treeentryentity");
            // A bill with no entry collection ends the method here, so no inventory info is set
            // for any bill.
            if (orderEntrys == null) {
                return;
            }
            for (DynamicObject orderEntry : orderEntrys) {
                DynamicObject masterid = orderEntry.getDynamicObject("materielmasterid");
                DynamicObject supply = orderEntry.getDynamicObject("inwardept");
                if (masterid == null || supply == null) {
                    continue;
                }
                // Primary keys are cast to Long; a material that appears twice under the same org
                // is added to its list twice.
                Long orgId = (Long) supply.getPkValue();
                List<Long> list = orgMasterMap.get(orgId);
                if (null == list) {
                    list = new ArrayList<>(16);
                }
                list.add((Long) masterid.getPkValue());
                orgMasterMap.put(orgId, list);
            }
        }

        // 获取物料库存信息
        Map<Long, Map<Long, DynamicObject>> res = MaterialInvInfoHelper.batchGetMaterialInvInfo(orgMasterMap);

        // Second pass: assigns the batch result to each entry that has both a master material and
        // an inward org.
        for (DynamicObject obj : dataEntities) {
            DynamicObjectCollection orderEntrys = obj.getDynamicObjectCollection("treeentryentity");
            if (orderEntrys == null) {
                return;
            }
            for (DynamicObject orderEntry : orderEntrys) {
                DynamicObject masterid = orderEntry.getDynamicObject("materielmasterid");
                DynamicObject supply = orderEntry.getDynamicObject("inwardept");
                if (masterid != null && supply != null) {
                    Long orgId = (Long) supply.getPkValue();
                    Long masterId = (Long) masterid.getPkValue();
                    // The result for an org and material pair may be null, which leaves
                    // materielinv empty.
                    orderEntry.set("materielinv", MaterialInvInfoHelper.getMaterialByRes(res, orgId, masterId));
                }
                //物料未启用批号管理时清空批号
                boolean enablelot = false;
                DynamicObject materielinv = orderEntry.getDynamicObject("materielinv");
                if (null != materielinv) {
                    enablelot = materielinv.getBoolean("enablelot");
                }
                // The batch number is cleared whenever there is no inventory info or it does not
                // enable lots, including entries skipped above.
                if (!enablelot) {
                    orderEntry.set("batchno", null);
                }
            }
        }

    }

    /**
     * 获取对应组织的过滤器
     *
     * @param mftOrg 工厂
     * @return List<Long> 库存组织集合
     */
    private List<Long> getInwareOrgFilter(Long mftOrg) {
        List<Long> inwareOrgIds;
        List<Long> filterList = new ArrayList<>();
        // For an accounting org the candidate inward orgs come straight from it. Otherwise they
        // come from the first related source org, or from the org's company when there is none.
        if (checkOrgIsAccount(mftOrg)) { //是否核算组织,如果是直接取加工厂
            inwareOrgIds = OrgUnitServiceHelper.getAllToOrg("10", "05", mftOrg);
            if (!inwareOrgIds.isEmpty()) {
                filterList.addAll(inwareOrgIds);
            }
        } else {  // 如果不是，去关联关系（库存组织归负责组织或组织本身配置）
			// Only the first returned org is used when there are several.
			List<Long> fromOrgs = OrgUnitServiceHelper.getFromOrgs("04", mftOrg, "10");
			if (fromOrgs.isEmpty()) {//获取结果为空，默认取主营业务组织
                Map<String, Object> map = OrgUnitServiceHelper.getCompanyByOrg(mftOrg, Boolean.FALSE, Boolean.TRUE);
                // With no company found the id falls back to 0L and is passed on as is.
                Object fromOrg = (map != null && !map.isEmpty()) ? map.get("id") : 0L;
                Long longFromOrg = (Long) fromOrg;
				inwareOrgIds = OrgUnitServiceHelper.getAllToOrg("10", "05", longFromOrg);//查询所有组织
				if (!inwareOrgIds.isEmpty()) {
                    filterList.addAll(inwareOrgIds);//如果获取结果不为空，添加到结果列表中
                }
            } else {
                Long fromOrg = fromOrgs.get(0);//获取结果不为空，取第一个
				inwareOrgIds = OrgUnitServiceHelper.getAllToOrg("10", "05", fromOrg);//调用方法获取所有组织
				if (!inwareOrgIds.isEmpty()) {
                    filterList.addAll(inwareOrgIds);
                }
            }
        }
        return filterList;
    }

    /**
     * 判断组织是否核算组织
     *
     * @param orgid 组织id
     * @return 判断结果
     */
    private boolean checkOrgIsAccount(Long orgid) {
        // Reads only the accounting flag of the org from cache.
        DynamicObject dyOrg = BusinessDataServiceHelper.loadSingleFromCache(orgid, "bos_org", "fisaccounting");
        return dyOrg.getBoolean("fisaccounting");
    }

    /**
     * The upper limit runs first, so a missing base unit raises an error before the lower limit,
     * which would skip silently.
     */
    private void propChangeQty(DynamicObject data, DynamicObject entry) {
        calHighQty(data, entry);
        calLowQty(data, entry);
        setOhterEntryYieldrate(data, entry, false);
    }

    /**
     * Always called with isSetDefault false, so the body always runs.
     */
    private void setOhterEntryYieldrate(DynamicObject data, DynamicObject entry, boolean isSetDefault) {
        if (!isSetDefault) {
            DynamicObject bom = (DynamicObject) entry.get("bomid");
            BigDecimal qty = (BigDecimal) entry.get("qty");
            BigDecimal yield = (BigDecimal) entry.get("yieldrate");
            // A positive yield rate on the entry is kept and scrap is qty × (1 − yield). Example:
            // qty 200, yield 0.95 gives 10.00; qty 0 gives 0.
            if (BigDecimal.ZERO.compareTo(yield) < 0) {
                BigDecimal estscrapqty = BigDecimal.ZERO.compareTo(qty) == 0 ? BigDecimal.ZERO : qty.multiply(BigDecimal.ONE.subtract(yield));
                entry.set("estscrapqty", estscrapqty);
                return;
            }
            // 取物料计划带出
            if (bom == null) {
                DynamicObject planinfo = getMaterialPlanInfo(data, entry);
                if (planinfo != null) {
                    BigDecimal yieldrate = (BigDecimal) planinfo.get("yield");//计划成品率获取
                    entry.set("yieldrate", yieldrate);
                    BigDecimal estscrapqty = BigDecimal.ZERO.compareTo(qty) == 0 ? BigDecimal.ZERO : qty.multiply(BigDecimal.ONE.subtract(new BigDecimal(yieldrate.toString())));
                    entry.set("estscrapqty", estscrapqty);
                } else {
                    // Without plan info the rate defaults to 1 and scrap to 0.
                    entry.set("yieldrate", 1);
                    entry.set("estscrapqty", 0);
                }
                //取bom上的值
            } else {
                BigDecimal yieldrate = (BigDecimal) bom.get("yieldrate");
                entry.set("yieldrate", bom.get("yieldrate"));
                BigDecimal estscrapqty = BigDecimal.ZERO.compareTo(qty) == 0 ? BigDecimal.ZERO : qty.multiply(BigDecimal.ONE.subtract(yieldrate));
                entry.set("estscrapqty", estscrapqty);
            }
        }
    }

    /**
     * Finds plan info by the entry's base material and the bill's org; returns null when the entry
     * has no material or nothing is found.
     */
    private DynamicObject getMaterialPlanInfo(DynamicObject data, DynamicObject entry) {
        DynamicObject mftMaterial = (DynamicObject) entry.get("material");
        if (mftMaterial != null) {
            DynamicObject bdmaterial = mftMaterial.getDynamicObject(MASTERID);
            DynamicObject mftorg = (DynamicObject) data.get("org");
            DynamicObject planInfo = MaterialPlanQueryHelper.getDataCacheByMaterial(bdmaterial, mftorg);
            if (planInfo != null) {
                return planInfo;
            }
        }
        return null;
    }

    /**
     * 计算 入库上限、超发上限
     */
    private boolean calHighQty(DynamicObject data, DynamicObject entry) {
        // Stores inwarmax as baseqty × (1 + highlimit / 100), with the ratio rounded to 4 places
        // and the result rounded half-up to the base unit's precision. Example: baseqty 100, limit
        // 5, precision 2 gives 105.00.
        boolean flag = false;
        BigDecimal demandQty = (BigDecimal) entry.get("baseqty");
        BigDecimal highlimit = (BigDecimal) entry.get("rcvinhighlimit");
        DynamicObject unit = (DynamicObject) entry.get("baseunit");
        // A missing base unit is an error here; the result flag is always true when the method
        // returns.
        if (unit == null) {
            ErrorCode ec = new ErrorCode("qty", String.format(ResManager.loadKDString("请先录入第%s行分录基本单位",
                    "OrderAutoFillData_9", "bd-mpdm-opplugin"), entry.getInt("seq")));
            throw new KDBizException(ec);

        }
        int precision = unit.getInt("precision");
        BigDecimal extraratioqty = demandQty.multiply(BigDecimal.ONE.add((highlimit.divide(BigDecimal.valueOf(100), 4, BigDecimal.ROUND_HALF_UP))));
        // 处理为合适的精度
        extraratioqty = extraratioqty.setScale(precision, BigDecimal.ROUND_HALF_UP);
        entry.set("inwarmax", extraratioqty);
        flag = true;
        return flag;
    }

    /**
     * 计算入库下限
     */
    private boolean calLowQty(DynamicObject data, DynamicObject entry) {
        // Same formula as the upper limit but subtracts: baseqty 100, limit 5, precision 2 gives
        // inwarmin 95.00. A missing unit returns false without setting anything.
        boolean flag = false;
        BigDecimal demandQty = (BigDecimal) entry.get("baseqty");
        BigDecimal highlimit = (BigDecimal) entry.get("rcvinlowlimit");
        DynamicObject unit = (DynamicObject) entry.get("baseunit");
        if (unit == null) {
            return flag;
        }
        int precision = unit.getInt("precision");
        BigDecimal extraratioqty = demandQty.multiply(BigDecimal.ONE.subtract((highlimit.divide(BigDecimal.valueOf(100), 4, BigDecimal.ROUND_HALF_UP))));
        // 处理为合适的精度
        extraratioqty = extraratioqty.setScale(precision, BigDecimal.ROUND_HALF_UP);
        entry.set("inwarmin", extraratioqty);
        flag = true;
        return flag;
    }

    /**
     * Looks up a process route for the production material and org, first in the given map under a
     * key built from both ids, and picks one with OrderCommonService.filterByorderBy. A null
     * result is stored under the key too.
     */
    private DynamicObject getProcessRoute(DynamicObject mftmaterial, DynamicObject org, Map<String, DynamicObject> materialProcessRoutMap) {
        String mapKeys = "PR_" + mftmaterial.getPkValue() + "_" + org.getPkValue();
        if (materialProcessRoutMap != null && materialProcessRoutMap.containsKey(mapKeys)) {
            return materialProcessRoutMap.get(mapKeys);
        }
        // The map is created locally when the caller passes null.
        if (materialProcessRoutMap == null) {
            materialProcessRoutMap = new HashMap<>(16);
        }
        DynamicObject route = null;
        String selectProperties = "id,routeversion.effectdate";
        Object routes = MsProcessRouteQueryHelper.queryRouteMapFromCache(mftmaterial, org, selectProperties);
        if (routes != null) {
            Map<Object, DynamicObject> processrouteMap = (Map<Object, DynamicObject>) routes;
            OrderCommonService orderCommonService = new OrderCommonService();
            route = orderCommonService.filterByorderBy(processrouteMap);
        }
        materialProcessRoutMap.put(mapKeys, route);
        return materialProcessRoutMap.get(mapKeys);
    }

    /**
     * Returns null for a null input. Otherwise loads the full transaction type once per id and
     * keeps it in the shared loop cache.
     */
    private DynamicObject getTransactionType(DynamicObject oldTransactionType, Map<String, Object> loopCacheMap) {
        if (oldTransactionType == null) {
            return null;
        }
        String mapKeys = "TRANSACTIONTYPE_" + oldTransactionType.getPkValue();
        // containsKey is used, so a stored null is returned without another query.
        if (loopCacheMap != null && loopCacheMap.containsKey(mapKeys)) {
            return (DynamicObject) loopCacheMap.get(mapKeys);
        }
        DynamicObject transactiontype = TransactionTypeQueryHelper.getDataCacheByID(oldTransactionType.getPkValue());
        if (null != loopCacheMap) {
            loopCacheMap.put(mapKeys, transactiontype);
        }
        return transactiontype;
    }

    /**
     * Returns the subset of the given ids that already exist for the entity, as Long values, and
     * clears the input set. Empty input yields an empty set without a query.
     */
    private Set<Object> getExistsIDSet(Set<Object> idSet, String eneityName) {
        if (CollectionUtils.isEmpty(idSet)) {
            return Collections.EMPTY_SET;
        }
        Set<Object> ids = new HashSet<Object>();
        QFilter[] idQFilters = {new QFilter("id", "in", idSet)};
        // Try-with-resources closes the data set even if reading a row fails.
        try (DataSet ds = QueryServiceHelper.queryDataSet("MMC_POMOrder_OrderAutoFillData_AutoFillData", eneityName, "id", idQFilters, null);) {
            while (ds.hasNext()) {
                Row idRow = ds.next();
                ids.add(idRow.getLong("id"));
            }
        }
        idSet.clear();

        return ids;
    }

    /**
     * Batch-loads production info records keyed by their id.
     */
    private Map<Object, DynamicObject> getMftInfoCacheMap(Set<Object> idSet) {
        return MaterialMftQueryHelper.getDataCacheBySet(idSet);
    }

    /**
     * Batch-loads base material records keyed by their id.
     */
    private Map<Object, DynamicObject> getMaterialInfoCacheMap(Set<Object> idSet) {
        return MaterialQueryHelper.getDataCacheBySet(idSet);
    }

    /**
     * Picks the inward org for a bill org: the org itself if it is among the candidates, otherwise
     * the first candidate, otherwise null. The result is cached under "ORGIN_" plus the id.
     */
    private DynamicObject getInOrgID(Long deptId, Map<String, Object> loopCacheMap) {
        String mapKeys = "ORGIN_" + deptId;
        if (loopCacheMap != null && loopCacheMap.containsKey(mapKeys)) {
            return (DynamicObject) loopCacheMap.get(mapKeys);
        }
        List<Long> inwareOrgFilter = getInwareOrgFilter(deptId);
        Long inOrgID = 0L;
        // Example: candidates [8, 5] with org 5 gives 5; with org 3 it gives 8.
        if (!inwareOrgFilter.isEmpty()) {
            if (inwareOrgFilter.contains(deptId)) {
                inOrgID = deptId;
            } else {
                inOrgID = inwareOrgFilter.get(0);
            }
        }
        DynamicObject inOrgDy = null;
        // 0 means no candidate, so no org is loaded and null is cached.
        if (inOrgID != null && !inOrgID.equals(0L)) {
            inOrgDy = OrgQueryHelper.getDataCacheByID(inOrgID);
        }
        if (null != loopCacheMap) {
            loopCacheMap.put(mapKeys, inOrgDy);
        }
        return inOrgDy;
    }

    /**
     * Looks up a BOM through MsBomQueryHelper, filtered by the transaction type's BOM types, and
     * caches it in the given map, including null results.
     */
    private DynamicObject getBomDynamicObject(DynamicObject material, Long orgID, DynamicObject entryManuversion,
                                              DynamicObject transactionType, Date expendbomtime, Map<String, DynamicObject> mBomCacheMap, DynamicObject auxproperty, Long configCode) {
        // The key joins material, org, transaction type and version ids (0 for no version); the
        // expansion day is then appended without a separator.
        String keys = material.getPkValue() + "_" + orgID + "_" + transactionType.getPkValue() + "_"
                + (entryManuversion == null ? 0 : entryManuversion.getPkValue());
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        // Only the day part of the expansion time goes into the key, so times on the same day
        // share one entry.
        keys = keys + dateFormat.format(expendbomtime);
        if (mBomCacheMap != null && mBomCacheMap.containsKey(keys)) {
            return mBomCacheMap.get(keys);
        }

        // 只取基本信息查询
        String selectProperties = "auxproperty,number,enable,id,ecn,type,version,iscoproduct,copentry,copentry.copentrymaterial,yieldrate";
        String orderByStr = "";
        // An empty type list is passed on as a null type set.
        DynamicObjectCollection bomtypes = transactionType.getDynamicObjectCollection("bomtypes");
        List<Long> pkValues = MulBaseDataUtils.getPkValuesByMulData(bomtypes);
        Set<Long> bomTypeIDSet = null;
        if (CollectionUtils.isNotEmpty(pkValues)) {
            bomTypeIDSet = new HashSet<>(pkValues);
        }
        DynamicObject bom = MsBomQueryHelper.getBomFromCache(material, orgID, entryManuversion, bomTypeIDSet,
                expendbomtime, selectProperties, orderByStr, auxproperty, configCode);

        // The map is created locally when the caller passes null.
        if (mBomCacheMap == null) {
            mBomCacheMap = new HashMap<>(16);
        }
        mBomCacheMap.put(keys, bom);
        return mBomCacheMap.get(keys);
    }

    /**
     * Empties the given map in place; a null map is ignored.
     */
    private void clearMap(Map map) {
        if (map != null) {
            map.clear();
            map = null;
        }
    }

    /**
     * 查询组织下可用的生产车间
     */
    private Set<Long> queryProducedeptBoolean(DynamicObject org) {
        // A missing org is queried as id 0.
        Long orgId = 0L;
        if (org != null) {
            orgId = (Long) org.getPkValue();
        }
        List<QFilter> qfs = new ArrayList<>(16);
        QFilter qf_status = new QFilter("status", "=", "C");
        QFilter qf_enable = new QFilter("enable", "=", "1");
        qfs.add(qf_status);
        qfs.add(qf_enable);
        // Restricts workshop setups to those the org may use, alongside the status "C" and enabled
        // filters.
        QFilter qFilter = BaseDataServiceHelper.getBaseDataFilter("mpdm_workshopsetup", orgId);
        if (qFilter != null) {
            qfs.add(qFilter);
        }
        Set<Long> idSet = new HashSet<>(16);
        try (DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName() + "queryProducedeptBoolean", "mpdm_workshopsetup", "workshoporg", qfs.toArray(new QFilter[]{}), null);) {
            // Collects the workshop org of each matching setup; when none match, falls back to the
            // orgs returned by OrgUnitServiceHelper.getAllToOrg for this org.
            if (!ds.isEmpty()) {
                for (Row row : ds) {
					idSet.add(row.getLong("workshoporg"));
				}
            } else {
                idSet = Sets.newHashSet(OrgUnitServiceHelper.getAllToOrg("15", "01", orgId));
            }
        }
        return idSet;
    }

    /**
     * Copies the primary key of each named reference property into the map under the property's
     * name.
     */
    private void setPropValue(DynamicObject entry, Map<String, Object> paramMap, String... propValues) {
        DataEntityPropertyCollection properties = entry.getDynamicObjectType().getProperties();
        for (String propValue : propValues) {
            // Checking the declared properties first means entry types without a given property
            // are skipped instead of failing on the read.
            if (properties.stream().anyMatch(x -> propValue.equals(x.getName()))) {
                DynamicObject propDyn = entry.getDynamicObject(propValue);
                if (propDyn != null) {
                    paramMap.put(propValue, propDyn.getPkValue());
                }
            }
        }
    }
}
