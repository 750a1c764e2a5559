/*
 * Stops a BOM type from changing its number, purpose or configuration type once any pdm_mftbom
 * record refers to it, and only during the save operation. Each bill's current values are compared
 * with those stored for the same id in mpdm_bomtype. Null is turned into an empty string on both
 * sides, so null and "" count as equal.
 */
package kd.bd.mpdm.opplugin.manuftech.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * @Description BOM类型保存时校验
 */
public class MFTBOMTypeSaveValidator extends AbstractValidator {

    @Override
    public void validate() {
        String operateKey = getOperateKey();
        ExtendedDataEntity[] objs = getDataEntities();
        // Other operations pass without any check.
        if ("save".equals(operateKey)){
            for (ExtendedDataEntity obj : objs) {
                // 获取校验单据
                DynamicObject bomType = obj.getDataEntity();
                if (bomType != null){
                    QFilter qFilter = QFilter.isNotNull("id")
                            .and(new QFilter("type.id", "=", bomType.getLong("id")));
                    // Only whether a referencing BOM exists matters here; the returned type field
                    // is not read.
                    DynamicObject dynamicObject = QueryServiceHelper.queryOne("pdm_mftbom", "type", qFilter.toArray());
                    QFilter typeQFilter = new QFilter("id", "=", bomType.getLong("id"));
                    if (dynamicObject != null){
                        DynamicObject bomTypeContent =  QueryServiceHelper.queryOne("mpdm_bomtype", "purpose,configtype,number", typeQFilter.toArray());
                        // 获取页面上的用途
                        String nowPurpose = bomType.getString("purpose")==null?"":bomType.getString("purpose");
                        // 获取保存前数据库中用途
                        String dbPurpose = bomTypeContent.getString("purpose")==null?"":bomTypeContent.getString("purpose");
                        // 当前配置方式
                        String nowConfigtype = bomType.getString("configtype")==null?"":bomType.getString("configtype");
                        // 数据库配置方式
                        String dbConfigtype = bomTypeContent.getString("configtype")==null?"":bomTypeContent.getString("configtype");
                        // 当前编码
                        String nowNumber = bomType.getString("number")==null?"":bomType.getString("number");
                        // 数据库编码
                        String dbNumber = bomTypeContent.getString("number")==null?"":bomTypeContent.getString("number");
                        // Any one of the three values differing adds a single error; changing only
                        // the number is enough.
                        if (!dbPurpose.equals(nowPurpose) || !dbConfigtype.equals(nowConfigtype) || !nowNumber.equals(dbNumber)){
                            addErrorMessage(obj, String.format(ResManager.loadKDString("BOM类型被BOM维护引用，不允许修改BOM类型的编码、用途和配置方式。", "MFTBOMTypeSaveValidator_0", "bd-mpdm-opplugin", new Object[0])));
                        }
                    }
                }
            }
        }
    }
}
