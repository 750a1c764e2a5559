/*
 * Validates configuration-matrix bills on save and submit by adding error messages to the bills
 * that fail. validate picks the checks from the operation key: save runs saveVal, and submit runs
 * saveVal and then submitVal, so a submitted bill can collect errors from both. saveVal first
 * requires at least one key feature through checkEntryKey, and only when that passes looks for
 * repeated feature values through checkEntryMatrixVal. Every message names the bill by its number
 * field.
 */
package kd.bd.mpdm.opplugin.proConfig;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * @Description 产品配置-配置矩阵
 */
public class ConfigmatrixVal extends AbstractValidator {

    /**
     * Field keys read from the bill header, the feature entry and the matrix entry; the
     * matrix-entry keys are read row by row in checkEntryMatrixVal.
     */
    private static final String ENTRY_FEATURE = "featureentry";
    private static final String ENTRY_MATRIX = "matrixentry";
    private static final String NUMBER = "number";

    private static final String ENTRY_ENTRYKEY = "entrykey";

    private static final String ENTRY_MATRIX_GROUP = "group";
    private static final String ENTRY_MATRIX_FEATURVALUEID = "featurevalueid";
    private static final String ENTRY_MATRIX_FEATURVALUE = "featurevalue";
    private static final String ENTRY_MATRIX_FEATURNAME = "featurevaluename";
    private static final String ENTRY_MATRIX_FEATURCOLID = "featurecolumnid";
    private static final String ENTRY_MATRIX_COLUMNNAME = "columnname";

    @Override
    public void validate() {
        // Any operation key other than save or submit matches no case, so no check runs.
        String operateKey = getOperateKey();
        ExtendedDataEntity[] dataEntities = this.dataEntities;
        switch (operateKey) {
            case "save":
                saveVal(dataEntities);
                break;
            case "submit":
                saveVal(dataEntities);
                // Both methods run whatever the other finds, so one submitted bill can get a save
                // error and an emptiness error.
                submitVal(dataEntities);
                break;
        }
    }

    private void submitVal(ExtendedDataEntity[] dataEntities) {
        if (dataEntities == null) {
            return;
        }
        for (int i = 0; i < dataEntities.length; i++) {
            DynamicObject dataEntity = dataEntities[i].getDataEntity();
            if (dataEntity == null) {
                // A null data entity ends the loop, so entities after it in the array are not
                // checked here.
                break;
            }
            // 单据编号
            String number = dataEntity.getString(NUMBER);
            // 特征
            DynamicObjectCollection featureEntryDOC = dataEntity.getDynamicObjectCollection(ENTRY_FEATURE);
            // 配置矩阵
            DynamicObjectCollection matrixEntryDOC = dataEntity.getDynamicObjectCollection(ENTRY_MATRIX);
            // An error is added only when both collections are null or empty; one populated
            // collection is enough to pass.
            if ((featureEntryDOC == null || featureEntryDOC.isEmpty())
                    && (matrixEntryDOC == null || matrixEntryDOC.isEmpty())) {
                addErrorMessage(dataEntities[i],
                        String.format(ResManager.loadKDString("配置矩阵“%1$s”的“特征”或“配置矩阵”不能为空。",
                                "ConfigmatrixVal_0", "bd-mpdm-opplugin", new Object[0]), number));
                continue;
            }
        }
    }


    private void saveVal(ExtendedDataEntity[] dataEntities) {

        if (dataEntities == null) {
            return;
        }

        for (int i = 0; i < dataEntities.length; i++) {
            DynamicObject dataEntity = dataEntities[i].getDataEntity();
            if (dataEntity == null) {
                // As in submitVal, a null data entity stops the loop for the rest of the array.
                break;
            }

            // 单据编号
            String number = dataEntity.getString(NUMBER);
            DynamicObjectCollection featureEntryDOC = dataEntity.getDynamicObjectCollection(ENTRY_FEATURE);
            // A null feature collection skips the key-feature check; an empty one passes inside
            // checkEntryKey.
            if (featureEntryDOC != null) {
                // When no key feature exists, this bill's matrix rows are not checked, so save
                // adds at most one error per bill.
                if (!checkEntryKey(dataEntities[i], number, featureEntryDOC)) {
                    continue;
                }
            }
            DynamicObjectCollection matrixEntryDOC = dataEntity.getDynamicObjectCollection(ENTRY_MATRIX);
            if (matrixEntryDOC == null) {
                continue;
            }
            // The boolean result is not used here; the added error message is the only outcome.
            checkEntryMatrixVal(dataEntities[i], number, matrixEntryDOC);
        }
    }


