/*
 * Submit-time validator that creates or syncs a route version for each route in the batch and
 * reports any problem as that route's error message. validate calls createRouteVersion for every
 * entity, sharing a per-organisation cache of the open-version flag and a set of newly created
 * version ids across the batch. createRouteVersion skips eco routes and routes without a creating
 * organisation. It runs checkIsEndInit when ProcessRouteVersionUtils.isExistsHisRtByParam is true
 * for the organisation, then either syncs the existing version or creates one through
 * ProcessRouteVersionUtils. checkIsEndInit can save a setting record, so this validation also
 * writes data.
 */
package kd.bd.mpdm.opplugin.routebasedata;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.common.route.ProcessRouteVersionUtils;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 工艺路线提交时的版本生成校验
 */
public class ProcessRouteSetVersionValueValidator extends AbstractValidator {
    /**
     * Database route named scm, on which checkRtIsMulVersion runs its SQL.
     */
    public static final DBRoute scmDBRoute = new DBRoute("scm");

    /**
     * Key of the entity holding version-initialisation settings; checkIsEndInit reads and writes
     * the same key as a literal.
     */
    private final static String ENTITY_PARAM = "pdm_routeversioninitset";
    private static final Log log = LogFactory.getLog(ProcessRouteSetVersionValueValidator.class);

    @Override
    public void validate() {
        String operate = getOperateKey();
        ExtendedDataEntity[] objs = getDataEntities();
        // A null or empty batch is accepted without checks.
        if ((objs == null) || (objs.length <= 0)) {
            return;
        }
        // 生成逻辑最好放到提交操作验证
        if ("submit".equalsIgnoreCase(operate)) {
            // 根据工艺路线生成版本
            Map<Long, String> orgParamMap = new HashMap<>(16);
            // orgParamMap caches each organisation's open-version flag and unVersionIdSet gathers
            // the ids of versions created so far; both live for one validate call and are shared
            // by every route in it.
            Set<Long> unVersionIdSet = new HashSet<>(16);
            for (ExtendedDataEntity obj : objs) {
                String msg = "";
                try {
                    msg = createRouteVersion(obj.getDataEntity(), orgParamMap, unVersionIdSet);
                } catch (Exception e) {
                    log.error(e);
                    msg = e.getMessage() != null ? e.getMessage() : e.toString();
                }
                // A null or empty message means the route passed.
                if ((msg == null) || ("".equals(msg))) {
                    continue;
                }
                addErrorMessage(obj, msg);
            }
        }
    }

    public boolean isEcoRoute(DynamicObject route) {
        return "pdm_ecoroute".equals(route.getDataEntityType().getName());
    }

    public boolean isPdmRoute(DynamicObject route) {
        return "pdm_route".equals(route.getDataEntityType().getName());
    }

    /**
     * Gives a new route a generated long id when its key is null or 0, so the route has its id
     * before createAndGetRouteVersion is called.
     */
    public void initRouteId(DynamicObject obj) {
        Object pk = obj.getPkValue();
        if ((pk == null) || (((Long) pk).equals(0L))) {
            obj.set("id", ORM.create().genLongId(obj.getDynamicObjectType().getName()));
        }
    }

    /**
     * 检查当前组织下路线是否有跟新旧版本关联
     */
    public boolean checkRtIsMulVersion(Long orgId) {
        boolean isExists = false;
        StringBuilder sb = new StringBuilder();
        // Groups the organisation's versioned routes by process type, material and material group
        // and keeps groups with more than one distinct version id; two routes of one material and
        // process type with version ids 5 and 7 give true.
        sb.append(" select ");
        sb.append(" a.fprocesstype, a.fmaterialid ,a.fmaterialgroupid ");
        sb.append(" from t_pdm_route a ");
        sb.append(" where a.fcreateorgid  = ? and fversionid <> 0 ");
        sb.append(" group by a.fprocesstype,a.fmaterialid,a.fmaterialgroupid ");
        sb.append(" having count(distinct a.fversionid) > 1 ");

        // Only whether a row exists matters, so top(1) limits the result; the loop just records
        // that a row came back, and finally closes the data set.
        DataSet ds = DB.queryDataSet(ProcessRouteSetVersionValueValidator.class.getName() + "_rt02", scmDBRoute, sb.toString(), new Object[]{orgId}).top(1);
        try {
            for (Row arow : ds) {
                isExists = true;
            }
        } finally {
            if (ds != null) {
                ds.close();
            }
        }
        return isExists;
    }

