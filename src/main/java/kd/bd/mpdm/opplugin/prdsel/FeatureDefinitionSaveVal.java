/*
 * Checks feature definition records before they are saved and reports every problem through
 * addErrorMessage instead of stopping at the first one. validate() first runs featureSaveValidate
 * on each record. That method checks the code format, then checks for repeated configuration
 * rules, then checks feature values by type, length and precision. After that, validate() checks
 * on the first record that at most one tree row is preferred and that entry values are unique. The
 * order matters: the numeric check can rewrite entryvalue with trailing zeros before uniquenessVal
 * compares those same strings.
 */
package kd.bd.mpdm.opplugin.prdsel;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * Runs as a save validator; the class keeps no state between calls apart from the pattern and
 * field-name constants.
 */
public class FeatureDefinitionSaveVal extends AbstractValidator {
    // 非负实数校验
    private static String REGEX = "^(\\+)?\\d+(\\.\\d+)?$";

    /**
     * Matches an optional leading minus, digits, and an optional fraction: "-2.50" passes, but
     * "+2" fails because a plus sign is not accepted here.
     */
    private static String LOSS_REGEX = "^(-?\\d+)(\\.\\d+)?$";

    /**
     * Value of fieldname that requires feature type C.
     */
    private static final String AUXPROP = "auxprop";

    /**
     * This value and the next are the usage fields that require feature type B.
     */
    private static final String ENTRY_QYTY_NUMBERATOR = "entryqtynumerator";

