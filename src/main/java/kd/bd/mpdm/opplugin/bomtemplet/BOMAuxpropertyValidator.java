/*
 * Checks that BOMs fill in the auxiliary property wherever MFTBomValidateBusiness.isAuxpMustInput
 * requires one. The checks cover the header product, then each co-product row in copentry, then
 * each component row in entry. A BOM whose type has purpose "B" skips every check. A header error
 * ends the checks for that BOM, so its entries are not examined. Each error message gives the
 * material number. When the material is a bd_materialmftinfo record, the number comes from its
 * masterid material; otherwise it comes from the material itself.
 */
package kd.bd.mpdm.opplugin.bomtemplet;

import kd.bd.mpdm.business.mftbom.MFTBomValidateBusiness;
import kd.bd.mpdm.common.utils.DynamicObjDataUtil;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

public class BOMAuxpropertyValidator extends AbstractValidator {

    /**
     * On a bd_materialmftinfo record, this field holds the material whose number appears in error
     * messages.
     */
    private static final String MASTERID = "masterid";
    private static final String NUMBER = "number";
    @Override
    public void validate() {

        ExtendedDataEntity[] objs = this.getDataEntities();
        // A null or empty batch gives nothing to validate.
        if (objs == null || objs.length <= 0){
            return;
        }
        for (ExtendedDataEntity obj : objs){
            DynamicObject bom = obj.getDataEntity();
            DynamicObject matInfoObj = DynamicObjDataUtil.getDynamicObjectDynamicObjectData(bom,"material");
            // When the entity type defines a "materialid" property, that value replaces the one
            // read from "material".
            if(bom.getDataEntityType().getProperties().containsKey("materialid")){
                matInfoObj = DynamicObjDataUtil.getDynamicObjectDynamicObjectData(bom,"materialid");
            }

            DynamicObject typeObj = DynamicObjDataUtil.getDynamicObjectDynamicObjectData(bom,"type");
            // Without a type, the purpose check below cannot run, so this reports the same
            // "required" message used for a missing product.
            if (typeObj == null){
                addErrorMessage(obj, ResManager.loadKDString("产品编码、BOM类型必录。",
                        "BOMAuxpropertyValidator_6",
                        "bd-mpdm-opplugin",
                        new Object[0]));
                continue;
            }
            String purpose = typeObj.getString("purpose");
            // Purpose "B" exempts the BOM from all checks below, including the entry checks, even
            // when no product is set.
            if ("B".equals(purpose)){
                continue;
            }
            // The create org is passed on as read, even if it is null.
            DynamicObject createObj = DynamicObjDataUtil.getDynamicObjectDynamicObjectData(bom,"createorg");

            if(matInfoObj == null){
                addErrorMessage(obj, ResManager.loadKDString("产品编码、BOM类型必录。",
                        "BOMAuxpropertyValidator_6",
                        "bd-mpdm-opplugin",
                        new Object[0]));
                continue;
            }

            // 必录辅助属性
            boolean isAuxpMustInput = MFTBomValidateBusiness.isAuxpMustInput(matInfoObj ,typeObj,createObj);
            // An error is raised only when no auxiliary property is set and isAuxpMustInput
            // returned true for this product, type and org.
            DynamicObject auxpty = DynamicObjDataUtil.getDynamicObjectDynamicObjectData(bom,"auxproperty");
            if(auxpty == null && isAuxpMustInput){
                String number = "";
                // The material number is read through masterid for manufacturing-info records; any
                // other entity type is expected to carry "number" itself.
                if ("bd_materialmftinfo".equals( matInfoObj.getDataEntityType().getName())){
                    DynamicObject matObj = matInfoObj.getDynamicObject(MASTERID);
                    number = DynamicObjDataUtil.getDynamicObjectStringData(matObj, NUMBER);
                } else {
                    number = DynamicObjDataUtil.getDynamicObjectStringData(matInfoObj, NUMBER);
                }
                addErrorMessage(obj, String.format(ResManager.loadKDString("产品编码“%1$s”启用了辅助属性，请填写“辅助属性”。",
                        "BOMAuxpropertyValidator_3",
                        "bd-mpdm-opplugin",
                        new Object[0]), number));
                // Skipping here means the entry checks report nothing until the header auxiliary
                // property is filled in.
                continue;
            }
            // Co-product errors are added before component errors, and both go to the same data
            // entity.
            copEntryValidate(bom , obj);
            entryValidate( bom , obj);
        }
    }

