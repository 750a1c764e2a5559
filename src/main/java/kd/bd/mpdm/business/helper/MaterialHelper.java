/*
 * Decides whether a material uses version numbers by reading isenablematerialversion from its
 * master, and queries bd_material only when the loaded object does not carry that field.
 */
package kd.bd.mpdm.business.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 物料相关查询
 */
public class MaterialHelper {

    private static final String ENABLEVERSION = "isenablematerialversion";

    /**
     * 物料是否启用版本号，取物料主档（masterid）上的“启用物料版本”。
     *
     * @param material 物料或物料生产信息
     * @return 是否启用版本号，不为空
     */
    public static Boolean isEnableMaterialVersion(DynamicObject material) {
        if (material == null) {
            return Boolean.FALSE;
        }
        // Without a masterid the passed object itself is read as the master.
        DynamicObject master = material.getDynamicObject("masterid");
        if (master == null) {
            master = material;
        }
        // 主档上未带出该字段时查询物料
        if (!master.containsProperty(ENABLEVERSION)) {
            master = QueryServiceHelper.queryOne("bd_material", ENABLEVERSION,
                    new QFilter("id", "=", master.getPkValue()).toArray());
        }
        // A null query result, meaning no bd_material row has that id, gives false, so the method
        // never returns null.
        return master != null && master.getBoolean(ENABLEVERSION);
    }
}
