package kd.bd.mpdm.common.query.helper;

import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 生产事务类型（mpdm_transactproduct）查询
 */
public class TransactionTypeQueryHelper {

    private static final String ENTITY = "mpdm_transactproduct";

    /**
     * 按主键取完整的事务类型；没有时返回 null
     */
    public static DynamicObject getDataCacheByID(Object id) {
        return BusinessDataServiceHelper.loadSingleFromCache(id, ENTITY);
    }

    /**
     * 按主键批量取事务类型，键为主键
     */
    public static Map<Object, DynamicObject> getDataCacheBySet(Set<Object> ids) {
        return BusinessDataServiceHelper.loadFromCache(ENTITY, new QFilter[]{new QFilter("id", "in", ids)});
    }
}
