/*
 * Loads material inventory info for each org in one batch per org, and looks up a single record in
 * the nested result. getMaterialByRes reads the org -> master -> record map that
 * batchGetMaterialInvInfo builds.
 */
package kd.bd.mpdm.business.helper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 物料库存信息（bd_materialinventoryinfo：masterid、createorg、enablelot）查询
 */
public class MaterialInvInfoHelper {

    /**
     * 按 组织 -> 物料主档 批量取物料库存信息，结果为 组织 -> 物料主档 -> 库存信息；
     * 组织自己创建的优先，否则取该物料任一库存信息。
     */
    public static Map<Long, Map<Long, DynamicObject>> batchGetMaterialInvInfo(Map<Long, List<Long>> orgToMasterIds) {
        Map<Long, Map<Long, DynamicObject>> res = new HashMap<>(16);
        orgToMasterIds.forEach((orgId, masterIds) -> {
            Map<Long, DynamicObject> byMaster = new HashMap<>(16);
            // There is one load per org; the filter is only on masterid, so records created by any
            // org come back and are then narrowed below.
            for (DynamicObject info : BusinessDataServiceHelper.load("bd_materialinventoryinfo", "id,masterid,createorg,enablelot",
                    new QFilter[]{new QFilter("masterid", "in", masterIds)})) {
                Long masterId = info.getLong("masterid");
                // A record created by this org overwrites any record stored earlier; otherwise the
                // first record loaded for the master is kept. Example: records from org 2 and then
                // org 1 for org 1 end with org 1's record.
                if (!byMaster.containsKey(masterId) || info.getLong("createorg") == orgId) {
                    byMaster.put(masterId, info);
                }
            }
            res.put(orgId, byMaster);
        });
        return res;
    }

    /**
     * 取组织下物料主档的库存信息；没有时返回 null
     */
    public static DynamicObject getMaterialByRes(Map<Long, Map<Long, DynamicObject>> res, Long orgId, Long masterId) {
        // A null map, an unknown org or an unknown master each give null.
        Map<Long, DynamicObject> byMaster = res == null ? null : res.get(orgId);
        return byMaster == null ? null : byMaster.get(masterId);
    }
}
