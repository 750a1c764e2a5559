package kd.bd.mpdm.common.utils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import kd.bos.servicehelper.botp.BFTrackerServiceHelper;

/**
 * Push links of bills.
 */
public class BotpUtils {

    /**
     * Per source bill id, its direct target bills: target entity number to target ids. Bills
     * without targets and null ids have no key.
     */
    public static Map<Long, Map<String, HashSet<Long>>> findTargetBillsBatch(String sourceEntity, Long[] sourceIds) {
        Map<Long, Map<String, HashSet<Long>>> targets = new HashMap<>(16);
        for (Long id : sourceIds) {
            if (id == null) {
                continue;
            }
            Map<String, HashSet<Long>> map = BFTrackerServiceHelper.findTargetBills(sourceEntity, new Long[]{id});
            if (!map.isEmpty()) {
                targets.put(id, map);
            }
        }
        return targets;
    }
}