    private boolean checkEntryMatrixVal(ExtendedDataEntity dataEntity, String number,
            DynamicObjectCollection matrixEntryDOC) {

        boolean checkFlag = true;
        if (matrixEntryDOC == null) {
            return checkFlag;
        }
        // Maps group to feature column id to values already seen, so a duplicate is found only
        // among rows with the same group and the same column.
        Map<String, Map<Long, Set<String>>> groupValMap = new HashMap<>(8);

        for (DynamicObject matrixEntryDO : matrixEntryDOC) {
            String group = matrixEntryDO.getString(ENTRY_MATRIX_GROUP);
            Map<Long, Set<String>> columnMap = groupValMap.getOrDefault(group, new HashMap<>(8));
            DynamicObject featureColumDO = matrixEntryDO.getDynamicObject(ENTRY_MATRIX_FEATURCOLID);
            // Rows without a feature column share column id 0 and keep an empty feature type, so
            // they are compared with each other and always case-sensitively.
            Long featureColumnID = 0L;
            String featureType = "";
            if (featureColumDO != null) {
                featureColumnID = featureColumDO.getLong("id");
                featureType = featureColumDO.getString("featuretype");
            }
            Long featureValueID = matrixEntryDO.getLong(ENTRY_MATRIX_FEATURVALUEID);
            String featureValue = matrixEntryDO.getString(ENTRY_MATRIX_FEATURVALUE);
            // 特征类型为 A 时特征值不区分大小写
            if (StringUtils.equals("A", featureType) && StringUtils
                    .isNotEmpty(featureValue)) {
                // Example: with type A, "Red" and "RED" in the same group and column both become
                // "red", so the second row is reported, and the message shows its raw value "RED".
                featureValue = featureValue.toLowerCase();
            }
            String featureName = matrixEntryDO.getString(ENTRY_MATRIX_FEATURNAME);
            String featureColumn = matrixEntryDO.getString(ENTRY_MATRIX_COLUMNNAME);
            Set<String> valueSet = columnMap.getOrDefault(featureColumnID, new HashSet<>(8));
            // Empty values are never reported as duplicates, even though they are still added to
            // the set.
            if (StringUtils.isNotEmpty(featureValue) && valueSet.contains(featureValue)) {
                if (StringUtils.equals("A", featureType)) {
                    addErrorMessage(dataEntity,
                            String.format(
                                    ResManager.loadKDString("配置矩阵“%1$s”的矩阵列“%2$s”中特征值“%3$s”不可重复（不区分大小写）。",
                                            "ConfigmatrixVal_2", "bd-mpdm-opplugin", new Object[0]), number, featureColumn,
                                    matrixEntryDO.getString(ENTRY_MATRIX_FEATURVALUE)));
                } else {
                    addErrorMessage(dataEntity,
                            String.format(
                                    ResManager.loadKDString("配置矩阵“%1$s”的矩阵列“%2$s”中特征值“%3$s”不可重复。",
                                            "ConfigmatrixVal_1", "bd-mpdm-opplugin", new Object[0]), number, featureColumn,
                                    matrixEntryDO.getString(ENTRY_MATRIX_FEATURVALUE)));
                }
                checkFlag = false;
                // Only the first duplicate in the whole matrix is reported; the rows after it are
                // not checked.
                break;
            } else {
                valueSet.add(featureValue);
                // Maps made by getOrDefault are stored only here, so a group's map exists from its
                // first non-duplicate row on.
                columnMap.put(featureColumnID, valueSet);
                groupValMap.put(group, columnMap);
            }

        }
        return checkFlag;
    }

    private boolean checkEntryKey(ExtendedDataEntity dataEntity, String number,
            DynamicObjectCollection featureEntryDOC) {

        boolean checkFlag = true;
        // No feature rows means no key-feature requirement here; the all-empty case is left to
        // submitVal on submit.
        if (featureEntryDOC == null || featureEntryDOC.isEmpty()) {
            return checkFlag;
        }
        int count = 0;
        // 判断是否至少包含一个关键特征
        for (DynamicObject featureDO : featureEntryDOC) {
            // Null rows are skipped and do not count as key features.
            if (featureDO == null) {
                continue;
            }
            boolean entryKey = featureDO.getBoolean(ENTRY_ENTRYKEY);
            if (entryKey) {
                count++;
            }
        }
        // Example: three feature rows all with entrykey false give count 0, so one error is added
        // and false is returned, which makes saveVal skip the matrix check.
        if (count == 0) {
            addErrorMessage(dataEntity,
                    String.format(ResManager
                            .loadKDString("配置矩阵“%1$s”的特征中需至少包含一个关键特征。", "ConfigmatrixVal_3",
                                    "bd-mpdm-opplugin", new Object[0]),
                            number));
            checkFlag = false;
        }
        return checkFlag;
    }
}
