/*
 * Decides whether BOM entries must carry auxiliary properties for a material. It accepts either a
 * production info record or a material, and the entity name decides which one it is.
 */
package kd.bd.mpdm.business.mftbom;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * BOM 校验公共方法
 */
public class MFTBomValidateBusiness {

    private static final String MFTINFO = "bd_materialmftinfo";

    /**
     * 物料是否必录辅助属性：物料启用了辅助属性，且生产信息勾选了“BOM辅助属性必录”。
     *
     * @param material  物料生产信息（bd_materialmftinfo）或物料（bd_material）
     * @param bomType   BOM类型，可为空
     * @param createOrg 创建组织，为空时取任一组织的生产信息
     * @return true：必须录入辅助属性
     */
    public static boolean isAuxpMustInput(DynamicObject material, DynamicObject bomType, DynamicObject createOrg) {
        // For production info the master is its masterid; otherwise the material itself is the
        // master.
        boolean isMftInfo = MFTINFO.equals(material.getDataEntityType().getName());
        DynamicObject master = isMftInfo ? material.getDynamicObject("masterid") : material;
        // 物料未启用辅助属性
        if (master == null || !master.getBoolean("isuseauxpty")) {
            return false;
        }
        DynamicObject mftInfo = material;
        if (!isMftInfo) {
            // For a plain material the production info is looked up by master, narrowed to
            // createOrg when one is given.
            QFilter filter = new QFilter("masterid", "=", master.getPkValue());
            if (createOrg != null) {
                filter.and("createorg", "=", createOrg.getPkValue());
            }
            mftInfo = QueryServiceHelper.queryOne(MFTINFO, "isbompauxattmust", filter.toArray());
        }
        // 没有生产信息时只看物料是否启用辅助属性
        return mftInfo == null || mftInfo.getBoolean("isbompauxattmust");
    }
}
