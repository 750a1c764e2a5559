/*
 * Checks BOM expand config entry rows and returns an empty string, or one localized message that
 * lists the failing 1-based row numbers joined with "、". The two duplicate checks share
 * repeatRows, which takes a key read from each row and keeps only non-null keys that occur on more
 * than one row. The config type check walks the rows itself and treats a null config type as an
 * empty string. The methods hold no state and can be called in any order.
 */
package kd.bd.mpdm.business.bomExpandConfig;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;

/**
 * BOM展开配置分录校验：每个方法校验通过时返回空串，否则返回一条提示（行号从1开始，多行以“、”连接）。
 */
public class BomExpandConfigValBusiness {

    /**
     * 类型重复校验：同一BOM类型不能出现在多行。
     *
     * @param entries 分录
     * @return 提示信息
     */
    public String bomTypeRepeatVal(DynamicObjectCollection entries) {
        // The key is the BOM type's primary key; rows without a BOM type give null and never count
        // as duplicates.
        String rows = repeatRows(entries, entry -> {
            DynamicObject bomType = entry.getDynamicObject("bomtype");
            return bomType == null ? null : bomType.getPkValue();
        });
        return rows.isEmpty() ? "" : String.format(ResManager.loadKDString("第%1$s行BOM类型重复。",
                "BomExpandConfigValBusiness_0", "bd-mpdm-business", new Object[0]), rows);
    }

    /**
     * 优先级重复校验：同一优先级不能出现在多行。
     *
     * @param entries 分录
     * @return 提示信息
     */
    public String bomTypePriorityRepeatVal(DynamicObjectCollection entries) {
        // Priority is read raw: a null priority is skipped, but any non-null value, zero included,
        // can repeat.
        String rows = repeatRows(entries, entry -> entry.get("priority"));
        return rows.isEmpty() ? "" : String.format(ResManager.loadKDString("第%1$s行优先级重复。",
                "BomExpandConfigValBusiness_1", "bd-mpdm-business", new Object[0]), rows);
    }

    /**
     * 配置类型校验：分录的配置类型须与所选BOM类型的配置方式一致。
     *
     * @param entries 分录
     * @return 提示信息
     */
    public String cpnfigTypeVal(DynamicObjectCollection entries) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < entries.size(); i++) {
            DynamicObject entry = entries.get(i);
            DynamicObject bomType = entry.getDynamicObject("bomtype");
            // Rows without a BOM type are not checked; a null config type on either side compares
            // as empty, so two missing values match.
            if (bomType != null && !text(entry.getString("configtype")).equals(text(bomType.getString("configtype")))) {
                rows.add(String.valueOf(i + 1));
            }
        }
        return rows.isEmpty() ? "" : String.format(ResManager.loadKDString("第%1$s行配置类型与BOM类型的配置方式不一致。",
                "BomExpandConfigValBusiness_2", "bd-mpdm-business", new Object[0]), String.join("、", rows));
    }

    /**
     * 取值相同（不为空）的各行行号，升序以“、”连接；无重复时为空串。
     */
    private String repeatRows(DynamicObjectCollection entries, Function<DynamicObject, Object> key) {
        // Values are grouped by their text, and LinkedHashMap keeps groups in first-seen order;
        // the final sort makes that order irrelevant to the result.
        Map<String, List<Integer>> rowsByValue = new LinkedHashMap<>();
        for (int i = 0; i < entries.size(); i++) {
            Object value = key.apply(entries.get(i));
            if (value != null) {
                rowsByValue.computeIfAbsent(String.valueOf(value), k -> new ArrayList<>()).add(i + 1);
            }
        }
        // Example: values A, B, A, B, C on rows 1 to 5 give groups A:[1,3], B:[2,4], C:[5]; C is
        // dropped as a single row, the rest flatten to 1,3,2,4 and sort to "1、2、3、4".
        return rowsByValue.values().stream().filter(rows -> rows.size() > 1).flatMap(List::stream)
                .sorted().map(String::valueOf).collect(Collectors.joining("、"));
    }

    /**
     * Turns null into an empty string, so the equals call in cpnfigTypeVal never runs on null.
     */
    private static String text(String value) {
        return value == null ? "" : value;
    }
}
