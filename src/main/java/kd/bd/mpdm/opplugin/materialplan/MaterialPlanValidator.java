/*
 * Validates material plan records and reports each problem with addErrorMessage against the
 * offending entity instead of throwing. validate chooses the checks from the operation key. Save
 * runs the inventory-level, lot-policy, control-strategy and supply-network checks, and
 * batch-update saves also run the lead-time and lot-size checks first. Submit always runs the
 * lot-size checks plus the same four, and audit runs only the control-strategy check.
 * checkCtrlPolicy relies on getAllMaterialIds and getAllSharedMaterial, which build and then
 * narrow a shared id set. checkPolicy also writes partitionbase on fixed-lot records, so it
 * changes the entities it validates.
 */
package kd.bd.mpdm.opplugin.materialplan;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * @description 物料计划校验
 **/
public class MaterialPlanValidator extends AbstractValidator {

    /**
     * Field keys of the three period fields whose filled-in count checkPolicy tallies through
     * sign.
     */
    private static final String DYNAMIC_CYCLE = "dynamiccycle";
    private static final String FIXED_PERIOD = "fixedperiod";
    private static final String SPEC_PERIOD = "specifiedperiod";
    private static final String POLICY = "lotpolicy";
    /**
     * Lot policy codes used by checkPolicy: going by its messages, "A" is direct lot, "B" fixed
     * lot and "C" period lot.
     */
    private static final String POLICY_DIRECT = "A";
    private static final String POLICY_FIX = "B";
    private static final String POLICY_PERIOD = "C";

    @Override
    public void validate() {
        String operate = this.getOperateKey();
        OperateOption operateOption = this.getOption();
        // The value of the batchUpdate variable decides the extra checks, not just its presence.
        // Without the variable opName stays empty and only the common save checks run.
        boolean containsBatchUpdate = operateOption.containsVariable("batchUpdate");
        String opName = "";
        if (containsBatchUpdate) {
            opName = operateOption.getVariableValue("batchUpdate");
        }
        if ("save".equals(operate)) {
            // On save, the lot-size checks in check() run only for batch updates, while submit
            // runs them for every record.
            if ("batchUpdate".equals(opName)) {
                checkBatchUpdate();
                check();
            }
            // save时 调整部分校验
            checkInvLevel();
            checkPolicy();
            checkCtrlPolicy();
            checkSupplyNetwork();
        } else if ("submit".equals(operate)) {
            check();
            checkInvLevel();
            checkPolicy();
            checkCtrlPolicy();
            checkSupplyNetwork();
        } else if ("audit".equals(operate)) {
            // audit时 调整部分校验
            checkCtrlPolicy();
        }
    }


    /**
     * For lead-time type "B", both changeleadtime and changebatch must be above zero; for lot
     * policy "B", batchqty must be above zero. A value of 0 or below adds one message per failing
     * field, so a record can get up to three messages.
     */
    private void checkBatchUpdate() {
        for (ExtendedDataEntity exdataEntity : this.dataEntities) {
            DynamicObject dataEntity = exdataEntity.getDataEntity();
            String lotpolicy = dataEntity.getString("lotpolicy");
            String leadtimetype = dataEntity.getString("leadtimetype");
            if ("B".equals(leadtimetype)) {
                BigDecimal changeleadtime = dataEntity.getBigDecimal("changeleadtime");
                if (changeleadtime.compareTo(BigDecimal.ZERO) <= 0) {
                    String error = ResManager.loadKDString("提前期类型为变动提前期，变动提前期需大于0。",
                            "MaterialPlanValidator_35", "bd-mpdm-opplugin", new Object[]{});
                    addErrorMessage(exdataEntity, error);
                }
                BigDecimal changebatch = dataEntity.getBigDecimal("changebatch");
                if (changebatch.compareTo(BigDecimal.ZERO) <= 0) {
                    String error = ResManager.loadKDString("提前期类型为变动提前期，变动批量需大于0。",
                            "MaterialPlanValidator_36", "bd-mpdm-opplugin", new Object[]{});
                    addErrorMessage(exdataEntity, error);
                }
            }
            if ("B".equals(lotpolicy)) {
                BigDecimal batchqty = dataEntity.getBigDecimal("batchqty");
                if (batchqty.compareTo(BigDecimal.ZERO) <= 0) {
                    String error = ResManager.loadKDString("提批量政策为固定批量，批量数量不能为0。",
                            "MaterialPlanValidator_37", "bd-mpdm-opplugin", new Object[]{});
                    addErrorMessage(exdataEntity, error);
                }
            }
        }

    }

