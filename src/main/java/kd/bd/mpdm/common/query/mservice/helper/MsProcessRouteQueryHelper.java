/*
 * Reads process routes from the cache by id or id set, and finds the standard routes of a material
 * in an organization as a map of primary key to route.
 */
package kd.bd.mpdm.common.query.mservice.helper;

import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 工艺路线（pdm_route）查询
 */
public class MsProcessRouteQueryHelper {

    private static final String ENTITY = "pdm_route";

    /**
     * 按主键取完整的工艺路线；没有时返回 null
     */
    public static DynamicObject getDataCacheByID(Object routeId) {
        return BusinessDataServiceHelper.loadSingleFromCache(routeId, ENTITY);
    }

    /**
     * 按主键批量取工艺路线，键为主键
     */
    public static Map<Object, DynamicObject> getDataCacheBySet(Set<Object> ids) {
        return BusinessDataServiceHelper.loadFromCache(ENTITY, new QFilter[]{new QFilter("id", "in", ids)});
    }

    /**
     * 组织下物料的标准工艺路线：已审核、可用、主工艺路线、物料类型（A），物料为生产信息的物料主档。
     * 结果为 主键 -> 工艺路线 的 Map；没有时返回 null。
     */
    public static Object queryRouteMapFromCache(DynamicObject materialMftInfo, DynamicObject org, String props) {
        // Routes are matched on the material master behind the production info, so materialMftInfo
        // itself must not be null.
        DynamicObject master = materialMftInfo.getDynamicObject("masterid");
        if (master == null || org == null) {
            return null;
        }
        QFilter filter = new QFilter("status", "=", "C").and("enable", "=", "1").and("ismainprocess", "=", true)
                .and("processtype", "=", "A").and("createorg", "=", org.getPkValue()).and("material", "=", master.getPkValue());
        Map<Object, DynamicObject> routes = BusinessDataServiceHelper.loadFromCache(ENTITY, props, filter.toArray());
        // An empty result becomes null, so callers only test for null before casting the Object
        // result to a map.
        return routes.isEmpty() ? null : routes;
    }
}
