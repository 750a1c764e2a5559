/*
 * Looks up production BOMs from the cache by id, and picks the BOM for an order entry by loading
 * all audited, enabled BOMs and filtering them in memory. The manufacturing version's BOM wins
 * when it passes every filter; otherwise the LATEST comparator keeps the one whose version took
 * effect last, with isValid checking each version against the expansion time.
 */
package kd.bd.mpdm.common.query.mservice.helper;

import java.util.Comparator;
import java.util.Date;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 生产BOM（pdm_mftbom）查询。BOM 的 material 为物料生产信息，version 为 BOM 版本（bd_bomversion，
 * effectdate 至 invaliddate 有效）。
 */
public class MsBomQueryHelper {

    private static final String ENTITY = "pdm_mftbom";

    /**
     * 按主键取完整的 BOM；没有时返回 null
     */
    public static DynamicObject getDataCacheByID(Object bomId) {
        return BusinessDataServiceHelper.loadSingleFromCache(bomId, ENTITY);
    }

    /**
     * 按主键批量取 BOM 的指定属性，键为主键
     */
    public static Map<Object, DynamicObject> getBomDataBySelectPropertirs(Set<Object> bomIds, String props) {
        return BusinessDataServiceHelper.loadFromCache(ENTITY, props, new QFilter[]{new QFilter("id", "in", bomIds)});
    }

    /**
     * 工单分录的 BOM：组织（0 为不限）下该物料已审核可用的 BOM，类型在给定类型中（null 为不限），辅助属性、
     * 配置号（0 为不限）相同，版本在展开时间有效。生产版本的 BOM 符合时取它，否则取版本生效最晚的。没有时返回 null。
     */
    public static DynamicObject getBomFromCache(DynamicObject material, long orgId, DynamicObject manuVersion,
                                                Set<Long> bomTypeIds, Date expandTime, String props, String orderBy,
                                                DynamicObject auxProperty, long configCodeId) {
        QFilter filter = new QFilter("status", "=", "C").and("enable", "=", "1");
        if (orgId != 0L) {
            filter.and("createorg", "=", orgId);
        }
        // The version BOM key stays null when there is no manufacturing version or it has no BOM,
        // so no loaded BOM can match it.
        Object versionBom = manuVersion == null || manuVersion.getDynamicObject("bom") == null ? null
                : manuVersion.getDynamicObject("bom").getPkValue();
        DynamicObject found = null;
        for (DynamicObject bom : BusinessDataServiceHelper.load(ENTITY, props, filter.toArray())) {
            DynamicObject bomMaterial = bom.getDynamicObject("material");
            DynamicObject master = bomMaterial == null ? null : bomMaterial.getDynamicObject("masterid");
            // props must name material.masterid, type, auxproperty, configuredcode and the version
            // dates, as each loaded BOM is checked on them; the auxiliary property's key is cast
            // to Long and unboxed for the comparison.
            if (master == null || !Objects.equals(master.getPkValue(), material.getPkValue())
                    || bomTypeIds != null && !bomTypeIds.contains(bom.getLong("type"))
                    || auxProperty != null && bom.getLong("auxproperty") != (Long) auxProperty.getPkValue()
                    || configCodeId != 0L && bom.getLong("configuredcode") != configCodeId
                    || !isValid(bom.getDynamicObject("version"), expandTime)) {
                continue;
            }
            // A match with the version BOM returns at once, ahead of any later-dated candidate.
            if (Objects.equals(bom.getPkValue(), versionBom)) {
                return bom;
            }
            if (found == null || LATEST.compare(bom, found) > 0) {
                found = bom;
            }
        }
        return found;
    }

    /**
     * Null effect dates sort first, so any dated version beats an undated one; equal dates fall to
     * the larger id, e.g. ids 5 and 7 on one date give 7.
     */
    private static final Comparator<DynamicObject> LATEST = Comparator
            .comparing((DynamicObject b) -> effectDate(b.getDynamicObject("version")), Comparator.nullsFirst(Comparator.naturalOrder()))
            .thenComparing(b -> (Long) b.getPkValue());

    private static Date effectDate(DynamicObject version) {
        return version == null ? null : version.getDate("effectdate");
    }

    /**
     * 无版本或无时间视为有效；否则 effectdate <= 时间 < invaliddate（空为不限）
     */
    private static boolean isValid(DynamicObject version, Date time) {
        // The range is half-open: a time equal to effectdate is valid, one equal to invaliddate is
        // not.
        if (version == null || time == null) {
            return true;
        }
        Date effect = version.getDate("effectdate");
        Date invalid = version.getDate("invaliddate");
        return (effect == null || !time.before(effect)) && (invalid == null || time.before(invalid));
    }
}
