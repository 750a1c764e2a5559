package kd.bd.mpdm.business.mftorder;

import java.util.Comparator;
import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 工单公共服务
 */
public class OrderCommonService {

    /**
     * 多条工艺路线时取工艺路线版本生效日期最晚的一条（无日期的排后，日期相同取主键大的）；没有时返回 null
     */
    public DynamicObject filterByorderBy(Map<Object, DynamicObject> processrouteMap) {
        if (processrouteMap == null || processrouteMap.isEmpty()) {
            return null;
        }
        return processrouteMap.values().stream().max(Comparator
                .comparing(OrderCommonService::effectDate, Comparator.nullsFirst(Comparator.naturalOrder()))
                .thenComparing(r -> (Long) r.getPkValue())).orElse(null);
    }

    private static Date effectDate(DynamicObject route) {
        Object date = route.get("routeversion.effectdate");
        return date instanceof Date ? (Date) date : null;
    }
}