    private static final String ENTRY_QYTY_DENOMINATOR = "entryqtydenominator";

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        // With no records there is nothing to check, so no message is added.
        if (dataEntities == null || dataEntities.length <= 0) {
            return;
        }
        featureSaveValidate(dataEntities);
        // Only the first record's tree entries are checked here, and preferred rows are counted by
        // primary key.
        DynamicObjectCollection collection = dataEntities[0].getDataEntity().getDynamicObjectCollection("treeentryentity");
        ArrayList<Long> list = new ArrayList<>(10);
        for (DynamicObject entryObj : collection) {
            boolean isDefualt = entryObj.getBoolean("isdefaultvalue");
            if (isDefualt) {
                list.add(Long.parseLong(entryObj.getPkValue().toString()));
            }
            // The count is tested inside the loop, so the method returns as soon as a second
            // preferred row appears; in that case the uniqueness message for the same record is
            // never added.
            if (list.size() > 1) {
                addErrorMessage(dataEntities[0],
                        ResManager.loadKDString(
                                "同一层级的特征值仅允许一行分录设置为首选。", "FeatureDefinitionSaveVal_0", "bd-mpdm-opplugin"));
                return;
            }
        }
        // Runs only when at most one preferred row was found above.
        if (!uniquenessVal(dataEntities[0])) {
            addErrorMessage(dataEntities[0],
                    ResManager.loadKDString(
                            "特征值应唯一，不区分大小写。", "FeatureDefinitionSaveVal_1", "bd-mpdm-opplugin"));
        }
    }

    private void featureSaveValidate(ExtendedDataEntity[] dataEntities) {
        // Allows letters, digits, underscore and hyphen; the lookaheads reject codes made only of
        // digits or only of underscores. For example, "123" and "__" fail, while "A-1" passes.
        String regex = "^(?![0-9]+$)(?![_]+$)[A-Za-z0-9_-]+$";
        for (int i = 0; i < dataEntities.length; i++) {
            DynamicObject dataEntity = dataEntities[i].getDataEntity();
            String number = dataEntity.getString("number");
            if (!Pattern.matches(regex, number)) {
                addErrorMessage(dataEntities[i], ResManager.loadKDString("“编码”只可以输入字母、阿拉伯数字+下划线“_”+“-”，且不能输入纯数字、纯下划线或纯“-”。",
                        "FeatureDefinitionSaveVal_2", "bd-mpdm-opplugin"));
            } else {
                // The entry checks run only for records whose code passed, so a bad code produces
                // just one message for that record.
                DynamicObjectCollection configEntryDOC = dataEntity.getDynamicObjectCollection("configentity");
                this.configEntryValidata(dataEntities[i], configEntryDOC, "featurerule");
                DynamicObjectCollection treeEntryDOC = dataEntity.getDynamicObjectCollection("treeentryentity");
                this.featureValueValidata(dataEntities[i], treeEntryDOC);
            }
        }
    }

    /**
     * 特征值校验
     *
     * @param dataEntity    特征定义实体
     * @param featureValues 特征值
     */
    private void featureValueValidata(ExtendedDataEntity dataEntity, DynamicObjectCollection featureValues) {
        // A missing collection skips both the header checks and the row checks.
        if (featureValues == null) {
            return;
        }
        DynamicObject featureDef = dataEntity.getDataEntity();
        // 编码
        String number = featureDef.getString("number");
        // 特征值类型
        String featureType = featureDef.getString("featuretype");
        // 长度
        int len = featureDef.getInt("length");
        // 精度
        int precision = featureDef.getInt("precision");
        // 允许录入多值
        boolean isAllowMulValue = featureDef.getBoolean("isallowmulvalue");
        // 允许录入负值
        boolean isAllownegative = featureDef.getBoolean("isallownegative");
        // A：字符；校验长度
        if ("A".equals(featureType)) {
            // Character length must fall in (0,100]; it is also the per-row limit used further
            // down.
            if (len <= 0 || len > 100) {
                addErrorMessage(dataEntity, String.format(
                        ResManager.loadKDString(
                                "特征定义“%1$s”的特征值类型为字符，长度必须指定且范围在(0,100]之间。",
                                "FeatureDefinitionSaveVal_3",
                                "bd-mpdm-opplugin"), number));
            }
        } else if ("B".equals(featureType)) {
            // B：数值；校验精度
            if (precision < 0 || precision > 10) {
                addErrorMessage(dataEntity, String.format(
                        ResManager.loadKDString(
                                "特征定义“%1$s”的特征值类型为数值时，精度必须指定且范围在[0,10]之间的整数。",
                                "FeatureDefinitionSaveVal_21",
                                "bd-mpdm-opplugin"), number));
            }
        }
        // 关联字段
        String fieldName = featureDef.getString("fieldname");
        // A fieldname of auxprop demands type C, and either usage field demands type B; at most
        // one of these two messages can be added.
        if (AUXPROP.equals(fieldName) && !"C".equals(featureType)) {
            addErrorMessage(dataEntity, String.format(
                    ResManager.loadKDString(
                            "特征定义“%1$s”的关联字段为辅助属性，特征值类型必须为辅助属性。",
                            "FeatureDefinitionSaveVal_10",
                            "bd-mpdm-opplugin"), number));
        } else if ((ENTRY_QYTY_NUMBERATOR.equals(fieldName)
                || ENTRY_QYTY_DENOMINATOR.equals(fieldName))
                && !"B".equals(featureType)) {
            // 关联字段为“用量分子”或“用量分母”时，特征值类型必须为数值
            addErrorMessage(dataEntity, String.format(
                    ResManager.loadKDString(
                            "特征定义“%1$s”的关联字段为用量分子或用量分母，特征值类型必须为数值。",
                            "FeatureDefinitionSaveVal_11",
                            "bd-mpdm-opplugin"), number));
        }

        // Set by the first preferred row, so each later preferred row adds its own message.
        boolean isDefaultV = false;
        for (DynamicObject featureValRow : featureValues) {
            if (featureValRow == null) {
                continue;
            }
            String entryValue = featureValRow.getString("entryvalue");
            String entryValueName = featureValRow.getString("entryvaluename");
            int seq = featureValRow.getInt("seq");
            boolean isDefaultValue = featureValRow.getBoolean("isdefaultvalue");
            // 特征值的默认首选只能有一个
            if (isDefaultValue) {
                if (!isDefaultV) {
                    isDefaultV = true;
                } else {
                    addErrorMessage(dataEntity, String.format(
                            ResManager.loadKDString(
                                    "特征定义“%1$s”的“特征值”只能有一个首选。",
                                    "FeatureDefinitionSaveVal_18",
                                    "bd-mpdm-opplugin"), number, seq));
                }
            }
            // For type A, both value and name are required, and the value may not be longer than
            // length. With length 5, "ABCDEF" (6 characters) is reported.
            if ("A".equals(featureType)) {
                if (StringUtils.isEmpty(entryValue) || StringUtils.isEmpty(entryValueName)) {
                    addErrorMessage(dataEntity, String.format(
                            ResManager.loadKDString(
                                    "特征定义“%1$s”的“特征值类型”为字符时，特征值分录第%2$s行“特征值”和“特征值名称”不能为空。",
                                    "FeatureDefinitionSaveVal_5",
                                    "bd-mpdm-opplugin"), number, seq));
                } else {
                    if (entryValue.length() > len) {
                        addErrorMessage(dataEntity, String.format(
                                ResManager.loadKDString(
                                        "特征定义“%1$s”的“特征值类型”为字符，特征值分录第%2$s行“特征值”长度不得超过%3$s。",
                                        "FeatureDefinitionSaveVal_9",
                                        "bd-mpdm-opplugin"), number, seq, len));
                    }
                }
            } else if ("B".equals(featureType)) {
                // Numeric rows must leave the name empty; this is checked separately from the
                // value, so one row can get both messages.
                if (StringUtils.isNotEmpty(entryValueName)) {
                    addErrorMessage(dataEntity, String.format(
                            ResManager.loadKDString(
                                    "特征定义“%1$s”的特征值类型为数值，特征值分录第%2$s行“特征值名称”不可录入。",
                                    "FeatureDefinitionSaveVal_6",
                                    "bd-mpdm-opplugin"), number, seq));
                }
                if (StringUtils.isNotEmpty(entryValue)) {
                    // Only one of the two patterns applies, depending on whether negatives are
                    // allowed. A mismatch skips the decimal-place check and the required check for
                    // that row.
                    if (isAllownegative && !Pattern.matches(LOSS_REGEX, entryValue)) {
                        addErrorMessage(dataEntity,
                                String.format(ResManager.loadKDString(
                                                "特征定义“%1$s”的特征值类型为数值，精度为%2$s；请注意，"
                                                        + "特征值不能为负数；特征值分录第%3$s行“特征值”精度有误，请重新输入。",
                                                "FeatureDefinitionSaveVal_22",
                                                "bd-mpdm-opplugin"), number, precision,
                                        seq));
                        continue;
                    }
                    if (!isAllownegative && !Pattern.matches(REGEX, entryValue)) {
                        addErrorMessage(dataEntity,
                                String.format(ResManager.loadKDString(
                                                "特征定义“%1$s”的特征值类型为数值，精度为%2$s；请注意，"
                                                        + "特征值不能为负数；特征值分录第%3$s行“特征值”精度有误，请重新输入。",
                                                "FeatureDefinitionSaveVal_23",
                                                "bd-mpdm-opplugin"), number, precision,
                                        seq));
                        continue;
                    }
                    // Takes the text after the first dot, and only when the dot is not the first
                    // character: "12.345" gives "345", and "12" gives "".
                    String sub = entryValue.indexOf(".") > 0 ? entryValue.substring(entryValue.indexOf(".") + 1,
                            entryValue.length()) : "";
                    // Too many decimal places is reported, never rounded. With precision 2,
                    // "12.345" has 3 decimals and is rejected.
                    if (StringUtils.isNotEmpty(sub) && sub.length() > precision) {
                        addErrorMessage(dataEntity, String.format(
                                ResManager.loadKDString(
                                        "特征定义“%1$s”的特征值类型为数值且精度为%2$s，特征值分录第%3$s行“特征值”精度有误，请输入正确的“特征值”。",
                                        "FeatureDefinitionSaveVal_7",
                                        "bd-mpdm-opplugin"), number, precision, seq));
                    } else if ((StringUtils.isEmpty(sub) && precision > 0)
                            || (StringUtils.isNotEmpty(sub) && sub.length() < precision)) {
                        // 如果录入值小数位数小于当前特征定义的精度,补齐,比如特征定义精度为8位小数,录入值只有7位小数,补齐
                        BigDecimal value = new BigDecimal(entryValue);
                        // Since the scale only grows here, setScale needs no rounding. With
                        // precision 3, "12.5" becomes "12.500"; with precision 2, "7" becomes
                        // "7.00".
                        BigDecimal scaleValue = value.setScale(precision);
                        // Writes the padded value back into the row as text, which replaces the
                        // string the user entered.
                        featureValRow.set("entryvalue", scaleValue.toPlainString());
                    }
                } else {
                    // A numeric row with an empty value is reported here and again by the required
                    // check below.
                    addErrorMessage(dataEntity, String.format(
                            ResManager.loadKDString(
                                    "特征定义“%1$s”的特征值类型为数值，精度为%2$s；特征值分录第%3$s行“特征值”必须为数值。",
                                    "FeatureDefinitionSaveVal_8",
                                    "bd-mpdm-opplugin"), number, precision, seq));
                }
            }
            // This applies to every feature type, including C, and treats a value of only spaces
            // as empty.
            if (entryValue == null || StringUtils.isEmpty(entryValue.trim())) {
                addErrorMessage(dataEntity, String.format(
                        ResManager.loadKDString(
                                "特征定义“%1$s”的特征值分录，特征值分录第%2$s行“特征值”必录。",
                                "FeatureDefinitionSaveVal_19",
                                "bd-mpdm-opplugin"), number, seq));
            }
        }
    }

    /**
     * 特征定义配置规则|特征值配置规则校验
     *
     * @param dataEntity   特征定义实体
     * @param configEntryDOC 特征定义配置规则|特征值配置规则
     * @param fieldName    字段名称
     */
    private void configEntryValidata(ExtendedDataEntity dataEntity, DynamicObjectCollection configEntryDOC,
                                     String fieldName) {
        // A missing collection means there are no rules to compare.
        if (configEntryDOC == null) {
            return;
        }
        // Holds rule ids already seen: the first row for an id is accepted, and each later row
        // with that id is reported with its own seq and the rule number.
        Set<Long> ruleSet = new HashSet<>(4);
        for (DynamicObject configDO : configEntryDOC) {
            if (configDO == null) {
                continue;
            }
            DynamicObject featureRuleDO = configDO.getDynamicObject(fieldName);
            // Rows with no rule selected are skipped and do not count as repeats.
            if (featureRuleDO == null) {
                continue;
            }
            long featureRulePK = featureRuleDO.getLong("id");
            int ruleSeq = configDO.getInt("seq");
            String ruleNumber = featureRuleDO.getString("number");
            if (ruleSet.contains(featureRulePK)) {
                // The message is chosen by the field name passed in, so the same loop can report
                // on configuration rules or on feature value rules.
                if (StringUtils.equals("featurerule", fieldName)) {
                    addErrorMessage(dataEntity, String.format(
                            ResManager.loadKDString(
                                    "配置规则第%1$s行中的配置规则%2$s重复，请修改。",
                                    "FeatureDefinitionSaveVal_14",
                                    "bd-mpdm-opplugin"),
                            ruleSeq, ruleNumber));
                } else {
                    addErrorMessage(dataEntity, String.format(
                            ResManager.loadKDString(
                                    "特征值第%1$s行中的配置规则%2$s重复，请修改。",
                                    "FeatureDefinitionSaveVal_15",
                                    "bd-mpdm-opplugin"),
                            ruleSeq, ruleNumber));
                }
                // The id is already in the set, so the loop moves on without adding it again.
                continue;
            }
            ruleSet.add(featureRulePK);
        }
    }

    /**
     * 特征值唯一性校验，字符类型不区分大小写
     */
    private boolean uniquenessVal(ExtendedDataEntity dataEntitie) {
        // Starts as unique and turns false at the first value that repeats.
        boolean flag = true;
        DynamicObjectCollection collection = dataEntitie.getDataEntity().getDynamicObjectCollection("treeentryentity");
        String featureType = dataEntitie.getDataEntity().getString("featuretype");
        // No rows, or an empty collection, counts as unique.
        if (collection == null || collection.isEmpty()) {
            return flag;
        } else {
            // The set compares values by equals, so a null entryvalue is stored like any other
            // value; two rows both holding null count as a repeat.
            Set<Object> valSet = new HashSet<>();
            for (DynamicObject e : collection) {
                Object entryVal = e.get("entryvalue");
                // A为字符类型格式化下
                if (StringUtils.equals("A", featureType) && entryVal != null) {
                    entryVal = entryVal.toString().toLowerCase();
                }
                if (!valSet.contains(entryVal)) {
                    valSet.add(entryVal);
                } else {
                    flag = false;
                    // Stops at the first repeat, because one message per record is enough.
                    break;
                }
            }
            return flag;
        }
    }
}
