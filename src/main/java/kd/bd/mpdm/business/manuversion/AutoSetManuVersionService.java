/*
 * Finds usable manufacturing versions for each org and material master in a list of parameter
 * maps. For each param it loads audited, enabled pdm_manuversion records of that org and material,
 * keeps those valid on bomdate whose options match, and sorts them. matches rejects a version
 * whose set option differs from the param, and matched counts a version's set options, so more
 * specific versions rank first.
 */
package kd.bd.mpdm.business.manuversion;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 服务 IAutoSetManuVersionService：批量查询工单分录可用的生产版本（pdm_manuversion）。
 */
public class AutoSetManuVersionService {

    /**
     * 参数中可选的条件及生产版本上对应的字段
     */
    private static final String[][] OPTIONS = {{"workcenter", "workcenter"}, {"productline", "productline"},
            {"configure", "configuredcode"}, {"auxproperty", "auxproperty"}};

    /**
     * 每个参数（bizorg 组织、material 物料主档、bomdate 日期及可选条件）查询该组织下该物料已审核可用、在日期有效的
     * 生产版本；版本上维护了可选条件的须与参数相同。结果为 组织 -> 物料主档 -> 版本（条件匹配多的、生效晚的在前）；
     * 每个组织都有键。
     */
    public Map<Object, Map<Object, Set<DynamicObject>>> getBatchManuVersion(List<Map<String, Object>> params) {
        Map<Object, Map<Object, Set<DynamicObject>>> result = new HashMap<>(16);
        for (Map<String, Object> param : params) {
            // The org key is created before the material check, so every org in params gets an
            // entry even when all its materials are null.
            Map<Object, Set<DynamicObject>> byMaterial = result.computeIfAbsent(param.get("bizorg"), k -> new HashMap<>(16));
            Object material = param.get("material");
            // Only the first param for each org and material pair is used; later params for the
            // same pair, with other dates or options, are skipped.
            if (material == null || byMaterial.containsKey(material)) {
                continue;
            }
            // bomdate must be non-null, since it is dereferenced in the date check below.
            Date date = (Date) param.get("bomdate");
            List<DynamicObject> versions = new ArrayList<>();
            QFilter filter = new QFilter("createorg", "=", param.get("bizorg")).and("material", "=", material)
                    .and("enable", "=", "1").and("status", "=", "C");
            for (DynamicObject version : BusinessDataServiceHelper.load("pdm_manuversion", "id", filter.toArray())) {
                Date effect = version.getDate("effectdate");
                Date exp = version.getDate("expdate");
                // A version is valid from effectdate inclusive up to expdate exclusive, and a
                // missing bound is open. Example: effect 1st and expiry 10th keep the version for
                // dates 1st to 9th but not for the 10th.
                if ((effect == null || !date.before(effect)) && (exp == null || date.before(exp)) && matches(version, param)) {
                    versions.add(version);
                }
            }
            // The order is more set options first, then later effectdate with null effect dates
            // last, then ascending primary key. Example: a version with workcenter and productline
            // set (2) comes before one with none (0), whatever their dates.
            versions.sort(Comparator.comparingInt(AutoSetManuVersionService::matched).reversed()
                    .thenComparing(v -> v.getDate("effectdate"), Comparator.nullsLast(Comparator.reverseOrder()))
                    .thenComparing(v -> (Long) v.getPkValue()));
            // LinkedHashSet keeps the sorted order for the caller.
            byMaterial.put(material, new LinkedHashSet<>(versions));
        }
        return result;
    }

    private static boolean matches(DynamicObject version, Map<String, Object> param) {
        for (String[] option : OPTIONS) {
            long value = version.getLong(option[1]);
            // A zero field on the version means the option is unset and matches any param.
            // Otherwise the values are compared as text, so a param of Long 100 or "100" both
            // match 100, while a missing param gives "null" and fails.
            if (value != 0L && !String.valueOf(value).equals(String.valueOf(param.get(option[0])))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Counts the non-zero option fields; this count is the first sort key in getBatchManuVersion.
     */
    private static int matched(DynamicObject version) {
        int count = 0;
        for (String[] option : OPTIONS) {
            count += version.getLong(option[1]) != 0L ? 1 : 0;
        }
        return count;
    }
}