    /**
     * Collects the master ids of records with control strategy "5", plus the ids of those that
     * already carry a non-zero id. The result is keyed "idset" and "materialset", and
     * checkCtrlPolicy reads it back by exactly those keys.
     */
    private Map<String, Set<Long>> getAllMaterialIds() {
        Map<String, Set<Long>> map = new HashMap<>(dataEntities.length);
        Set<Long> materialIdSet = new HashSet<>(dataEntities.length);
        Set<Long> idSet = new HashSet<>(dataEntities.length);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject obj = dataEntity.getDataEntity();
            String ctrlstrategy = obj.getString("ctrlstrategy");
            long masterId = obj.getLong("masterid.id");
            if ("5".equals(ctrlstrategy)) {
                materialIdSet.add(masterId);
                if (obj.get("id") != null && obj.getLong("id") != 0) {
                    idSet.add(obj.getLong("id"));
                }
            }
        }
        map.put("idset", idSet);
        map.put("materialset", materialIdSet);
        return map;
    }

    /**
     * Queries stored mpdm_materialplan rows with strategy '5' for the given master ids and maps
     * each master id to its creating org name, using "" when the name is null. If several rows
     * share a master id, the last row read decides the org.
     */
    private Map<Long, String> getAllSharedMaterial(Set<Long> materialIdSet, Set<Long> idSet) {
        Map<Long, String> allSharedMaterial = new HashMap<>(dataEntities.length);
        Set<Long> returnSet = new HashSet<>(dataEntities.length);
        // 全局共享物料数据
        if (!materialIdSet.isEmpty()) {
            QFilter masteridFilter = new QFilter("masterid", "in", materialIdSet);
            QFilter ctrlFilter = new QFilter("ctrlstrategy", "=", '5');
            try (DataSet dataset = QueryServiceHelper.queryDataSet("MaterialPlan", "mpdm_materialplan", "id,masterid, createorg.name createorg", new QFilter[]{masteridFilter, ctrlFilter}, null)) {
                while (dataset.hasNext()) {
                    Row row = dataset.next();
                    Long masterid = row.getLong("masterid");
                    String createOrg = "";
                    if (row.getString("createorg") != null) {
                        createOrg = row.getString("createorg");
                    }
                    allSharedMaterial.put(masterid, createOrg);
                    if (idSet.contains(row.getLong("id"))) {
                        returnSet.add(row.getLong("id"));
                    }
                }
            }
            // Replaces the caller's idSet in place so it keeps only ids found among stored
            // strategy-5 rows. checkCtrlPolicy depends on this: a record whose stored row is not
            // strategy 5 loses its id here and is then treated like a new record.
            idSet.clear();
            idSet.addAll(returnSet);
        }
        return allSharedMaterial;
    }

    /**
     * A strategy-5 record passes only if its id is in the narrowed idSet, meaning it is already
     * stored with that strategy. Otherwise, any stored strategy-5 row for the same master id fails
     * it and names that row's org. Failing that, later records in the same batch with a repeated
     * master id fail. Example: two new records for master 100 with no stored rows: the first adds
     * 100 to the set, and the second gets the duplicate message.
     */
    private void checkCtrlPolicy() {
        Map<String, Set<Long>> map = this.getAllMaterialIds();
        Set<Long> materialIdSet = map.get("materialset");
        Set<Long> idSet = map.get("idset");
        Map<Long, String> allSharedMaterial = this.getAllSharedMaterial(materialIdSet, idSet);
        // 多条共享物料校验
        Set<Long> duplicateSharedMaterials = new HashSet<>(16);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject obj = dataEntity.getDataEntity();
            String ctrlstrategy = obj.getString("ctrlstrategy");
            long masterId = obj.getLong("masterid.id");
            long id = 0L;
            if (obj.get("id") != null) {
                id = obj.getLong("id");
            }
            StringBuilder errorMessage = new StringBuilder(ResManager.loadKDString("物料：", "MaterialPlanValidator_7", "bd-mpdm-opplugin", new Object[]{}));
            String materialNum = obj.getString("masterid.number");
            // A record with id 0 never matches the id set, so a new record always falls into one
            // of the two checks.
            if ("5".equals(ctrlstrategy) && allSharedMaterial.get(masterId) != null && (id == 0L || !idSet.contains(id))) {
                String orgName = allSharedMaterial.get(masterId);
                String info = String.format(ResManager.loadKDString("在组织“%s”下已经存在有全局共享的物料计划信息。", "MaterialPlanValidator_29", "bd-mpdm-opplugin", new Object[]{}), orgName);
                errorMessage.append(materialNum).append(info);
                addErrorMessage(dataEntity, errorMessage.toString());
            } else if ("5".equals(ctrlstrategy) && (id == 0L || !idSet.contains(id))) {
                // 多条共享物料校验
                if (duplicateSharedMaterials.contains(masterId)) {
                    errorMessage.append(materialNum).append(ResManager.loadKDString("不可重复新增控制策略为全局共享的物料计划信息。", "MaterialPlanValidator_24", "bd-mpdm-opplugin", new Object[]{}));
                    addErrorMessage(dataEntity, errorMessage.toString());
                } else {
                    duplicateSharedMaterials.add(masterId);
                }
            }
        }

    }

    /**
     * Returns 0 for null or a BigDecimal equal to zero and 1 for anything else, including
     * non-numeric values such as referenced objects. Summing results therefore counts the filled
     * fields: null, 0 and an object give 0+0+1=1.
     */
    private int sign(Object newValue) {
        if (newValue == null) {
            return 0;
        }
        if (newValue instanceof BigDecimal) {
            return ((BigDecimal) newValue).compareTo(BigDecimal.ZERO) == 0 ? 0 : 1;
        }
        return 1;
    }

    /**
     * Groups master ids by creating org, then asks the remote service once per org which of them
     * already have inventory-level data. Every record whose org and master id come back gets an
     * error.
     */
    private void checkInvLevel() {
        Map<Long, Set<Long>> orgToMaterials = new HashMap<>(16);
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject obj = dataEntity.getDataEntity();
            long createOrgId = obj.getLong("createorg.id");
            long masterId = obj.getLong("masterid.id");
            if (orgToMaterials.get(createOrgId) != null) {
                Set<Long> materialIds = orgToMaterials.get(createOrgId);
                materialIds.add(masterId);
            } else {
                Set<Long> materialIds = new HashSet<>(16);
                materialIds.add(masterId);
                orgToMaterials.put(createOrgId, materialIds);
            }
        }
        for (Map.Entry<Long, Set<Long>> entry : orgToMaterials.entrySet()) {
            Set<Long> invLevelMaterialIds = dispatchService(entry.getKey(), entry.getValue());
            // This put replaces the value of a key that already exists, which is not a structural
            // change, so it does not break the ongoing entrySet iteration.
            orgToMaterials.put(entry.getKey(), invLevelMaterialIds);
        }
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject obj = dataEntity.getDataEntity();
            long createOrgId = obj.getLong("createorg.id");
            long masterId = obj.getLong("masterid.id");
            // If the service returned null for an org, that org's records are skipped.
            if (orgToMaterials.get(createOrgId) != null) {
                Set<Long> invLevelMaterialIds = orgToMaterials.get(createOrgId);
                if (invLevelMaterialIds.contains(masterId)) {
                    addErrorMessage(dataEntity, ResManager.loadKDString("组织+物料存在库存水位信息，请修改其中一项。", "MaterialPlanValidator_20", "bd-mpdm-opplugin", new Object[]{}));
                }
            }
        }
    }

    private Set<Long> dispatchService(Long orgId, Set<Long> materialIds) {
        // Calls "isexist" on IMPDMCheckInvLevelService in the mpscmm/msplan app with the org id
        // and the material id set. The unchecked cast expects a Set<Long> of the matching material
        // ids.
        return (Set<Long>) DispatchServiceHelper.invokeBizService("mpscmm", "msplan", "IMPDMCheckInvLevelService", "isexist", new Object[]{orgId, materialIds});
    }

    /**
     * 批量政策校验
     */
    private void checkPolicy() {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject obj = dataEntity.getDataEntity();
            String lotpolicy = obj.getString("lotpolicy");
            int numCycle = sign(obj.get(DYNAMIC_CYCLE));
            int numFix = sign(obj.get(FIXED_PERIOD));
            int numSpec = sign(obj.get(SPEC_PERIOD));
            // A period-lot record needs exactly one of the three period fields filled, while
            // direct- and fixed-lot records need none.
            if (POLICY_PERIOD.equals(lotpolicy)) {
                if (numCycle + numFix + numSpec != 1) {
                    addErrorMessage(dataEntity, ResManager.loadKDString("批量政策为周期批量时，固定周期、动态周期、指定周期有且只有一个值。",
                            "MaterialPlanValidator_25", "bd-mpdm-opplugin", new Object[]{}));
                }
            } else if (POLICY_DIRECT.equals(lotpolicy)) {
                if (numCycle + numFix + numSpec != 0) {
                    addErrorMessage(dataEntity, ResManager.loadKDString("批量政策为直接批量时，固定周期、动态周期、指定周期不能赋值。",
                            "MaterialPlanValidator_26", "bd-mpdm-opplugin", new Object[]{}));
                }
            } else if (POLICY_FIX.equals(lotpolicy)) {
                if (numCycle + numFix + numSpec != 0) {
                    addErrorMessage(dataEntity, ResManager.loadKDString("批量政策为固定批量时，固定周期、动态周期、指定周期不能赋值。",
                            "MaterialPlanValidator_27", "bd-mpdm-opplugin", new Object[]{}));
                }
                // Fixed lot also forbids any non-zero minimum or maximum lot size, since sign adds
                // 1 for each one set.
                int min = sign(obj.get("minlotsize"));
                int max = sign(obj.get("maxlotsize"));
                if (min + max != 0) {
                    addErrorMessage(dataEntity, ResManager.loadKDString("批量政策为固定批量时，最小批量、最大批量不能赋值。",
                            "MaterialPlanValidator_28", "bd-mpdm-opplugin", new Object[]{}));
                }
                // Copies batchqty into partitionbase even when errors were just added. On submit,
                // check() has already run, so its partition-base comparisons saw the value from
                // before this copy.
                obj.set("partitionbase", obj.get("batchqty"));
            }
        }
    }

    /**
     * Zero means unset for each lot-size rule here, so a comparison runs only when both values are
     * above zero. Example: min 10 with max 5 fails, but min 10 with max 0 is skipped.
     */
    private void check() {
        for (int i = 0; i < dataEntities.length; i++) {
            DynamicObject obj = dataEntities[i].getDataEntity();
            BigDecimal batchQty = obj.getBigDecimal("batchqty");
            BigDecimal maxLotSize = obj.getBigDecimal("maxlotsize");
            BigDecimal minLotSize = obj.getBigDecimal("minlotsize");
            BigDecimal partitionBase = obj.getBigDecimal("partitionbase");
            if (minLotSize.compareTo(BigDecimal.ZERO) > 0 && maxLotSize.compareTo(BigDecimal.ZERO) > 0 && maxLotSize.compareTo(minLotSize) < 0) {
                addErrorMessage(dataEntities[i], ResManager.loadKDString("最小批量不能大于最大批量。",
                        "MaterialPlanValidator_31", "bd-mpdm-opplugin", new Object[]{}));
            }
            if (maxLotSize.compareTo(BigDecimal.ZERO) > 0 && batchQty.compareTo(BigDecimal.ZERO) > 0 && maxLotSize.compareTo(batchQty) < 0) {
                addErrorMessage(dataEntities[i], ResManager.loadKDString("最大批量不能小于批量数量/取整倍数。",
                        "MaterialPlanValidator_32", "bd-mpdm-opplugin", new Object[]{}));
            }
            // The partition base must lie within [minlotsize, maxlotsize], and each bound applies
            // only when both it and the partition base are positive.
            if (partitionBase.compareTo(BigDecimal.ZERO) > 0 && minLotSize.compareTo(BigDecimal.ZERO) > 0 && partitionBase.compareTo(minLotSize) < 0) {
                addErrorMessage(dataEntities[i], ResManager.loadKDString("分割基数不能小于最小批量。",
                        "MaterialPlanValidator_33", "bd-mpdm-opplugin", new Object[]{}));
            }
            if (partitionBase.compareTo(BigDecimal.ZERO) > 0 && maxLotSize.compareTo(BigDecimal.ZERO) > 0 && partitionBase.compareTo(maxLotSize) > 0) {
                addErrorMessage(dataEntities[i], ResManager.loadKDString("分割基数不能大于最大批量。",
                        "MaterialPlanValidator_34", "bd-mpdm-opplugin", new Object[]{}));
            }

            // 计划方式与最大、最小、再订货点的校验
            String planmode = obj.getString("planmode");
            BigDecimal reorderValue = obj.getBigDecimal("reorderpoint");
            BigDecimal maxValue = obj.getBigDecimal("max");
            BigDecimal minValue = obj.getBigDecimal("min");
            // For plan mode "E" (any case), max and min must each be non-zero when present, and
            // min must be strictly below max, so min 5 with max 5 fails. Other modes require both
            // to be null or zero.
            if ("E".equalsIgnoreCase(planmode)) {
                if (maxValue != null && maxValue.compareTo(BigDecimal.ZERO) == 0) {
                    String maxStockError = ResManager.loadKDString("“计划方式”等于“最大最小库存”，“最大库存”必须大于0。",
                            "MaterialPlanValidator_38", "bd-mpdm-opplugin", new Object[]{});
                    addErrorMessage(dataEntities[i], maxStockError);
                }
                if (minValue != null && minValue.compareTo(BigDecimal.ZERO) == 0) {
                    String minStockError = ResManager.loadKDString("“计划方式”等于“最大最小库存”，“最小库存”必须大于0。",
                            "MaterialPlanValidator_39", "bd-mpdm-opplugin", new Object[]{});
                    addErrorMessage(dataEntities[i], minStockError);
                }
                if (minValue != null && maxValue != null && minValue.compareTo(maxValue) >= 0) {
                    String minMaxStockError = ResManager.loadKDString("“计划方式”等于“最大最小库存”，“最小库存”必须小于“最大库存”。",
                            "MaterialPlanValidator_40", "bd-mpdm-opplugin", new Object[]{});
                    addErrorMessage(dataEntities[i], minMaxStockError);
                }
            } else {
                if ((maxValue != null && maxValue.compareTo(BigDecimal.ZERO) != 0) ||
                        (minValue != null && minValue.compareTo(BigDecimal.ZERO) != 0)) {
                    String minMaxStockEditError = ResManager.loadKDString("“计划方式”不等于“最大最小库存”，“最大库存”、 “最小库存”不可编辑。",
                            "MaterialPlanValidator_41", "bd-mpdm-opplugin", new Object[]{});
                    addErrorMessage(dataEntities[i], minMaxStockEditError);
                }
            }
            // Plan mode "A" needs a non-zero reorder point; any other mode needs it null or zero.
            // A null reorder point passes both branches.
            if ("A".equalsIgnoreCase(planmode)) {
                if (reorderValue != null && reorderValue.compareTo(BigDecimal.ZERO) == 0) {
                    String reorderPointError = ResManager.loadKDString("“计划方式”等于“再订货点”，“再订货点”必须大于0。",
                            "MaterialPlanValidator_42", "bd-mpdm-opplugin", new Object[]{});
                    addErrorMessage(dataEntities[i], reorderPointError);
                }
            } else {
                if (reorderValue != null && reorderValue.compareTo(BigDecimal.ZERO) != 0) {
                    String reorderPointEditError = ResManager.loadKDString("“计划方式”不等于“再订货点”，“再订货点”不可编辑。",
                            "MaterialPlanValidator_43", "bd-mpdm-opplugin", new Object[]{});
                    addErrorMessage(dataEntities[i], reorderPointEditError);
                }
            }

        }
    }

    /**
     * A supply network is only allowed when materialattr is "10060". Any other value, including
     * null, fails when supplynetwork is set.
     */
    private void checkSupplyNetwork() {
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject materialPlan = dataEntity.getDataEntity();
            String materialAttr = materialPlan.getString("materialattr");
            boolean isCollaborativePart = "10060".equals(materialAttr);//判断是否为内协件
            DynamicObject supplyNetwork = materialPlan.getDynamicObject("supplynetwork");
            if (!isCollaborativePart && supplyNetwork != null) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("物料属性不为“内协件”，不能录入供应网络。",
                        "MaterialPlanValidator_30", "bd-mpdm-opplugin", new Object[]{}));
            }
        }
    }
}