    /**
     * 校验分录辅助属性
     * @param bom bom对象
     * @param obj 实体对象
     */
    public void entryValidate(DynamicObject bom,ExtendedDataEntity obj){


        // Type and create org are read again from the BOM, so this method can also be called on
        // its own.
        DynamicObject typeObj = DynamicObjDataUtil.getDynamicObjectDynamicObjectData(bom,"type");
        DynamicObject createObj = DynamicObjDataUtil.getDynamicObjectDynamicObjectData(bom,"createorg");
        // If the value is not a DynamicObjectCollection, it is treated the same as an empty entry
        // list.
        Object entryObj = DynamicObjDataUtil.getDynamicObjectData(bom,"entry");

        DynamicObjectCollection entrys = null;
        if (entryObj instanceof DynamicObjectCollection){
            entrys = (DynamicObjectCollection)entryObj;
        }

        // A BOM that passes the header checks must have at least one component row; otherwise this
        // single error is added and no rows are checked.
        if (entrys == null || entrys.isEmpty()){
            addErrorMessage(obj, String.format(ResManager.loadKDString("组件分录不能为空。",
                    "BOMAuxpropertyValidator_1",
                    "bd-mpdm-opplugin",
                    new Object[0])));
            return;
        }

        for (int i = 0 ; i < entrys.size() ;  i ++ ){
            DynamicObject entry = entrys.get(i);
            // 组件编码
            DynamicObject entryMatInfoObj =  DynamicObjDataUtil.getDynamicObjectDynamicObjectData(entry,"entrymaterial");
            // As with the header, "entrymaterialid" replaces "entrymaterial" when the entry type
            // defines it.
            if(entry.getDataEntityType().getProperties().containsKey("entrymaterialid")){
                entryMatInfoObj = DynamicObjDataUtil.getDynamicObjectDynamicObjectData(entry,"entrymaterialid");
            }

            // A row without a component is reported without a row number, and its auxiliary
            // property is not checked.
            if(entryMatInfoObj == null){
                addErrorMessage(obj, ResManager.loadKDString("请填写组件编码。",
                        "BOMAuxpropertyValidator_5",
                        "bd-mpdm-opplugin",
                        new Object[0]));
                continue;
            }


           boolean isAuxpMustInput = MFTBomValidateBusiness.isAuxpMustInput(entryMatInfoObj ,typeObj,createObj);
            DynamicObject entryauxproperty = DynamicObjDataUtil.getDynamicObjectDynamicObjectData(entry,"entryauxproperty");
            // Rows are reported 1-based: the third row has i = 2, so the message says row 3.
            if(entryauxproperty == null && isAuxpMustInput){

                String number = "";

                if ("bd_materialmftinfo".equals( entryMatInfoObj.getDataEntityType().getName())){
                    DynamicObject entryMatObj = entryMatInfoObj.getDynamicObject(MASTERID);
                    number = DynamicObjDataUtil.getDynamicObjectStringData(entryMatObj, NUMBER);
                } else {
                    number = DynamicObjDataUtil.getDynamicObjectStringData(entryMatInfoObj, NUMBER);
                }

                addErrorMessage(obj, String.format(ResManager.loadKDString("组件分录第%1$s行,组件编码“%2$s”启用了辅助属性，请填写“辅助属性”。",
                        "BOMAuxpropertyValidator_4",
                        "bd-mpdm-opplugin",
                        new Object[0]), (i + 1) , number));
                continue;
            }
        }
    }


    /**
     * 校验联副产品辅助属性
     * @param bom bom对象
     * @param obj 实体对象
     */
    public void copEntryValidate(DynamicObject bom, ExtendedDataEntity obj){

        DynamicObject typeObj = DynamicObjDataUtil.getDynamicObjectDynamicObjectData(bom,"type");
        DynamicObject createObj = DynamicObjDataUtil.getDynamicObjectDynamicObjectData(bom,"createorg");
        // 联副产品分录
        DynamicObjectCollection copEntryCol = bom.getDynamicObjectCollection("copentry");
        // A null co-product collection skips this check; an empty one runs the loop zero times.
        if (copEntryCol == null){
            return;
        }

        for (int i = 0 ; i < copEntryCol.size() ; i ++){
            DynamicObject entry = copEntryCol.get(i);
            // 联副产品物料
            DynamicObject copEntryMaterial =  entry.getDynamicObject("copentrymaterial");
            // The material is read directly with getDynamicObject, and "copentrymaterialid"
            // replaces it when the entry type defines that property.
            if(entry.getDataEntityType().getProperties().containsKey("copentrymaterialid")){
                copEntryMaterial = DynamicObjDataUtil.getDynamicObjectDynamicObjectData(entry,"copentrymaterialid");
            }

            // Unlike component rows, a co-product row with no material is skipped without an
            // error.
            if (copEntryMaterial == null){
                continue;
            }

            // 必录辅助属性
            boolean isAuxpMustInput = MFTBomValidateBusiness.isAuxpMustInput(copEntryMaterial ,typeObj,createObj);
            DynamicObject copEntryAuxProperty = DynamicObjDataUtil.getDynamicObjectDynamicObjectData(entry,"copentryauxproperty");
            if(copEntryAuxProperty == null && isAuxpMustInput){
                String number = "";
                if ("bd_materialmftinfo".equals( copEntryMaterial.getDataEntityType().getName())){
                    DynamicObject copEntryMatObj = copEntryMaterial.getDynamicObject(MASTERID);
                    number = DynamicObjDataUtil.getDynamicObjectStringData(copEntryMatObj, NUMBER);
                }else {
                    number = DynamicObjDataUtil.getDynamicObjectStringData(copEntryMaterial, NUMBER);
                }

                // The row number is i + 1, so the first co-product row is reported as row 1.
                addErrorMessage(obj, String.format(ResManager.loadKDString("联副产品分录第%1$s行，物料编码“%2$s”已启用辅助属性，请填写“辅助属性”。",
                        "BOMAuxpropertyValidator_7",
                        "bd-mpdm-opplugin",
                        new Object[0]), (i + 1) , number));
                continue;
            }
        }
    }
}
