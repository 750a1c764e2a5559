package kd.bd.mpdm.common.route;

import java.util.Date;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Route versions ("pdm_routeversion") of process routes: whether an organization or a material
 * works with versions, the next version of a route's organization and material (or group), and
 * the old version field kept in step with the new one.
 */
public class ProcessRouteVersionUtils {

    private static final String ENTITY_ROUTE_VERSION = "pdm_routeversion";

    /**
     * The PDM parameter ("pdm_paramset", per creating organization) that turns route versions on.
     */
    private static final String PARAM_ROUTE_VERSION = "isrouteversion";

    /**
     * True when the organization has history routes: routes saved under an old version
     * (t_pdm_route.fversionid).
     */
    public static boolean isExistsHisRtByParam(Long orgId) {
        String sql = "select fcreateorgid from t_pdm_route where fcreateorgid = ? and fversionid <> 0";
        try (DataSet ds = DB.queryDataSet(ProcessRouteVersionUtils.class.getName() + "_his", new DBRoute("scm"), sql,
                new Object[]{orgId}).top(1)) {
            return ds.hasNext();
        }
    }

    /**
     * Keeps the route's old version field in step with its route version. Returns "" (nothing to
     * report).
     */
    public static String syncOldVersion(DynamicObject route) {
        DynamicObject routeVersion = route.getDynamicObject("routeversion");
        if (routeVersion != null) {
            route.set("version", routeVersion);
        }
        return "";
    }

    /**
     * Whether the material has versions turned on; false for no material.
     */
    public static boolean isMaterialVsersion(DynamicObject material) {
        return material != null && material.getBoolean("isenablematerialversion");
    }

    /**
     * Whether the organization has route versions turned on (PDM parameter, off when not set).
     */
    public static boolean isRouteVsersion(Long orgId) {
        QFilter filter = new QFilter("number", "=", PARAM_ROUTE_VERSION).and(new QFilter("createorg", "=", orgId));
        DynamicObject param = QueryServiceHelper.queryOne("pdm_paramset", "value", new QFilter[]{filter});
        return param != null && param.getBoolean("value");
    }

    /**
     * A new version of the route: the next one ("V1", "V2", ...) for the route's organization and
     * material (type A), material group (B) or route group (C), counting the versions stored. It
     * refers to the route's id and takes effect now; it is saved when save is true. The caller saves
     * each version as it is made, so those made earlier in the batch (pendingVersionIds) are among
     * the stored ones counted.
     */
    public static DynamicObject createAndGetRouteVersion(DynamicObject route, boolean save, Set<Long> pendingVersionIds) {
        String processType = route.getString("processtype");
        String keyField = "A".equals(processType) ? "material" : "B".equals(processType) ? "materialgroup" : "group";
        DynamicObject createOrg = route.getDynamicObject("createorg");
        DynamicObject keyObj = route.getDynamicObject(keyField);
        QFilter filter = new QFilter("createorg", "=", createOrg.getPkValue())
                .and(new QFilter(keyField, "=", keyObj == null ? 0L : keyObj.getPkValue()));
        String name = "V" + (QueryServiceHelper.query(ENTITY_ROUTE_VERSION, "id", new QFilter[]{filter}).size() + 1);
        DynamicObject version = BusinessDataServiceHelper.newDynamicObject(ENTITY_ROUTE_VERSION);
        version.set("number", route.getString("number") + "_" + name);
        version.set("name", name);
        version.set("createorg", createOrg);
        version.set(keyField, keyObj);
        version.set("route", route.getPkValue());
        version.set("effectdate", new Date());
        if (save) {
            SaveServiceHelper.save(new DynamicObject[]{version});
        }
        return version;
    }
}
