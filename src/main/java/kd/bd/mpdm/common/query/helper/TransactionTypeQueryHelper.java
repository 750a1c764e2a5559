package kd.bd.mpdm.common.query.helper;

import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Reads production transaction types (mpdm_transactproduct).
 */
public class TransactionTypeQueryHelper {

    private static final String ENTITY = "mpdm_transactproduct";

    /**
     * The whole production transaction type of the id; null when there is none.
     */
    public static DynamicObject getDataCacheByID(Object id) {
        return BusinessDataServiceHelper.loadSingleFromCache(id, ENTITY);
    }

    /**
     * The production transaction types of the ids, keyed by id.
     */
    public static Map<Object, DynamicObject> getDataCacheBySet(Set<Object> ids) {
        return BusinessDataServiceHelper.loadFromCache(ENTITY, new QFilter[]{new QFilter("id", "in", ids)});
    }

    /**
     * Whether the transaction type is for rework: its "isrework" flag; false when the type has no
     * such field.
     */
    public static boolean isReworkTransType(DynamicObject transactionType) {
        return transactionType.containsProperty("isrework") && transactionType.getBoolean("isrework");
    }
}
