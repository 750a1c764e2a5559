package kd.bos.servicehelper.botp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.runtime.BFRow;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.entity.botp.runtime.BFRowLinkDownNode;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Store;

/**
 * Stand-in for the platform's push history: a link is a "botp_billlink" record in the store, from a
 * source bill (sbillentity, sbillid) to the target bill pushed from it (tbillentity, tbillid).
 */
public class BFTrackerServiceHelper {

    /** Whether the bill has a target bill. */
    public static boolean isPush(String entity, Long id) {
        return !targets(entity, id).isEmpty();
    }

    /** The direct target bills of the bills, entity number to ids. */
    public static Map<String, HashSet<Long>> findTargetBills(String entity, Long[] ids) {
        Map<String, HashSet<Long>> map = new HashMap<>();
        for (Long id : ids) {
            for (DynamicObject link : targets(entity, id)) {
                map.computeIfAbsent(link.getString("tbillentity"), k -> new HashSet<>()).add(link.getLong("tbillid"));
            }
        }
        return map;
    }

    /** The direct target bills of each bill that has some, by source id. */
    public static Map<Long, List<BFRow>> findDirtTargetBills(String entity, Long[] ids) {
        Map<Long, List<BFRow>> map = new HashMap<>();
        for (Long id : ids) {
            for (DynamicObject link : targets(entity, id)) {
                map.computeIfAbsent(id, k -> new ArrayList<>()).add(new BFRow(rowId(link)));
            }
        }
        return map;
    }

    /** The tree of downstream bills of each bill that has some, by source id. */
    public static Map<Long, BFRowLinkDownNode> loadBillLinkDownNodes(String entity, Long[] ids, boolean onlyDirect) {
        Map<Long, BFRowLinkDownNode> map = new LinkedHashMap<>();
        for (Long id : ids) {
            BFRowLinkDownNode node = node(entity, id, new HashSet<>(Arrays.asList(entity + id)));
            if (!node.getTNodes().isEmpty()) {
                map.put(id, node);
            }
        }
        return map;
    }

    private static BFRowLinkDownNode node(String entity, Long id, Set<String> seen) {
        BFRowLinkDownNode node = new BFRowLinkDownNode();
        for (DynamicObject link : targets(entity, id)) {
            String target = link.getString("tbillentity");
            long targetId = link.getLong("tbillid");
            if (seen.add(target + targetId)) {
                node.getTNodes().put(rowId(link), node(target, targetId, seen));
            }
        }
        return node;
    }

    private static BFRowId rowId(DynamicObject link) {
        return new BFRowId(TableDefine.tableId(link.getString("tbillentity")), link.getLong("tbillid"));
    }

    private static List<DynamicObject> targets(String entity, Long id) {
        return Store.load("botp_billlink", new QFilter[]{new QFilter("sbillentity", "=", entity),
                new QFilter("sbillid", "=", id)});
    }
}