    /**
     * 获取组织工艺初始化状态
     */
    public String checkIsEndInit(DynamicObject route) {
        // Only pdm_route entities are checked; others return an empty message.
        if (isPdmRoute(route)) {
            DynamicObject createOrg = route.getDynamicObject("createorg");
            // The setting number is the organisation key plus _initend, for example 100_initend
            // for organisation 100.
            String number = createOrg.getPkValue() + "_initend";
            DynamicObject initFlag = QueryServiceHelper.queryOne("pdm_routeversioninitset", "value", new QFilter[]{new QFilter("number", "=", number)});
            String value = initFlag == null ? "" : initFlag.getString("value");
            // A missing setting counts as not yet initialised, the same as any value other than
            // true.
            if (!"true".equals(value)) {
                //检验是否已经关联新旧版本
                if (checkRtIsMulVersion((Long) createOrg.getPkValue())) {
                    // Fails the route when any group in the organisation already has several
                    // versions.
                    return String.format(ResManager.loadKDString("组织“%1$s”还未完成版本初始化，请先在工艺路线维护列表进行“版本初始化”操作。", "ProcessRouteSetVersionValueValidator_01", "bd-mpdm-opplugin", new Object[0]), new Object[]{createOrg.getString("name")});
                }
                // Otherwise the setting is loaded if it exists or created new, then saved with
                // value true, so later checks for this organisation pass straight through.
                DynamicObject existingParam = QueryServiceHelper.queryOne("pdm_routeversioninitset", "id", new QFilter[]{new QFilter("number", "=", number)});
                Long paramId = existingParam == null ? 0L : (Long) existingParam.getLong("id");
                DynamicObject paramObj = BusinessDataServiceHelper.newDynamicObject("pdm_routeversioninitset");
                if ((paramId != null) && (!paramId.equals(0L))) {
                    paramObj = BusinessDataServiceHelper.loadSingle(paramId, paramObj.getDynamicObjectType());
                }

                String name = String.format(ResManager.loadKDString("%1$s新旧版本初始化_提交", "ProcessRouteSetVersionValueValidator_02", "bd-mpdm-opplugin", new Object[0]), new Object[]{createOrg.getString("name")});
                paramObj.set("number", number);
                paramObj.set("name", name);
                paramObj.set("value", "true");
                paramObj.set("enable", "1");
                paramObj.set("status", "C");
                paramObj.set("creator", RequestContext.get().getCurrUserId());
                paramObj.set("createtime", new Date());

                SaveServiceHelper.save(new DynamicObject[]{paramObj});
            }
        }
        return "";
    }

    public String createRouteVersion(DynamicObject obj, Map<Long, String> orgParamMap, Set<Long> unVersionIdSet) {
        // Eco routes are not versioned here.
        if(isEcoRoute(obj)) {
            return "";
        }
        DynamicObject material = obj.getDynamicObject("material");
        DynamicObject createOrg = obj.getDynamicObject("createorg");
        DynamicObject routeVersion = obj.getDynamicObject("routeversion");

        // Without a creating organisation nothing is checked or created.
        if (createOrg == null) {
            return "";
        }
        // 如果有发布的历史工艺路线，初始化状态必须为否（值为true）
        if (ProcessRouteVersionUtils.isExistsHisRtByParam((Long) createOrg.getPkValue())) {
            String initCheck = checkIsEndInit(obj);
            if ((initCheck != null) && (!"".equals(initCheck))) {
                return initCheck;
            }
        }

        // A route already holding a version is only synced and returns the sync message.
        if (routeVersion != null) {
            return ProcessRouteVersionUtils.syncOldVersion(obj);
        }

        // 如果物料开版校验通过
        boolean isMaterialVersion = ProcessRouteVersionUtils.isMaterialVsersion(material);

        // 如果组织开版校验通过
        // 直接取主组织作为约束条件
        Long orgId = (Long) createOrg.getPkValue();
        String isOpenVersionS = orgParamMap.get(orgId);
        // The flag is stored as the text true or false, so an empty lookup means not yet asked; a
        // second route of organisation 100 in the same batch reuses the cached value instead of
        // calling isRouteVsersion again.
        if (StringUtils.isEmpty(isOpenVersionS)) {
            boolean isOpenVersion = ProcessRouteVersionUtils.isRouteVsersion(orgId);
            isOpenVersionS = isOpenVersion ? "true" : "false";
            orgParamMap.put(orgId, isOpenVersionS);
        }

        // A version is created when either the material check or the organisation flag passes; if
        // both fail, the route is accepted unchanged.
        if ((!isMaterialVersion) && (!"true".equalsIgnoreCase(isOpenVersionS))) {
            return "";
        }

        // 在主表生成id
        initRouteId(obj);
        // Runs after initRouteId, so the route already has its id when the version is created.
        DynamicObject newRouteVersion = ProcessRouteVersionUtils.createAndGetRouteVersion(obj, true, unVersionIdSet);
        obj.set("routeversion", newRouteVersion);

        // The new version's id is added to the shared set, so createAndGetRouteVersion receives it
        // for later routes in the batch.
        if (newRouteVersion != null) {
            unVersionIdSet.add((Long) newRouteVersion.getPkValue());
        }

        // 增加校验新旧版本数据的处理
        return ProcessRouteVersionUtils.syncOldVersion(obj);
    }
}
