/*
 * Checks replacement-plan data entities when they are submitted. For each entity it checks the
 * rows of the main-material entry and the replacement-material entry, and adds one error message
 * for each rule that a row breaks. Two helper passes walk the rows first. They report errors that
 * belong to a single row, such as a missing auxiliary property or BOM version, a priority clash,
 * inverted dates or overlapping stepped quantities. They also fill maps, keyed by 0-based row
 * index, with each row's priority and a composite material key. validate then compares these maps
 * within and across the two entries. The counts come back in a returned map, while the caller's
 * maps and the priority-count array are filled in place, so they must be created before each pass
 * and read only after it.
 */
package kd.bd.mpdm.opplugin.bombasedata;

import com.alibaba.csp.sentinel.util.StringUtil;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import kd.bd.mpdm.business.mftbom.MFTBomValidateBusiness;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * Runs its checks only for the submit operation. It only adds messages through addErrorMessage and
 * does not change the entities.
 */
public class ReplacePlanValidator extends AbstractValidator {
    @Override
    public void validate() {
        // For any other operation key, validate does nothing.
        final String operate = this.getOperateKey();
        if ("submit".equals(operate)) {
            final ExtendedDataEntity[] objs = this.getDataEntities();
            for (ExtendedDataEntity obj : objs) {
                final DynamicObject dObject = obj.getDataEntity();
                String number = dObject.getString("number");
                DynamicObject createOrgObj = dObject.getDynamicObject("createorg");

                // 校验“主物料”
                DynamicObjectCollection mainEntry = dObject.getDynamicObjectCollection("mainmaterentry");
                // The helper receives count and mainIndex as int values, so they start at 0 and -1
                // and the real results are read back from the returned map.
                int count = 0;
                int[] prioritys = new int[100];
                // mainMap holds row index to composite key (number-id-auxpty-bomversion).
                // mainPriorityMap holds row index to priority, but only for priorities in 0..99.
                Map<Integer, String> mainMap = new HashMap<>(16);
                Map<Integer, Integer> mainPriorityMap = new HashMap<>(16);
                Integer mainIndex = -1;
                // The helper fills mainMap and mainPriorityMap in place and also adds per-row
                // errors for a missing auxiliary property or BOM version.
                Map<String, Integer> mainValMap = mainEntryVal(obj, createOrgObj, mainEntry, mainPriorityMap, mainMap, mainIndex, count, number);
                count = mainValMap.get("count");
                mainIndex = mainValMap.get("mainIndex");
                // Every main row with a priority in the 0..99 range must have the same priority.
                // For example, priorities 1,1,2 give a set of size 2 and raise the error.
                if (!mainPriorityMap.isEmpty()) {
                    Set<Integer> prioritySet = mainPriorityMap.entrySet().stream().map(p -> p.getValue()).collect(Collectors.toSet());
                    if (!prioritySet.isEmpty() && prioritySet.size() > 1) {
                        this.addErrorMessage(obj, String.format(ResManager.loadKDString("“主物料”页签的“优先级”应保持一致。",
                                "ReplacePlanValidator_12", "bd-mpdm-opplugin")));
                    }
                }
                // count is the number of main rows marked as replacement main material. More than
                // one marked row is an error.
                if (count > 1) {
                   this.addErrorMessage(obj, String.format(String.format(ResManager.loadKDString(
                            "“主物料”存在多条被勾选的“替代主料”，请修改。",
                                    "ReplacePlanValidator_13", "bd-mpdm-opplugin")), number));
                }
                // If there is at least one main row but none is marked, the entity is rejected.
                if (count == 0 && mainEntry.size() >= 1) {
                    this.addErrorMessage(obj, String.format(
                            ResManager.loadKDString("“主物料”只能有一条替代主料，请修改。",
                                    "ReplacePlanValidator_14", "bd-mpdm-opplugin"), number));
                }

                // The duplicate-key checks run only when the main entry has two or more rows.
                if (mainEntry.size() > 1 && mainMap.size() > 1) {
                    // mainValue is the key of the marked row, that is, the last marked row when
                    // several are marked.
                    String mainValue = mainMap.get(mainIndex);
                    Integer index = mainIndex;
                    // Collects the 1-based numbers of the other rows whose key equals the marked
                    // row's key. For example, if marked row 0 and row 2 both have key K, the list
                    // is [3].
                    List<Integer> list = mainMap.entrySet().stream().filter(entry -> StringUtil.equals(entry.getValue(), mainValue) && !Objects.equals(entry.getKey(), index)).map(entry -> entry.getKey() + 1).collect(Collectors.toList());
                    if (!list.isEmpty() && list.size() > 0) {
                        this.addErrorMessage(obj, String.format(String.format(ResManager.loadKDString("“主物料”第%1$s行“物料编码”、“辅助属性”、“BOM版本”与“替代主料”重复，请修改。",
                                "ReplacePlanValidator_30", "bd-mpdm-opplugin"), list), number));
                    }

                    // groupingBy is used only for its side effect here: every 0-based index whose
                    // key occurs more than once is added to resultList, and the grouped map itself
                    // is thrown away.
                    List<Integer> resultList = new ArrayList<>(16);
                    mainMap.entrySet().stream()
                            .collect(Collectors.groupingBy(Map.Entry::getValue, Collectors.collectingAndThen(Collectors.toList(), p -> {
                                if (p.size() > 1) {
                                    List<Integer> keyList = p.stream().map(t -> t.getKey()).collect(Collectors.toList());
                                    resultList.addAll(keyList);
                                }
                                return p;
                            })));

                    // Among the rows with a duplicated key, leaving out the marked row, rows that
                    // share a priority are reported. For example, rows 1 and 2 with key K and
                    // priority 3 give rows [2, 3].
                    if (!resultList.isEmpty() && !mainPriorityMap.isEmpty()) {
                        List<Integer> priorityList = new ArrayList<>(16);
                        // This groups by priority alone, so two duplicate-key rows with different
                        // keys from each other but the same priority also land in one group.
                        mainPriorityMap.entrySet().stream().filter(p -> resultList.contains(p.getKey()) && !Objects.equals(p.getKey(), index))
                                .collect(Collectors.groupingBy(Map.Entry::getValue, Collectors.collectingAndThen(Collectors.toList(), p -> {
                                    if (p.size() > 1) {
                                        List<Integer> keyList = p.stream().map(t -> t.getKey() + 1).collect(Collectors.toList());
                                        priorityList.addAll(keyList);
                                    }
                                    return p;
                                })));
                        if (!priorityList.isEmpty()) {
                            List<Integer> resultKey = priorityList.stream().sorted().collect(Collectors.toList());
                            this.addErrorMessage(obj, String.format(String.format(ResManager.loadKDString("“主物料”第%1$s行“优先级”、“物料编码”、“辅助属性”、“BOM版本”重复，请修改。",
                                    "ReplacePlanValidator_31", "bd-mpdm-opplugin"), resultKey), number));
                        }
                    }
                }

                // 校验“替代料”
                DynamicObjectCollection repEntry = dObject.getDynamicObjectCollection("repmaterentry");
                // The same count and array variables are reset for the replacement pass, so
                // nothing from the main pass leaks into it.
                count = 0;
                // prioritys[p] counts the marked replacement rows whose priority p lies in 0..99.
                // repEntryVal increments it through the shared array reference.
                prioritys = new int[100];
                // The first main row's priority is the one that replacement rows may not repeat.
                // When there are no main rows, -1 is used.
                Integer mainPriority = mainEntry.isEmpty() ? -1 : mainEntry.get(0).getInt("priority");
                Map<Integer, String> repMap = new HashMap<>(16);
                // Marked replacement rows go to isrepMap and unmarked ones go to repMap, so each
                // row index appears in exactly one of the two maps.
                Map<Integer, String> isrepMap = new HashMap<>(16);
                Map<Integer, Integer> priorityMap = new HashMap<>(16);
                Map<String, Integer> repValMap = repEntryVal(obj, createOrgObj, repEntry, isrepMap, mainPriority, priorityMap, number, prioritys, count, repMap);
                count = repValMap.get("count");

                // The scan only runs when more than one row is marked. Each priority with two or
                // more marked rows gets its own error naming that priority. For example, marked
                // priorities 2,2,5 report priority 2.
                if (count > 1) {
                    for (int i = 0; i < prioritys.length; i++) {
                        if (prioritys[i] > 1) {
                            this.addErrorMessage(obj, String.format(String.format(ResManager.loadKDString(
                                            "“替代物料”优先级“%1$s”，同一个优先级，有且只能有一个“替代主料”，请修改。", "ReplacePlanValidator_36", "bd-mpdm-opplugin"), i),
                                    number));
                        }
                    }
                }

                if (!repMap.isEmpty() || !isrepMap.isEmpty()) {
                    // mainlist holds the main rows whose key matches any marked replacement row.
                    // repMainlist is only used to require that a match exists on both sides.
                    List<Integer> mainlist = mainMap.entrySet().stream().filter(entry -> isrepMap.containsValue(entry.getValue())).map(entry -> entry.getKey() + 1).sorted().collect(Collectors.toList());
                    List<Integer> repMainlist = isrepMap.entrySet().stream().filter(entry -> mainMap.containsValue(entry.getValue())).map(entry -> entry.getKey() + 1).sorted().collect(Collectors.toList());
                    if (!mainlist.isEmpty() && !repMainlist.isEmpty()) {
                        this.addErrorMessage(obj, String.format(String.format(ResManager.loadKDString(
                                        "“主物料”第%s行“物料编码”、“辅助属性”、“BOM版本”与“替代主料”重复，请修改。",
                                        "ReplacePlanValidator_37", "bd-mpdm-opplugin"), mainlist),
                                number));
                    }

                    // This is the key of the marked main row. Unmarked replacement rows with that
                    // same key are reported by their 1-based row numbers.
                    String mainValue = mainMap.get(mainIndex);
                    List<Integer> replist = repMap.entrySet().stream().filter(entry -> StringUtil.equals(entry.getValue(), mainValue))
                            .map(entry -> entry.getKey() + 1).sorted().collect(Collectors.toList());
                    if (!replist.isEmpty()) {
                        this.addErrorMessage(obj, String.format(String.format(ResManager.loadKDString(
                                        "“替代物料”第%1$s行的“物料编码”、“辅助属性”、“BOM版本”与“主物料”“替代主料”重复，请修改。",
                                        "ReplacePlanValidator_38", "bd-mpdm-opplugin"), replist),
                                number));
                    }

                    // This collects the 0-based indexes of unmarked replacement rows whose key is
                    // repeated, using the same side-effect grouping as the main entry.
                    List<Integer> resultRep = new ArrayList<>(16);
                    repMap.entrySet().stream()
                            .collect(Collectors.groupingBy(Map.Entry::getValue, Collectors.collectingAndThen(Collectors.toList(), p -> {
                                if (p.size() > 1) {
                                    List<Integer> keyList = p.stream().map(t -> t.getKey()).collect(Collectors.toList());
                                    resultRep.addAll(keyList);
                                }
                                return p;
                            })));
                    // Unlike the main-entry check, no row is left out here: any repeated-key
                    // unmarked rows that share a priority are reported together.
                    if (!resultRep.isEmpty() && !priorityMap.isEmpty()) {
                        List<Integer> priorityList = new ArrayList<>(16);
                        priorityMap.entrySet().stream().filter(p -> resultRep.contains(p.getKey()))
                                .collect(Collectors.groupingBy(Map.Entry::getValue, Collectors.collectingAndThen(Collectors.toList(), p -> {
                                    if (p.size() > 1) {
                                        List<Integer> keyList = p.stream().map(t -> t.getKey() + 1).collect(Collectors.toList());
                                        priorityList.addAll(keyList);
                                    }
                                    return p;
                                })));
                        if (!priorityList.isEmpty()) {
                            List<Integer> resultKey = priorityList.stream().sorted().collect(Collectors.toList());
                            this.addErrorMessage(obj, String.format(String.format(ResManager.loadKDString("“替代物料”的第%1$s行的“优先级”、“物料编码”、“辅助属性”、“BOM版本”重复，请修改。",
                                    "ReplacePlanValidator_39", "bd-mpdm-opplugin"), resultKey), number));

                        }
                    }

                    // list holds the unmarked rows whose key equals some marked row's key,
                    // whatever their priorities.
                    List<Integer> list = repMap.entrySet().stream().filter(entry -> isrepMap.containsValue(entry.getValue())).map(entry -> entry.getKey() + 1).collect(Collectors.toList());
                    // isrepList keeps a marked row only when a matching unmarked row also has the
                    // same priority. The error needs both lists to be non-empty.
                    List<Integer> isrepList = isrepMap.entrySet().stream().filter(entry -> {
                        if (repMap.containsValue(entry.getValue())) {
                            AtomicReference<Integer> repKey = new AtomicReference<>();
                            // The return only ends the current lambda call and does not stop
                            // forEach, so repKey ends up as the last unflagged row with the same
                            // key and priority.
                            repMap.entrySet().stream().forEach(repMapEntry -> {
                                if (StringUtil.equals(entry.getValue(), repMapEntry.getValue())
                                        && Objects.equals(priorityMap.get(entry.getKey()), priorityMap.get(repMapEntry.getKey()))) {
                                    repKey.set(repMapEntry.getKey());
                                    return;
                                }
                            });
                            // If no unmarked row matched on both key and priority, repKey stays
                            // null and priorityMap.get(null) gives null, so the row is dropped.
                            Integer key = entry.getKey();
                            Integer entryPriority = priorityMap.get(key);
                            Integer repMapPriority = priorityMap.get(repKey.get());
                            // A flagged row is reported only when an unflagged row with the same
                            // key also has the same priority. Rows whose priority was left out of
                            // priorityMap never match.
                            if (null != entryPriority && null != repMapPriority && entryPriority.equals(repMapPriority)) {
                                return true;
                            }
                        }
                        return false;
                    }).map(entry -> entry.getKey() + 1).collect(Collectors.toList());
                    if (!list.isEmpty() && !isrepList.isEmpty()) {
                        this.addErrorMessage(obj, String.format(String.format(ResManager.loadKDString(
                                        "“替代物料”的第%1$s行的“优先级”、“物料编码”、“辅助属性”、“BOM版本”与“替代物料”第“%2$s”行的“替代主料”重复，请修改。",
                                        "ReplacePlanValidator_40", "bd-mpdm-opplugin"), list, isrepList), number));
                    }

                    // 同一个优先级下有且只能有一条“是否替代”
                    List<Integer> priorityRep = new ArrayList<>(16);
                    // priorityMap is grouped by priority value. A group with no marked row puts
                    // all its rows on the error list. For example, rows 0 and 1 at priority 3,
                    // both unmarked, report [1, 2].
                    if (!priorityMap.isEmpty() && !repMap.isEmpty()) {
                        priorityMap.entrySet().stream().collect(Collectors.groupingBy(Map.Entry::getValue, Collectors.collectingAndThen(Collectors.toList(), entrys -> {
                            if (!entrys.isEmpty()) {
                                // Scanning stops at the first marked row, because one is enough to
                                // satisfy the group.
                                Boolean flage = Boolean.FALSE;
                                for (Map.Entry<Integer, Integer> entry : entrys) {
                                    Integer key = entry.getKey();
                                    if (isrepMap.containsKey(key)) {
                                        flage = Boolean.TRUE;
                                        break;
                                    }
                                }
                                if (!flage) {
                                    List<Integer> keyList = entrys.stream().map(p -> p.getKey() + 1).collect(Collectors.toList());
                                    priorityRep.addAll(keyList);
                                }

                                return entrys;
                            }
                            return entrys;
                        })));
                    }

                    if (!priorityRep.isEmpty()) {
                        List<Integer> resultKey = priorityRep.stream().sorted().collect(Collectors.toList());
                        this.addErrorMessage(obj, String.format(String.format(ResManager.loadKDString("“替代物料”第%1$s行，优先级相同的替代物料，有且只能有一个“替代主料”，请修改。",
                                "ReplacePlanValidator_41", "bd-mpdm-opplugin"), resultKey), number));
                    }

                    // Groups the marked rows by key, giving each key a list of 0-based row indexes
                    // in encounter order.
                    Map<String, List<Integer>> resultMap = isrepMap.entrySet().stream().collect(Collectors.groupingBy(Map.Entry::getValue, Collectors.mapping(p -> p.getKey(), Collectors.toList())));
                    if (!resultMap.isEmpty()) {
                        for (Map.Entry<String, List<Integer>> entry : resultMap.entrySet()) {
                            List<Integer> valueList = entry.getValue();
                            // For each key, prioritySeqMap maps a priority to the 1-based rows
                            // seen so far. Rows without a stored priority all share the null key,
                            // which HashMap accepts.
                            Map<Integer, List<Integer>> prioritySeqMap = new HashMap<>(4);
                            List<Integer> repeatList = new ArrayList<>(2);
                            for (int i = 0; i < valueList.size(); i++) {
                                Integer seq = valueList.get(i);
                                Integer priority = priorityMap.get(seq);
                                // The walk stops at the first repeated priority. repeatList then
                                // holds the earlier row(s) at that priority plus the current row.
                                if (prioritySeqMap.containsKey(priority)) {
                                    List<Integer> seqList = prioritySeqMap.getOrDefault(priority, new ArrayList<>(2));
                                    seqList.add(seq + 1);
                                    repeatList = seqList;
                                    break;
                                } else {
                                    List<Integer> seqList = prioritySeqMap.getOrDefault(priority, new ArrayList<>(2));
                                    seqList.add(seq + 1);
                                    prioritySeqMap.put(priority, seqList);
                                }
                            }
                            if (repeatList.size() > 1) {
                                // Every row in the list except the last is reported against the
                                // last one. For example, marked rows 1,4,6 with priorities 2,5,2
                                // give [2] against 7.
                                List<Integer> resultList = repeatList.subList(0, repeatList.size() - 1);
                                this.addErrorMessage(obj, String.format(String.format(ResManager.loadKDString("“替代物料”的第%1$s行的“优先级”、“物料编码”、“辅助属性”、“BOM版本”与“替代物料”第“%2$s”行的“替代主料”重复，请修改。",
                                        "ReplacePlanValidator_42", "bd-mpdm-opplugin"), resultList, repeatList.get(repeatList.size() - 1), number)));
                            }
                        }
                    }
                }
            }
        }
    }

