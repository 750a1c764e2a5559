/*
 * Batch reads of material production info records through the cached loader, either whole or with
 * chosen fields, each returning a map keyed by primary key.
 */
package kd.bd.mpdm.common.query.helper;

import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 物料生产信息（bd_materialmftinfo）查询
 */
public class MaterialMftQueryHelper {

    private static final String ENTITY = "bd_materialmftinfo";

    /**
     * 按主键批量取物料生产信息，键为生产信息主键
     */
    public static Map<Object, DynamicObject> getDataCacheBySet(Set<Object> ids) {
        return BusinessDataServiceHelper.loadFromCache(ENTITY, new QFilter[]{new QFilter("id", "in", ids)});
    }

    /**
     * 按主键批量取物料生产信息的指定属性（总带主键），键为生产信息主键
     */
    public static Map<Object, DynamicObject> getDataBySelectProperties(Set<Object> ids, String props) {
        // Prefixing id keeps the primary key loaded whatever props lists, so callers pass only the
        // extra fields.
        return BusinessDataServiceHelper.loadFromCache(ENTITY, "id," + props, new QFilter[]{new QFilter("id", "in", ids)});
    }
}
