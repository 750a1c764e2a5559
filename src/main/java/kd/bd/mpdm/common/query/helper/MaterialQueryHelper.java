/*
 * Batch reads of material records through the cached loader, whole or with chosen fields, each
 * result a map keyed by primary key.
 */
package kd.bd.mpdm.common.query.helper;

import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 物料（bd_material）查询
 */
public class MaterialQueryHelper {

    private static final String ENTITY = "bd_material";

    /**
     * 按主键批量取物料，键为物料主键
     */
    public static Map<Object, DynamicObject> getDataCacheBySet(Set<Object> ids) {
        return BusinessDataServiceHelper.loadFromCache(ENTITY, new QFilter[]{new QFilter("id", "in", ids)});
    }

    /**
     * 按主键批量取物料的指定属性（总带主键），键为物料主键
     */
    public static Map<Object, DynamicObject> getDataBySelectProperties(Set<Object> ids, String props) {
        // Prefixing id keeps the primary key loaded whatever props lists, so callers pass only the
        // extra fields.
        return BusinessDataServiceHelper.loadFromCache(ENTITY, "id," + props, new QFilter[]{new QFilter("id", "in", ids)});
    }
}
