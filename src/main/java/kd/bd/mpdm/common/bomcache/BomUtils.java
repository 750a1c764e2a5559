package kd.bd.mpdm.common.bomcache;

import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bd.mpdm.common.utils.DateUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Shared helpers of BOMs and process routes: the open end date of entry rows and the data-lock
 * check.
 */
public class BomUtils {

    /**
     * The date that means "never expires" (2999-12-31 00:00:00), given to entry rows saved without
     * an expiry date.
     */
    public static Date getEndDate() {
        return DateUtils.getLastDayOfMonth(2999, 12);
    }

    /**
     * The ids among the given ones that are locked: a "bos_datalock" record holds the id as
     * objectid, the entity number as entitykey and the locking operation as opkey. Never null.
     */
    public static Set<String> checkEntityIsLock(List<String> ids, String entityNumber, String opKey) {
        Set<String> lockIds = new HashSet<>(16);
        if (ids == null || ids.isEmpty()) {
            return lockIds;
        }
        QFilter filter = new QFilter("objectid", "in", ids);
        filter.and(new QFilter("entitykey", "=", entityNumber));
        filter.and(new QFilter("opkey", "=", opKey));
        for (DynamicObject lock : BusinessDataServiceHelper.load("bos_datalock", "objectid", new QFilter[]{filter})) {
            lockIds.add(lock.getString("objectid"));
        }
        return lockIds;
    }
}