    // 校验主物料分录，收集优先级与物料键值，返回替代主料数量及其行号
    private Map<String, Integer> mainEntryVal(ExtendedDataEntity obj, DynamicObject createOrgObj, DynamicObjectCollection mainEntry,
                                              Map<Integer, Integer> mainPriorityMap, Map<Integer, String> mainMap, int mainIndex, int count, String number) {
        // count and mainIndex are local copies here. Changing them does not reach the caller
        // except through retMap.
        Map<String, Integer> retMap = new HashMap<>();
        for (int i = 0; i < mainEntry.size(); i++) {
            DynamicObject dynamicObject = mainEntry.get(i);
            // A missing isreplace value counts as not marked.
            Boolean isreplace = dynamicObject.get("isreplace") == null ? false : dynamicObject.getBoolean("isreplace");
            Integer priority = dynamicObject.getInt("priority");
            // Only priorities in 0..99 are recorded. Rows outside that range are left out of the
            // priority-consistency and duplicate checks.
            if (priority != null && priority >= 0 && priority < 100) {
                mainPriorityMap.put(i, priority);
            }
            if (isreplace) {
                count++;
                // When several rows are marked, mainIndex ends as the last marked row.
                mainIndex = i;
            }
            // An empty auxiliary property or BOM version adds an empty segment to the key, so two
            // rows that both leave these fields empty can still match.
            String auxptyStr = "";
            DynamicObject auxpty = dynamicObject.getDynamicObject("auxpty");
            if (auxpty != null) {
                Object objValue = auxpty.get("value");
                if (objValue != null) {
                    auxptyStr = objValue.toString();
                }
            }
            String bomversionId = "";
            DynamicObject bomversion = dynamicObject.getDynamicObject("bomversion");
            if (bomversion != null) {
                bomversionId = bomversion.getString("id");
            }
            String materialId = "";
            // A fresh UUID is the default number, so a row with no material gets a unique key and
            // never counts as a duplicate of another row.
            String materialNumber = getRandString();
            DynamicObject materInfo = dynamicObject.getDynamicObject("material");
            if (materInfo != null) {
                // Both the id and the number are taken from the material's masterid object rather
                // than from the material object itself.
                DynamicObject mater = materInfo.getDynamicObject("masterid");
                materialId = mater.getString("id");
                materialNumber = mater.getString("number");
                // MFTBomValidateBusiness decides, for the creating organisation, whether this
                // material requires an auxiliary property. When it does and none is set, the row
                // gets an error.
                boolean isAuxpMustInput = MFTBomValidateBusiness.isAuxpMustInput(materInfo, null, createOrgObj);
                if (isAuxpMustInput) {
                    if (auxpty == null) {
                        this.addErrorMessage(obj, String.format(String.format(ResManager.loadKDString("“主物料”第%1$s行物料需填写“辅助属性”，请修改。",
                                "ReplacePlanValidator_28", "bd-mpdm-opplugin"), i + 1), number));
                    }
                }
                // The BOM version check runs only for rows that have a material.
                isVersionMustInput(obj, dynamicObject, mater, bomversion, i, materialNumber);
            }
            // Example of a key: number M01, id 100, no auxiliary property and BOM version 7 give
            // "M01-100--7".
            String value = materialNumber + "-" + materialId + "-" + auxptyStr + "-" + bomversionId;
            mainMap.put(i, value);
        }
        retMap.put("count", count);
        retMap.put("mainIndex", mainIndex);
        return retMap;
    }

