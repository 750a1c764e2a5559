/*
 * Checks manufacturing order bills before save, using two passes over dataEntities. The first pass
 * walks every entry of every bill and gathers BOM, process route, material master and material
 * production-info ids into sets. It also caches each bill's transaction type in
 * transactionTypeMap, and the later checks read that cache. Batch queries then load each id set
 * once into maps keyed by primary key. The second pass runs the per-bill checks against those maps
 * and adds error messages to the bill instead of throwing.
 */
package kd.bd.mpdm.opplugin.manufacturemodel.validator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.common.mftorder.enums.ManuBillProductTypeEnum;
import kd.bd.mpdm.common.mftorder.utils.OrderOpUtils;
import kd.bd.mpdm.common.query.helper.MaterialMftQueryHelper;
import kd.bd.mpdm.common.query.helper.MaterialQueryHelper;
import kd.bd.mpdm.common.query.helper.TransactionTypeQueryHelper;
import kd.bd.mpdm.common.query.mservice.helper.MsBomQueryHelper;
import kd.bd.mpdm.common.query.mservice.helper.MsProcessRouteQueryHelper;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * 工单新建/编辑保存 校验器 类
 * 保存工单时，校验工单分录的BOM类型。
 * 保存工单时，校验分录产品为主产品时，必须维护工艺路线。
 * 保存工单时，校验工艺路线表头单位与物料基本单位的换算关系。
 */
public class OrderSaveOnAddVal extends AbstractValidator {

    /**
     * Used only to log failures of the unit conversion lookup in validateMUConv.
     */
    private static final Log logger = LogFactory.getLog(OrderSaveOnAddVal.class);