    // 校验替代物料分录，收集优先级与物料键值，返回替代主料数量
    private Map<String, Integer> repEntryVal(ExtendedDataEntity obj, DynamicObject createOrgObj, DynamicObjectCollection repEntry, Map<Integer, String> isrepMap,
                                             Integer mainPriority, Map<Integer, Integer> priorityMap, String number, int[] prioritys, int count, Map<Integer, String> repMap) {
        // The same by-value pattern applies here: count only reaches the caller through retMap,
        // while prioritys, priorityMap, isrepMap and repMap are filled in place.
        Map<String, Integer> retMap = new HashMap<>();
        for (int i = 0; i < repEntry.size(); i++) {
            DynamicObject dynamicObject = repEntry.get(i);
            Boolean isreplace = dynamicObject.get("isrep") == null ? false : dynamicObject.getBoolean("isrep");
            Integer priority = dynamicObject.getInt("reppriority");
            // A row may not use the main entry's priority. When there are no main rows,
            // mainPriority is -1.
            if (priority != null && priority.equals(mainPriority)) {
                this.addErrorMessage(obj, String.format(String.format(ResManager.loadKDString(
                                "“替代物料”第“%1$s”行“优先级”不能与“主物料”“优先级”相同，请修改。",
                                "ReplacePlanValidator_32", "bd-mpdm-opplugin"), i + 1),
                        number));
            }
            Date repeffectdate = dynamicObject.getDate("repeffectdate");
            Date repinvaliddate = dynamicObject.getDate("repinvaliddate");
            // Dates are compared only when both are set. An equal effective date and expiry date
            // are allowed.
            if (null != repeffectdate && null != repinvaliddate) {
                if (repeffectdate.compareTo(repinvaliddate) > 0) {
                    this.addErrorMessage(obj, String.format(String.format(ResManager.loadKDString(
                                    "“替代物料”第“%1$s”行“生效日期”大于“失效日期”，请修改。",
                                    "ReplacePlanValidator_33", "bd-mpdm-opplugin"), i + 1),
                            number));
                }
            }
            // A priority outside 0..99 is neither recorded nor counted. The bound also keeps the
            // index inside the 100-slot prioritys array.
            if(priority != null&& priority >= 0 && priority < 100){
            	priorityMap.put(i, priority);
            	if (isreplace) {
            		prioritys[priority]++;
            	}
            }
            String auxptyStr = "";
            DynamicObject auxpty = dynamicObject.getDynamicObject("repauxpty");
            if (auxpty != null) {
                Object objValue = auxpty.get("value");
                if (objValue != null) {
                    auxptyStr = objValue.toString();
                }
            }
            String bomversionId = "";
            DynamicObject bomversion = dynamicObject.getDynamicObject("repbomversion");
            if (bomversion != null) {
                bomversionId = bomversion.getString("id");
            }
            String materialId = "";
            String materialNumber = getRandString();
            DynamicObject materInfo = dynamicObject.getDynamicObject("repmaterial");
            if (materInfo != null) {
                DynamicObject mater = materInfo.getDynamicObject("masterid");
                materialId = mater.getString("id");
                materialNumber = mater.getString("number");
                boolean isAuxpMustInput = MFTBomValidateBusiness.isAuxpMustInput(materInfo, null, createOrgObj);
                if (isAuxpMustInput) {
                    if (auxpty == null) {
                        this.addErrorMessage(obj, String.format(String.format(ResManager.loadKDString("“替代物料”第“%1$s”行“辅助属性”必录，请修改。",
                                "ReplacePlanValidator_34", "bd-mpdm-opplugin"), i + 1),
                                number));
                    }
                }
                // The replacement row does this BOM-version check inline instead of calling
                // isVersionMustInput, so the property-name check is not applied here.
                boolean enableVersion = mater.getBoolean("isenablematerialversion");
                if (enableVersion) {
                    if (bomversion == null) {
                        this.addErrorMessage(obj, String.format(String.format(ResManager.loadKDString("“替代物料”第“%1$s”行“BOM版本”必录，请修改。",
                                "ReplacePlanValidator_35", "bd-mpdm-opplugin"), i + 1),
                                number));
                    }
                }

            }
            // This key has the same layout as the main entry's key, which is what lets the two
            // entries be compared directly.
            String value = materialNumber + "-" + materialId + "-" + auxptyStr + "-" + bomversionId;
            // Only marked rows add to count. The returned count is the total number of marked
            // replacement rows.
            if (isreplace) {
                count++;
                isrepMap.put(i, value);
            } else {
                repMap.put(i, value);
            }
            //阶梯用量分录校验
            String entryqtytype = dynamicObject.getString("repqtytype");
            DynamicObjectCollection qtyentry = dynamicObject.getDynamicObjectCollection("qtyentry");
            // The blank and "B" tests are implied by the "C" test, so in effect only usage type C
            // (ignoring case) triggers the stepped-quantity check.
            if(StringUtils.isNotBlank(entryqtytype) && !"B".equalsIgnoreCase(entryqtytype) &&  "C".equalsIgnoreCase(entryqtytype)){
                // A type-C row with no stepped-quantity rows is an error. Otherwise each pair of
                // steps is checked for overlap.
                if(qtyentry != null && qtyentry.size() > 0){
                    qtyEntryValidate(obj, dynamicObject, i);
                }else{
                    this.addErrorMessage(obj, String.format(
                            ResManager.loadKDString("替代物料分录第%1$s行,用量类型为阶梯时,阶梯用量分录不能为空。",
                                    "ReplacePlanValidator_43", "bd-mpdm-opplugin"), i + 1));
                }
            }
        }
        retMap.put("count", count);
        return retMap;
    }

    // 启用物料版本时，主物料必须录入BOM版本
    private void isVersionMustInput(ExtendedDataEntity obj, DynamicObject dynamicObject, DynamicObject mater, DynamicObject bomversion, int i, String materialNumber) {
        // The check runs only when the row type's property list, as text, names both auxpty and
        // bomversion.
        String property = dynamicObject.getDynamicObjectType().getProperties().toString();
        if (property.contains("auxpty") && property.contains("bomversion")) {
            boolean enableVersion = mater.getBoolean("isenablematerialversion");
            if (enableVersion) {
                if (bomversion == null) {
                    // The formatted message gets the row number. The material number is passed to
                    // an outer format call whose pattern is the already formatted text.
                    this.addErrorMessage(obj, String.format(String.format(ResManager.loadKDString("“主物料”第“%1$s”行物料需录入“BOM版本”，请修改。",
                            "ReplacePlanValidator_29", "bd-mpdm-opplugin"), i + 1), materialNumber));
                }
            }

        }
    }

    /**
     * Returns a new random UUID string on each call, used as a placeholder material number that
     * cannot match another row.
     */
    public static String getRandString() {//随机字符串
        UUID uuid = UUID.randomUUID();
        return String.valueOf(uuid);
    }

    /**
     * Compares every pair of stepped-quantity rows once, with n always after m, and adds one error
     * for each overlapping pair. A row that overlaps several others can therefore repeat the same
     * message.
     */
    public void qtyEntryValidate(ExtendedDataEntity obj, DynamicObject entry, int i) {
        DynamicObjectCollection qtyentrys = entry.getDynamicObjectCollection("qtyentry");
        for(int m = 0; m < qtyentrys.size(); m++){
            DynamicObject qtyentry = qtyentrys.get(m);
            BigDecimal qtyentrybatchstartqty = qtyentry.getBigDecimal("qtyentrybatchstartqty");
            BigDecimal qtyentrybatchendqty = qtyentry.getBigDecimal("qtyentrybatchendqty");
            for(int n = m + 1; n < qtyentrys.size();n++){
                DynamicObject qtyentry1 = qtyentrys.get(n);
                BigDecimal qtyentrybatchstartqty1 = qtyentry1.getBigDecimal("qtyentrybatchstartqty");
                BigDecimal qtyentrybatchendqty1 = qtyentry1.getBigDecimal("qtyentrybatchendqty");
                // Ranges are treated as half-open, so ranges that only touch do not overlap. With
                // [0,10] and [10,20], 10 > 10 is false, so there is no error. With [0,10] and
                // [5,20], both tests hold and an error is added.
                if(qtyentrybatchstartqty.compareTo(qtyentrybatchendqty1) < 0 && qtyentrybatchendqty.compareTo(qtyentrybatchstartqty1) > 0){
                    this.addErrorMessage(obj, String.format(
                            ResManager.loadKDString("替代物料分录第%s行，对应阶梯用量出现重叠，请重新配置。",
                                    "ReplacePlanValidator_44", "bd-mpdm-opplugin"), i + 1));
                }
            }
        }
    }

}