    @Override
    public void validate() {
        // Sets drop duplicate ids, so an id shared by many entries or bills is queried once; 16 is
        // only the initial capacity.
        Set<Object> bomIds = new HashSet<>(16);
        Set<Object> processRouteIds = new HashSet<>(16);
        Set<Object> materielMasterIds = new HashSet<>(16);
        Set<Object> materielMftIds = new HashSet<>(16);
        // Keyed by transaction type id; filled in the first pass and read again by validateRoute
        // and validateMUConv, so that pass must run first.
        Map<Object, DynamicObject> transactionTypeMap = new HashMap<>(16);

        for (int i = 0; i < this.dataEntities.length; i++) {
            DynamicObject order = dataEntities[i].getDataEntity();
            // Stays null when the bill has no transaction type; isProcedure then returns false, so
            // no route ids are gathered for that bill.
            DynamicObject transactionType = null;
            if (order.getDynamicObject("transactiontype") != null) {
                Object transactionTypeID = order.getDynamicObject("transactiontype").getPkValue();
                transactionType = getTransactionType(transactionTypeMap, transactionTypeID,
                        order.getDynamicObject("transactiontype"));
            }
            boolean isprocedure = isProcedure(transactionType);
            // 获取保存单据分录数据
            DynamicObjectCollection dynamicObjectCollection = order.getDynamicObjectCollection("treeentryentity");
            for (DynamicObject dynamicObject : dynamicObjectCollection) {
                String producttype = dynamicObject.getString("producttype");
                if (dynamicObject.getDynamicObject("bomid") != null) {
                    bomIds.add(dynamicObject.getDynamicObject("bomid").getPkValue());
                }
                // Route ids are gathered only for entries with product type "C" on bills whose
                // transaction type has isprocedure set, which are the same entries validateMUConv
                // checks; other routes are never loaded into processRouteMap.
                if (StringUtils.equals("C", producttype) && isprocedure
                        && dynamicObject.getDynamicObject("processroute") != null) {
                    processRouteIds.add(dynamicObject.getDynamicObject("processroute").getPkValue());
                }

                // The master id comes from materielmasterid when it is set, otherwise from the
                // masterid of the material; both kinds feed materielMasterMap, which
                // validateMUConv and valideUnit read.
                if (dynamicObject.getDynamicObject("materielmasterid") != null) {
                    materielMasterIds.add(dynamicObject.getDynamicObject("materielmasterid").getPkValue());
                } else {
                    DynamicObject mftmaterial = dynamicObject.getDynamicObject("material");
                    if (mftmaterial != null && mftmaterial.get("masterid") != null) {
                        DynamicObject masterid = (DynamicObject) mftmaterial.get("masterid");
                        materielMasterIds.add(masterid.getPkValue());
                    }
                }

                // 仅仅获取物料生产属性页的信息 -- 对应字段material
                if (dynamicObject.getDynamicObject("material") != null) {
                    materielMftIds.add(dynamicObject.getDynamicObject("material").getPkValue());
                }
            }

        }
        // 获取BOM信息
        String bomSelectPropertirs = "id,type,material";
        // Each helper is called once with the whole id set; an id missing from a returned map is
        // treated by the checks below as not found.
        Map<Object, DynamicObject> bomMap = MsBomQueryHelper.getBomDataBySelectPropertirs(bomIds, bomSelectPropertirs);
        // 获取工艺路线信息
        Map<Object, DynamicObject> processRouteMap = MsProcessRouteQueryHelper.getDataCacheBySet(processRouteIds);
        // 获取物料基本信息
        String materialSelectProperties = "id,baseunit,number";
        Map<Object, DynamicObject> materielMasterMap =
                MaterialQueryHelper.getDataBySelectProperties(materielMasterIds, materialSelectProperties);

        // 获取物料生产属性信息
        String materialmftSelectProperties = "id,enable,status";
        Map<Object, DynamicObject> materielMftMap =
                MaterialMftQueryHelper.getDataBySelectProperties(materielMftIds, materialmftSelectProperties);
        // 校验开始
        for (ExtendedDataEntity extendedDataEntity : this.dataEntities) {
            // 校验_BOM类型
            validateBOMType(extendedDataEntity, bomMap);
            // 校验分录_工艺路线必录
            validateRoute(extendedDataEntity, transactionTypeMap);
            // 校验单据关联工艺路线表头的单位，是否与物料基本单位存在单位换算关系
            validateMUConv(extendedDataEntity, processRouteMap, materielMasterMap, transactionTypeMap);

            // 校验分录物料生产信息必须为已审核可用
            validateMaterialMftInfo(extendedDataEntity, materielMftMap);

            // 校验分录基本单位与计量单位
            DynamicObject order = extendedDataEntity.getDataEntity();
            DynamicObjectCollection dynamicObjectCollection = order.getDynamicObjectCollection("treeentryentity");
            // entryRow counts entries from 1 in collection order, so the third entry is reported
            // as row 3; it does not use the entry's seq field.
            int entryRow = 0;
            for (DynamicObject dynamicObject : dynamicObjectCollection) {
                entryRow++;
                // valideUnit returns true whenever data is missing, so this error appears only
                // when both units are known, they differ, and the unit is not among the material's
                // conversion units.
                if (!valideUnit(dynamicObject.getDynamicObject("material"), dynamicObject.getDynamicObject("unit"),
                        materielMasterMap)) {
                    addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString("第%s行分录物料的基本单位与计量单位无换算关系。",
                            "OrderSaveOnAddVal_16", "bd-mpdm-opplugin", new Object[0]), entryRow));
                }
            }
        }
    }

    /*
     * 校验分录物料生产信息必须为已审核可用
     */
    private void validateMaterialMftInfo(ExtendedDataEntity extendedDataEntity, Map<Object, DynamicObject> materielMftMap) {
        // Entries without a material are skipped; an entry fails when its production info is
        // absent from materielMftMap, is not enabled, or has a status other than "C" (case
        // ignored).
        DynamicObject manubill = extendedDataEntity.getDataEntity();
        List<Integer> entryrows = new ArrayList<>();
        DynamicObjectCollection dyCol = manubill.getDynamicObjectCollection("treeentryentity");
        for (int j = 0; j < dyCol.size(); j++) {
            DynamicObject entry = dyCol.get(j);
            DynamicObject mftInfo = (DynamicObject) entry.get("material");

            if (mftInfo != null) {
                mftInfo = materielMftMap.get(mftInfo.getPkValue());
                if (mftInfo == null || (!mftInfo.getBoolean("enable")
                        || !"C".equalsIgnoreCase(mftInfo.getString("status")))) {
                    entryrows.add(j + 1);
                }
            }
        }

        // All failing rows go into one message; List.toString renders rows 2 and 5 as "[2, 5]".
        if (!entryrows.isEmpty()) {
            addErrorMessage(extendedDataEntity,
                    String.format(ResManager.loadKDString("第%s行分录未找到已审核可用的物料生产信息",
                            "OrderSaveOnAddVal_15", "bd-mpdm-opplugin", new Object[0]), entryrows.toString()));
        }
    }

    /*
     * 保存工单时，校验工单分录的BOM类型。
     */
    private void validateBOMType(ExtendedDataEntity extendedDataEntity, Map<Object, DynamicObject> bomMap) {
        // OrderOpUtils builds the whole message; an empty or null result means the bill passes.
        String errorMsg = OrderOpUtils.validateBOMType(extendedDataEntity, bomMap);
        if (StringUtils.isNotEmpty(errorMsg)) {
            addErrorMessage(extendedDataEntity, errorMsg);
        }
    }

    /*
     * 校验分录_工艺路线必录 当单据头的事务类型要求工艺路线必录时，
     * 则校验工单主产品分录的工艺路线为必录。
     */
    private void validateRoute(ExtendedDataEntity extendedDataEntity, Map<Object, DynamicObject> transactionTypeMap) {
        // isproceduremust is read from the cached type in transactionTypeMap, filled during
        // validate's first pass; a bill with no transaction type, or whose cached type is null, is
        // never flagged.
        DynamicObject manubill = extendedDataEntity.getDataEntity();
        List<Integer> entryrows = new ArrayList<>(16);
        List<String> materialName = new ArrayList<>(16);

        DynamicObject transtype = manubill.getDynamicObject("transactiontype");
        if (transtype != null) {
            DynamicObject transactionType = transactionTypeMap.get(transtype.getPkValue());
            boolean isprocedure = isProceduremust(transactionType);
            if (isprocedure) {
                DynamicObjectCollection dyCol = manubill.getDynamicObjectCollection("treeentryentity");
                for (int j = 0; j < dyCol.size(); j++) {
                    DynamicObject entry = dyCol.get(j);

                    String producttype = entry.getString("producttype");
                    DynamicObject route = (DynamicObject) entry.get("processroute");
                    // An entry is reported only if it has a master material, has no process route,
                    // and has a product type equal to ManuBillProductTypeEnum.MAIN's value; an
                    // entry without a master material is skipped even when its route is missing.
                    if (entry.getDynamicObject("materielmasterid") != null
                            && (route == null) && ManuBillProductTypeEnum.MAIN.getValue().equals(producttype)) {
                        entryrows.add(j + 1);
                        // Material numbers stay aligned with entryrows by index, so the message
                        // lists the rows and their numbers in the same order.
                        materialName.add(entry.getDynamicObject("materielmasterid").getString("number"));
                    }
                }
            }
        }
        if (!entryrows.isEmpty()) {
            // 第1行[a]分录工艺路线必录
            addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString("第%1$s行%2$s分录工艺路线必录",
                    "OrderSaveOnAddVal_17", "bd-mpdm-opplugin", new Object[0]), entryrows.toString(),
                    materialName.toString()));
        }
    }

    /**
     * 校验单据关联工艺路线表头的单位，是否与物料基本单位存在单位换算关系
     *
     * @param extendedDataEntity 单据数据
     * @param processRouteMap    工艺路线信息
     * @param materielMasterMap  物料基本信息
     * @param transactionTypeMap 事务类型信息
     */
    private void validateMUConv(ExtendedDataEntity extendedDataEntity, Map<Object, DynamicObject> processRouteMap,
                                Map<Object, DynamicObject> materielMasterMap, Map<Object, DynamicObject> transactionTypeMap) {
        // 获取单据信息
        DynamicObject manubill = extendedDataEntity.getDataEntity();

        // 获取事务类型
        DynamicObject transactiontype = (DynamicObject) manubill.get("transactiontype");
        // Like validateRoute, this reads the flag from the cached type, the one the routes were
        // collected with, not from the bill's own transaction type object.
        if (transactiontype != null) {
            transactiontype = transactionTypeMap.get(transactiontype.getPkValue());
        }
        // Only bills whose cached transaction type has isprocedure set are checked, which is the
        // same condition used when collecting processRouteIds.
        if (isProcedure(transactiontype)) {
            // 获取分录信息
            DynamicObjectCollection manuBillEntrys = (DynamicObjectCollection) manubill.get("treeentryentity");
            for (DynamicObject manuBillEntry : manuBillEntrys) {
                // 产品类型为C的需要校验
                String producttype = manuBillEntry.getString("producttype");
                if (StringUtils.equals("C", producttype)) {
                    // 物料
                    DynamicObject material = (DynamicObject) manuBillEntry.get("material");
                    if (null != material) {
                        // The entry's material holds production info; its masterid leads to the
                        // master record in materielMasterMap, which supplies baseunit and number.
                        material = (DynamicObject) material.get("masterid");
                        // 异常处理
                        if (null == material) {
                            // Rows in this method come from the entry's seq field, not from a
                            // position counter; each of the three material problems ends the
                            // checks for that entry through continue.
                            addErrorMessage(extendedDataEntity, String.format(
                                    ResManager.loadKDString("第%s行分录对应物料为空，保存失败。", "OrderSaveOnAddVal_12",
                                            "bd-mpdm-opplugin", new Object[0]),
                                    manuBillEntry.getInt("seq")));
                            continue;
                        }

                        material = materielMasterMap.get(material.getPkValue());
                        if (null == material) {
                            addErrorMessage(extendedDataEntity, String.format(
                                    ResManager.loadKDString("第%s行分录对应物料为空，保存失败。", "OrderSaveOnAddVal_12",
                                            "bd-mpdm-opplugin", new Object[0]),
                                    manuBillEntry.getInt("seq")));
                            continue;
                        }

                        // 物料基本单位
                        DynamicObject materialBaseunit = (DynamicObject) material.get("baseunit");
                        if (null == materialBaseunit) {
                            addErrorMessage(extendedDataEntity,
                                    String.format(ResManager.loadKDString("第%s行分录对应物料基本单位为空，保存失败。",
                                                    "OrderSaveOnAddVal_13", "bd-mpdm-opplugin", new Object[0]),
                                            manuBillEntry.getInt("seq")));
                            continue;
                        }
                        // 工艺路线
                        DynamicObject pdmRoute = (DynamicObject) manuBillEntry.get("processroute");
                        if (null != pdmRoute) {
                            pdmRoute = processRouteMap.get(pdmRoute.getPkValue());
                            // A route missing from the map is skipped without error; routes are
                            // loaded only if they were collected in the first pass.
                            if (pdmRoute == null) {
                                continue;
                            }
                            // 工艺路线工序分录
                            DynamicObjectCollection pdmRouteProcessentrys =
                                    (DynamicObjectCollection) pdmRoute.get("processentry");
                            // Each process entry of the route is checked on its own, so a route
                            // with several unconvertible header units yields one error per process
                            // entry.
                            for (DynamicObject pdmRouteProcessEntry : pdmRouteProcessentrys) {
                                // 表头单位
                                DynamicObject headunit = (DynamicObject) pdmRouteProcessEntry.get("headunit");
                                if (null == headunit) {
                                    addErrorMessage(extendedDataEntity,
                                            String.format(ResManager
                                                            .loadKDString(
                                                                    "第%1$s行分录工艺路线分录第%2$s行表头单位为空，保存失败。",
                                                                    "OrderSaveOnAddVal_5",
                                                                    "bd-mpdm-opplugin", new Object[0]),
                                                    manuBillEntry.getInt("seq"), pdmRouteProcessEntry.getInt("seq")));
                                    continue;
                                }
                                // Identical unit ids need no conversion; both primary keys are
                                // cast to Long before they are compared.
                                if (((Long) materialBaseunit.getPkValue()).equals((Long) headunit
                                        .getPkValue())) {
                                    continue;
                                }
                                DynamicObject muConv = null;
                                try {
                                    muConv = BaseDataServiceHelper.getMUConv(
                                            (Long) material.getPkValue(),
                                            (Long) materialBaseunit.getPkValue(),
                                            (Long) headunit.getPkValue());
                                    // A conversion with denominator 0 counts as missing, just like
                                    // a null result.
                                    if (null == muConv || 0 == muConv.getInt("denominator")) {

                                        // 第【%1$s】行分录工艺路线【%2$s】表头单位和物料【%3$s】基本单位不存在单位换算关系，保存失败。
                                        addErrorMessage(extendedDataEntity, String
                                                .format(
                                                        ResManager.loadKDString(
                                                                "第【%1$s】行分录工艺路线【%2$s】表头单位和物料【%3$s】基本单位不存在单位换算关系，保存失败。",
                                                                "OrderSaveOnAddVal_14",
                                                                "bd-mpdm-opplugin", new Object[0]),
                                                        manuBillEntry.getInt("seq"),
                                                        pdmRoute.getString("number"),
                                                        material.getString("number")));
                                    }
                                } catch (Exception e) {
                                    // Any exception from the lookup is logged and then reported as
                                    // the same missing-conversion error, so the save fails instead
                                    // of the exception propagating.
                                    logger.info("调用物料基本单位与工艺路线表头单位换算关系异常：" + e);
                                    addErrorMessage(extendedDataEntity, String
                                            .format(
                                                    ResManager.loadKDString(
                                                            "第【%1$s】行分录工艺路线【%2$s】表头单位和物料【%3$s】基本单位不存在单位换算关系，保存失败。",
                                                            "OrderSaveOnAddVal_14", "bd-mpdm-opplugin",
                                                            new Object[0]),
                                                    manuBillEntry.getInt("seq"),
                                                    pdmRoute.getString("number"),
                                                    material.getString("number")));
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns the cached type for the id and fills the cache on first use. The bill's own object
     * is reused when it already carries both isproceduremust and isprocedure; otherwise the type
     * is loaded by id. A null load result is cached too, but map.get still returns null for it, so
     * a later bill with the same id loads it again.
     */
    private DynamicObject getTransactionType(Map<Object, DynamicObject> transactionTypeMap, Object transactionTypeID,
                                             DynamicObject oldTransactionType) {
        DynamicObject transactionType = transactionTypeMap.get(transactionTypeID);
        if (transactionType == null) {
            if (oldTransactionType != null && oldTransactionType.containsProperty("isproceduremust")
                    && oldTransactionType.containsProperty("isprocedure")) {
                transactionType = oldTransactionType;
            } else {
                transactionType = TransactionTypeQueryHelper.getDataCacheByID(transactionTypeID);
            }
            transactionTypeMap.put(transactionTypeID, transactionType);
        }
        return transactionType;
    }

    /**
     * Treats a missing transaction type as not requiring a route.
     */
    private boolean isProceduremust(DynamicObject transactionType) {
        if (transactionType == null) {
            return false;
        }
        return transactionType.getBoolean("isproceduremust");
    }

    /**
     * Treats a missing transaction type as false, which turns off route collection and the unit
     * conversion check.
     */
    private boolean isProcedure(DynamicObject transactionType) {
        if (transactionType == null) {
            return false;
        }
        return transactionType.getBoolean("isprocedure");
    }

    /**
     * 如果计量单位与基本单位不一致，校验是否存在单位换算关系
     *
     * @param materialMft       物料生产信息
     * @param unit              分录计量单位信息
     * @param materielMasterMap 物料基本信息
     * @return boolean
     */
    private boolean valideUnit(DynamicObject materialMft, DynamicObject unit,
                               Map<Object, DynamicObject> materielMasterMap) {
        // Passing is the default: a missing material, unit, master record or base unit returns
        // true and leaves those cases to other checks.
        boolean isSuccess = true;
        if (materialMft == null || unit == null) {
            return isSuccess;
        }

        // 获取物料基本信息
        DynamicObject material = materialMft.getDynamicObject("masterid");
        if (material == null) {
            return isSuccess;
        }
        material = materielMasterMap.get(material.getPkValue());
        if (material == null) {
            return isSuccess;
        }

        // 获取物料基本单位
        DynamicObject materialBaseunit = material.getDynamicObject("baseunit");
        if (materialBaseunit == null) {
            return isSuccess;
        }

        // 基本单位与计量单位一致时，返回true
        if (materialBaseunit.getPkValue().equals(unit.getPkValue())) {
            return isSuccess;
        }

        // 基本单位与计量单位不一致的，需要查询是否存在基本单位与计量单位的换算关系
        List<Long> fixconunitlist = BaseDataServiceHelper.getAssistMUListResult(material.getLong("id"),
                materialBaseunit.getLong("id"), "1", Boolean.FALSE);
        // Otherwise the entry unit must appear in the id list returned for this material and base
        // unit; a unit missing from the list fails.
        if (fixconunitlist.contains(unit.getLong("id"))) {
            return isSuccess;
        }

        return false;
    }
}
