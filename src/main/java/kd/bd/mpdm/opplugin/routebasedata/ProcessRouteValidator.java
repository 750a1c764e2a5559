/*
 * Validates process-route documents for the operation being run and reports problems through
 * addErrorMessage. Save checks only the header's required fields. Submit and submitandnew also
 * check the sequence, operation, resource and activity rows. They reject a route whose uniqueness
 * key already belongs to a stored route in status B or C, or to an earlier accepted route of the
 * same batch. Delete and unaudit look for engineering-change bills that reference the routes, and
 * unaudit may also check edit locks. The six key sets and the work-center cache are instance
 * fields, shared by every route this validator instance handles.
 */
package kd.bd.mpdm.opplugin.routebasedata;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bd.mpdm.common.bomcache.BomUtils;
import kd.bd.mpdm.common.consts.ExistRouteEntity;
import kd.bd.mpdm.common.utils.PdmParamSetHelper;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Description: 工艺路线基础数据-校验
 */
public class ProcessRouteValidator extends AbstractValidator {

    /**
     * 保存的工艺路线，A类型主路线集合
     */
    private Set<String> aMainSet = new HashSet<String>();
    /**
     * 保存的工艺路线，B类型主路线集合
     */
    private Set<String> bMainSet = new HashSet<String>();
    /**
     * 保存的工艺路线，C类型主路线集合
     */
    private Set<String> cMainSet = new HashSet<String>();
    /**
     * 保存的工艺路线，A类型次路线集合
     */
    private Set<String> aReplaceSet = new HashSet<String>();
    /**
     * 保存的工艺路线，B类型次路线集合
     */
    private Set<String> bReplaceSet = new HashSet<String>();
    /**
     * 保存的工艺路线，C类型次路线集合
     */
    private Set<String> cReplaceSet = new HashSet<String>();

    /**
     * key 工作中心id
     * value key 工序活动编码
     *       value 工艺路线控制（processroutecontrol 为 1 时为 true）
     */
    private Map<Object, Map<Object, Boolean>> workCenterMap = new HashMap<>();

    @Override
    public void validate() {
        // Submit and submitandnew run the same full check through checkData; any operation key not
        // listed here adds no errors.
        String operate = getOperateKey();
        switch (operate) {
            case "save":
            	checkSaveData();
            	break;
            case "submitandnew":
                checkData();
                break;
            case "submit":
                checkData();
                break;
            case "delete":
            	checkDeleteData();
            	break;
            case "unaudit":
            	checkUnAuditData();
            	break;
            default:
                break;
        }
    }

    /**
     * Checks the header of one route. On submit and submitandnew it also checks uniqueness against
     * stored routes (existRoute) and against routes of the same batch already accepted (the six
     * sets). Returns true if any error was added. It also writes "ismain" and "type" into param,
     * which checkData reads right after this call, so param only ever holds the latest route's
     * values. When existRoute is null the uniqueness part is skipped.
     */
    private boolean checkHeadData(ExtendedDataEntity entity, Map<String, String> param, ExistRouteEntity existRoute) {
        boolean isError = false;
        DynamicObject obj = entity.getDataEntity();
        // Number and name are required for every process type. isNull treats a blank or
        // whitespace-only string as missing, so a number of "  " fails too.
        if (isNull(obj.getString("number"))) {
            addErrorMessage(entity, String.format(ResManager.loadKDString("请填写“工艺路线编码”。", "ProcessRouteValidator_55", "bd-mpdm-opplugin", new Object[0])));
            isError = true;
        }
        if (isNull(obj.getString("name"))) {
            addErrorMessage(entity, String.format(ResManager.loadKDString("工艺路线名称不能为空。", "ProcessRouteValidator_117", "bd-mpdm-opplugin", new Object[0])));
            isError = true;
        }
        // Type A returns at once when the material is missing, because the key building further
        // down reads the material's primary key; type B does the same for the material control
        // group. A missing unit only records the error and lets checking continue. A process type
        // other than A, B or C gets no type-specific check here.
        if ("A".equals(obj.getString("processtype"))) {
            if (isNull(obj.getDynamicObject("material"))) {
                addErrorMessage(entity, String.format(ResManager.loadKDString("物料不能为空。", "ProcessRouteValidator_118", "bd-mpdm-opplugin", new Object[0])));
                isError = true;
                // Returning early leaves param untouched for this route; checkData never reads
                // param for a route whose header failed.
                return isError;
            }
        } else if ("B".equals(obj.getString("processtype"))) {
            if (isNull(obj.getDynamicObject("unit"))) {
                addErrorMessage(entity, String.format(ResManager.loadKDString("默认计量单位不能为空。", "ProcessRouteValidator_119", "bd-mpdm-opplugin", new Object[0])));
                isError = true;
            }
            if (isNull(obj.getDynamicObject("materialgroup"))) {
                addErrorMessage(entity, String.format(ResManager.loadKDString("物料控制组不能为空。", "ProcessRouteValidator_120", "bd-mpdm-opplugin", new Object[0])));
                isError = true;
                return isError;
            }
        } else if ("C".equals(obj.getString("processtype"))) {
            if (isNull(obj.getDynamicObject("unit"))) {
                addErrorMessage(entity, String.format(ResManager.loadKDString("默认计量单位不能为空。", "ProcessRouteValidator_119", "bd-mpdm-opplugin", new Object[0])));
                isError = true;
            }
        }

        // Only submit and submitandnew reach the uniqueness checks. Save returns here after
        // recording ismain and type in param.
        String operateKey = this.getOperateKey();
        if (!"submit".equals(operateKey) && !"submitandnew".equals(operateKey)) {
            // setParam records the same ismain and type pairs the uniqueness branches below would
            // write, so param reflects this route on the save path as well.
            setParam(param, obj);
            return isError;
        }
        //与已存在的工艺路线校验唯一性
        if (existRoute != null) {
            // Key layout: creating-org primary key, then the route version name or "0", then the
            // WBS primary key or "0", then the type-specific parts, joined with no separator.
            // getRouteByDatabase and checkData build the same string in the same order, so a
            // change here must be mirrored there or lookups stop matching. Example: org 100,
            // version "V1", no WBS, material 200 and no auxiliary property give "100V102000".
            StringBuilder key = new StringBuilder();
            key.append(obj.getDynamicObject("createorg").getPkValue());
            key.append(obj.getDynamicObject("routeversion") == null ? "0"
                    : obj.getDynamicObject("routeversion").getString("name"));
            // wbsPk is reused when the non-main keys are rebuilt further down.
            String wbsPk = obj.getDynamicObject("wbs") != null ? obj.getDynamicObject("wbs").getPkValue() + "" : "0";
            key.append(wbsPk);
            // The route's own id lets validateMainAUnique ignore a stored record that is this same
            // route being submitted again.
            long routePkV = obj.getLong("id");
            // For main routes the stored records are checked first and the batch set second; the
            // else-if means at most one duplicate message is added.
            if (obj.getBoolean("ismainprocess")) {
                param.put("ismain", "1");
                if ("A".equals(obj.getString("processtype"))) {
                    param.put("type", "A");
                    key.append(obj.getDynamicObject("material").getPkValue());
                    key.append(obj.getDynamicObject("auxproperty") == null ? "0"
                            : obj.getDynamicObject("auxproperty").getPkValue());
                    if (validateMainAUnique(existRoute.getMainAMap(), key.toString(), routePkV)) {
                        addErrorMessage(entity,
                                String.format(ResManager.loadKDString("工艺类型“物料”的当前版本已存在相同物料、辅助属性和WBS的主工艺路线。", "ProcessRouteValidator_121", "bd-mpdm-opplugin", new Object[0])));
                        isError = true;
                    } else if (this.aMainSet.contains(key.toString())) {
                        addErrorMessage(entity, ResManager.loadKDString("工艺类型“物料”的已存在相同物料，且具有相同辅助属性和WBS的主工艺路线。", "ProcessRouteValidator_178", "bd-mpdm-opplugin", new Object[0]));
                        isError = true;
                    }

                } else if ("B".equals(obj.getString("processtype"))) {
                    param.put("type", "B");
                    key.append(obj.getDynamicObject("materialgroup").getPkValue());
                    if (validateMainAUnique(existRoute.getMainBMap(), key.toString(), routePkV)) {
                        addErrorMessage(entity,
                                String.format(ResManager.loadKDString("工艺类型“物料组”的当前版本已存在相同WBS和物料控制组的主工艺路线。", "ProcessRouteValidator_123", "bd-mpdm-opplugin", new Object[0])));
                        isError = true;
                    } else if (this.bMainSet.contains(key.toString())) {
                        addErrorMessage(entity, ResManager.loadKDString("工艺类型“物料组”的已存在相同WBS和物料控制组的主工艺路线。", "ProcessRouteValidator_179", "bd-mpdm-opplugin", new Object[0]));
                        isError = true;
                    }
                } else {
                    param.put("type", "C");
                    // A missing route group contributes "0", so every general route without a
                    // group in the same org, version and WBS shares one key.
                    key.append(obj.getDynamicObject("group") == null ? "0"
                            : obj.getDynamicObject("group").getPkValue().toString());
                    if (validateMainAUnique(existRoute.getMainCMap(), key.toString(), routePkV)) {
                        addErrorMessage(entity,
                                String.format(ResManager.loadKDString("工艺类型“通用”的当前版本、WBS和工艺路线分组下已存在主工艺路线。", "ProcessRouteValidator_125", "bd-mpdm-opplugin", new Object[0])));
                        isError = true;
                    } else if (this.cMainSet.contains(key.toString())) {
                        addErrorMessage(entity, ResManager.loadKDString("工艺类型“通用”的已存在相同WBS和物料控制组的主工艺路线。", "ProcessRouteValidator_239", "bd-mpdm-opplugin", new Object[0]));
                        isError = true;
                    }
                }
            } else {
                // Non-main routes need a replacement number because it becomes part of their key;
                // without one the method returns before any key is built.
                param.put("ismain", "0");
                if (isNull(obj.getDynamicObject("routereplace"))) {
                    addErrorMessage(entity, ResManager.loadKDString("非主工艺路线,替代号不能为空。", "ProcessRouteValidator_176", "bd-mpdm-opplugin", new Object[0]));
                    isError = true;
                    return isError;
                }
                if ("A".equals(obj.getString("processtype"))) {
                    param.put("type", "A");
                    key.append(obj.getDynamicObject("material").getPkValue().toString());
                    key.append(obj.getDynamicObject("auxproperty") == null ? "0"
                            : obj.getDynamicObject("auxproperty").getPkValue().toString());
                    // setLength(0) discards what was appended just above. The key is then rebuilt
                    // with the replacement number placed right after the WBS part, matching the
                    // non-main layout in getRouteByDatabase. Example: org 100, version "V1", no
                    // WBS, replacement 7, material 200 and no auxiliary property give
                    // "100V1072000".
                    key.setLength(0);
                    key.append(obj.getDynamicObject("createorg").getPkValue().toString());
                    key.append(obj.getDynamicObject("routeversion") == null ? "0"
                            : obj.getDynamicObject("routeversion").getString("name"));
                    key.append(wbsPk);
                    key.append(obj.getDynamicObject("routereplace").getPkValue().toString());
                    key.append(obj.getDynamicObject("material").getPkValue().toString());
                    key.append(obj.getDynamicObject("auxproperty") == null ? "0"
                            : obj.getDynamicObject("auxproperty").getPkValue().toString());

                    // Non-main routes test the batch set before the stored records, the reverse of
                    // the main-route order; either hit adds exactly one message.
                    if (this.aReplaceSet.contains(key.toString())) {
                        addErrorMessage(entity, ResManager.loadKDString("工艺类型“物料”的本次已存在相同物料、辅助属性和WBS的替代工艺路线。", "ProcessRouteValidator_180", "bd-mpdm-opplugin", new Object[0]));
                        isError = true;
                    } else if (validateMainAUnique(existRoute.getNoMainAMap(), key.toString(), routePkV)) {
                        addErrorMessage(entity, ResManager.loadKDString("工艺类型“物料”的当前版本已存在相同物料、辅助属性和WBS且替代号相同的工艺路线。", "ProcessRouteValidator_181", "bd-mpdm-opplugin", new Object[0]));
                        isError = true;
                    }
                } else if ("B".equals(obj.getString("processtype"))) {
                    param.put("type", "B");
                    key.append(obj.getDynamicObject("materialgroup").getPkValue().toString());
                    // Same rebuild as type A, with the material control group in place of material
                    // and auxiliary property.
                    key.setLength(0);
                    key.append(obj.getDynamicObject("createorg").getPkValue().toString());
                    key.append(obj.getDynamicObject("routeversion") == null ? "0"
                            : obj.getDynamicObject("routeversion").getString("name"));
                    key.append(wbsPk);
                    key.append(obj.getDynamicObject("routereplace").getPkValue().toString());
                    key.append(obj.getDynamicObject("materialgroup").getPkValue().toString());

                    if (this.bReplaceSet.contains(key.toString())) {
                        addErrorMessage(entity, ResManager.loadKDString("工艺类型“物料组”的本次已存在相同WBS和物料控制组的替代工艺路线。", "ProcessRouteValidator_182", "bd-mpdm-opplugin", new Object[0]));
                        isError = true;
                    } else if (validateMainAUnique(existRoute.getNoMainBMap(), key.toString(), routePkV)) {
                        addErrorMessage(entity, ResManager.loadKDString("工艺类型“物料组”的当前版本已存在相同WBS、物料控制组、相同替代号的工艺路线。", "ProcessRouteValidator_183", "bd-mpdm-opplugin", new Object[0]));
                        isError = true;
                    }
                } else {
                    param.put("type", "C");
                    key.append(
                            obj.getDynamicObject("group") == null ? "0" : obj.getDynamicObject("group").getPkValue().toString());
                    // Same rebuild again, ending with the route group primary key or "0".
                    key.setLength(0);
                    key.append(obj.getDynamicObject("createorg").getPkValue().toString());
                    key.append(obj.getDynamicObject("routeversion") == null ? "0"
                            : obj.getDynamicObject("routeversion").getString("name"));
                    key.append(wbsPk);
                    key.append(obj.getDynamicObject("routereplace").getPkValue().toString());
                    key.append(
                            obj.getDynamicObject("group") == null ? "0" : obj.getDynamicObject("group").getPkValue().toString());
                    if (this.cReplaceSet.contains(key.toString())) {
                        addErrorMessage(entity, ResManager.loadKDString("工艺类型“通用”的当前WBS和工艺路线分组下本次已存在替代工艺路线。", "ProcessRouteValidator_184", "bd-mpdm-opplugin", new Object[0]));
                        isError = true;
                    } else if (validateMainAUnique(existRoute.getNoMainCMap(), key.toString(), routePkV)) {
                        addErrorMessage(entity, ResManager.loadKDString("工艺类型“通用”的当前版本、WBS、工艺路线分组下已存在相同替代号的工艺路线。", "ProcessRouteValidator_185", "bd-mpdm-opplugin", new Object[0]));
                        isError = true;
                    }
                }
            }
        }
        return isError;
    }

    private boolean validateMainAUnique(Map<String,Object> mainAMap, String str, long routePkV) {
        // Returns true when the key is held by some other stored route: the id set under the key
        // has more than one member, or its single member is not routePkV. Examples: {5} with
        // routePkV 5 gives false because that is the route itself; {5, 7} with 5 gives true; {7}
        // with a new route's id 0 gives true; no entry or an empty set gives false. The cast
        // relies on getRouteByDatabase storing HashSet<Long> values, and routePkV is boxed to Long
        // for contains.
        HashSet<Long> mainAMapSet = mainAMap.get(str) != null
                ? (HashSet<Long>) mainAMap.get(str) : null;
        boolean mainAMapUnique = false;
        if (mainAMapSet == null || mainAMapSet.isEmpty()) {
            return mainAMapUnique;
        }
        if (mainAMapSet.size() > 1 || !mainAMapSet.contains(routePkV)) {
            mainAMapUnique = true;
        }
        return mainAMapUnique;
    }

    private void setParam(Map<String, String> param, DynamicObject obj) {
        // Any process type other than A or B is recorded as C, the same fallback the key-building
        // branches use.
        if (obj.getBoolean("ismainprocess")) {
            param.put("ismain", "1");
            if ("A".equals(obj.getString("processtype"))) {
                param.put("type", "A");
            } else if ("B".equals(obj.getString("processtype"))) {
                param.put("type", "B");
            } else {
                param.put("type", "C");
            }
        } else {
            param.put("ismain", "0");
            if ("A".equals(obj.getString("processtype"))) {
                param.put("type", "A");
            } else if ("B".equals(obj.getString("processtype"))) {
                param.put("type", "B");
            } else {
                param.put("type", "C");
            }
        }
    }

    private boolean checkEntryData(ExtendedDataEntity entity) {
        boolean isError = false;
        // Checks the sequence rows and returns true if any error was added. An empty collection is
        // reported, and the loop then runs zero times.
        DynamicObjectCollection entryCol = entity.getDataEntity().getDynamicObjectCollection("entryentity");
        if (entryCol.isEmpty()) {
            addErrorMessage(entity, String.format(ResManager.loadKDString("工序序列信息不允许为空。", "ProcessRouteValidator_132", "bd-mpdm-opplugin", new Object[0])));
            isError = true;
        }

        for (int j = 0; j < entryCol.size(); j++) {
            DynamicObject entryObj = entryCol.get(j);
            if (isNull(entryObj.getString("processseq"))) {
                // Row numbers in messages are 1-based, so the first row reads as row 1.
                addErrorMessage(entity, String.format(ResManager.loadKDString("工序序列列表第%1$s行分录的“序列号”不能为空。", "ProcessRouteValidator_133", "bd-mpdm-opplugin", new Object[0]), j + 1));
                isError = true;
            }
            if (isNull(entryObj.getString("processseqname"))) {
                addErrorMessage(entity, String.format(ResManager.loadKDString("工序序列分录序列“%1$s”,序列名称不能为空。", "ProcessRouteValidator_194", "bd-mpdm-opplugin", new Object[0]),
                        entryObj.getString("processseq")));
                isError = true;
            }

            String processSeq = entryObj.getString("processseq");
            // Sequence "1" is exempt from the reference, relation and input/output checks. Every
            // other sequence must name a reference that differs from itself, a relation, and both
            // an input and an output operation.
            if (!"1".equals(processSeq)) {
                if (isNull(entryObj.getString("reference"))) {
                    addErrorMessage(entity, String.format(ResManager.loadKDString("工序序列分录序列“%1$s”,参照不能为空。", "ProcessRouteValidator_195", "bd-mpdm-opplugin", new Object[0]),
                            entryObj.getString("processseq")));
                    isError = true;
                } else if (entryObj.getString("reference").equals(entryObj.getString("processseq"))) {
                    addErrorMessage(entity, String.format(ResManager.loadKDString("工序序列分录序列“%1$s”,参照不能为自身序列。", "ProcessRouteValidator_196", "bd-mpdm-opplugin", new Object[0]),
                            entryObj.getString("processseq")));
                    isError = true;
                }

                if (isNull(entryObj.getString("relation"))) {
                    addErrorMessage(entity, String.format(ResManager.loadKDString("工序序列分录序列“%1$s”,并行关系不能为空。", "ProcessRouteValidator_197", "bd-mpdm-opplugin", new Object[0]),
                            entryObj.getString("processseq")));
                    isError = true;
                }

                if (isNull(entryObj.getString("output")) || isNull(entryObj.getString("input"))) {
                    if (isNull(entryObj.getString("input"))) {
                        addErrorMessage(entity, String.format(ResManager.loadKDString("工序序列分录序列“%1$s”,转入工序不能为空。", "ProcessRouteValidator_198", "bd-mpdm-opplugin", new Object[0]),
                                entryObj.getString("processseq")));
                        isError = true;
                    }
                    if (isNull(entryObj.getString("output"))) {
                        addErrorMessage(entity, String.format(ResManager.loadKDString("工序序列分录序列“%1$s”,转出工序不能为空。", "ProcessRouteValidator_199", "bd-mpdm-opplugin", new Object[0]),
                                entryObj.getString("processseq")));
                        isError = true;
                    }
                } else if (Integer.parseInt(entryObj.getString("input")) < Integer.parseInt(entryObj.getString("output"))) {
                    addErrorMessage(entity, String.format(ResManager.loadKDString("工序序列分录序列“%1$s”,转入工序不能小于转出工序。", "ProcessRouteValidator_200",
                            "bd-mpdm-opplugin", new Object[0]), entryObj.getString("processseq")));
                    isError = true;
                }
            }

            // Each sequence must own at least one operation row, found by matching the operation's
            // parent with this processseq; the scan stops at the first match.
            DynamicObjectCollection subEntryCol = entity.getDataEntity().getDynamicObjectCollection("processentry");
            boolean isExist = false;
            for (int k = 0; k < subEntryCol.size(); k++) {
                DynamicObject subEntryObj = subEntryCol.get(k);
                if (processSeq.equals(subEntryObj.getString("parent"))) {
                    isExist = true;
                    break;
                }
            }
            if (!isExist) {
                addErrorMessage(entity,
                        String.format(
                                ResManager.loadKDString("工序序列分录序列“%1$s”，至少需要录入一条工序。", "ProcessRouteValidator_201", "bd-mpdm-opplugin", new Object[0]),
                                entryObj.getString("processseq")));
                isError = true;
            }
        }
        return isError;
    }

    @SuppressWarnings("checkstyle:MethodLength")
    private boolean checkSubEntryData(ExtendedDataEntity entity) {
        boolean isError = false;
        // Checks the operation rows and their resource and activity child rows, returning true if
        // any error was added. Checks run independently without early exit, so one row can add
        // many messages.
        DynamicObjectCollection entryCol = entity.getDataEntity().getDynamicObjectCollection("processentry");
        if (entryCol.isEmpty()) {
            addErrorMessage(entity, String.format(ResManager.loadKDString("工序分录不能为空。", "ProcessRouteValidator_142", "bd-mpdm-opplugin", new Object[0])));
            isError = true;
        }
        for (int j = 0; j < entryCol.size(); j++) {
            DynamicObject entryObj = entryCol.get(j);
            //校验工序号格式
            String seq = entryObj.getString("operationno");
            if (seq.isEmpty()) {
                addErrorMessage(entity, String.format(ResManager.loadKDString("工序序列“%1$s”下存在工序号为空，请输入4位或4位以内的正整数。", "ProcessRouteValidator_202", "bd-mpdm-opplugin", new Object[0]),
                        entryObj.getString("parent")));
                isError = true;
            } else {
                // The pattern accepts whole numbers from 1 to 9999 with no leading zero: "10" and
                // "9999" pass, while "0", "0010" and "10000" fail.
                String pattern = "^[1-9][0-9]{0,3}$";
                Pattern compiled = Pattern.compile(pattern);
                if (!compiled.matcher(entryObj.getString("operationno")).find()) {
                    addErrorMessage(entity, String.format(ResManager.loadKDString("工序序列“%1$s”下工序“%2$s”工序号不合法，请输入4位或4位以内的正整数。", "ProcessRouteValidator_203", "bd-mpdm-opplugin", new Object[0]),
                            entryObj.getString("parent"), entryObj.getString("operationno")));
                    isError = true;
                }
            }
            boolean flag = false;
            // The parent must equal the processseq of some sequence row. When parent is missing or
            // blank, flag stays false, so both the missing-sequence message and the
            // sequence-not-found message are added.
            if (!isNull(entryObj.get("parent"))) {
                for (int entryIdx = 0; entryIdx < entity.getDataEntity().getDynamicObjectCollection("entryentity").size(); entryIdx++) {
                    if (entryObj.get("parent")
                            .equals(entity.getDataEntity().getDynamicObjectCollection("entryentity").get(entryIdx)
                                    .getString("processseq"))) {
                        flag = true;
                        break;
                    }
                }
            } else {
                addErrorMessage(entity, String.format(ResManager.loadKDString("工序“%1$s”工序序列不能为空。", "ProcessRouteValidator_204", "bd-mpdm-opplugin", new Object[0]),
                        entryObj.getString("operationno")));
                isError = true;
            }

            if (!flag) {
                addErrorMessage(entity, String.format(ResManager.loadKDString("工序序列“%1$s”不存在。", "ProcessRouteValidator_205", "bd-mpdm-opplugin", new Object[0]), entryObj.getString("parent")));
                isError = true;
            }

            // For machiningtype "1002", settlementcoefficient must not be negative; other
            // machining types skip this rule.
            if ("1002".equals(entryObj.getString("machiningtype"))) {
                if (entryObj.getBigDecimal("settlementcoefficient").compareTo(BigDecimal.ZERO) < 0) {
                    addErrorMessage(entity,
                            String.format(ResManager.loadKDString("工序序列“%1$s”下工序“%2$s”重叠批量不能小于0。", "ProcessRouteValidator_207", "bd-mpdm-opplugin", new Object[0]),
                                    entryObj.getString("parent"), entryObj.getString("operationno")));
                    isError = true;
                }
            } else if ("1003".equals(entryObj.getString("machiningtype"))) {
            }

            if (isNull(entryObj.getDynamicObject("workcenter"))) {
                addErrorMessage(entity, String.format(ResManager.loadKDString("工序序列“%1$s”下工序“%2$s”工作中心不能为空。", "ProcessRouteValidator_208", "bd-mpdm-opplugin", new Object[0]),
                        entryObj.getString("parent"), entryObj.getString("operationno")));
                isError = true;
            }

            if (isNull(entryObj.getDynamicObject("productionorg"))) {
                addErrorMessage(entity, String.format(ResManager.loadKDString("工序序列“%1$s”下工序“%2$s”的生产组织不能为空。", "ProcessRouteValidator_209", "bd-mpdm-opplugin", new Object[0]),
                        entryObj.getString("parent"), entryObj.getString("operationno")));
                isError = true;
            }

            if (isNull(entryObj.getString("operationdesc"))) {
                addErrorMessage(entity, String.format(ResManager.loadKDString("“工序说明”不能为空（工序序列：%1$s；工序号：%2$s）。", "ProcessRouteValidator_210", "bd-mpdm-opplugin", new Object[0]),
                        entryObj.getString("parent"), entryObj.getString("operationno")));
                isError = true;
            }

            if (isNull(entryObj.getDynamicObject("oprctrlstrategy"))) {
                addErrorMessage(entity, String.format(ResManager.loadKDString("“工序控制策略”不能为空（工序序列：%1$s；工序号：%2$s）。", "ProcessRouteValidator_211", "bd-mpdm-opplugin", new Object[0]),
                        entryObj.getString("parent"), entryObj.getString("operationno")));
                isError = true;
            }

            // The upper and lower report ratios may be zero but not negative or missing.
            if (isNull(entryObj.getBigDecimal("upperratio")) || entryObj.getBigDecimal("upperratio").compareTo(BigDecimal.ZERO) < 0) {
                addErrorMessage(entity, String.format(ResManager.loadKDString("“汇报上限比例”须大于等于0（工序序列：%1$s；工序号：%2$s）。", "ProcessRouteValidator_212", "bd-mpdm-opplugin", new Object[0]),
                        entryObj.getString("parent"), entryObj.getString("operationno")));
                isError = true;
            }

            if (isNull(entryObj.getBigDecimal("floorratio")) || entryObj.getBigDecimal("floorratio").compareTo(BigDecimal.ZERO) < 0) {
                addErrorMessage(entity, String.format(ResManager.loadKDString("“汇报下限比例”须大于等于0（工序序列：%1$s；工序号：%2$s）。", "ProcessRouteValidator_213", "bd-mpdm-opplugin", new Object[0]),
                        entryObj.getString("parent"), entryObj.getString("operationno")));
                isError = true;
            }

            // Base batch, header quantity and operation quantity are rejected at zero as well
            // (compareTo <= 0), so each must be present and strictly positive.
            if (isNull(entryObj.getBigDecimal("basebatchqty")) || entryObj.getBigDecimal("basebatchqty").compareTo(BigDecimal.ZERO) <= 0) {
                addErrorMessage(entity, String.format(ResManager.loadKDString("“基本批量”须大于等于0（工序序列：%1$s；工序号：%2$s）。", "ProcessRouteValidator_214", "bd-mpdm-opplugin", new Object[0]),
                        entryObj.getString("parent"), entryObj.getString("operationno")));
                isError = true;
            }

            if (isNull(entryObj.getBigDecimal("headqty")) || entryObj.getBigDecimal("headqty").compareTo(BigDecimal.ZERO) <= 0) {
                addErrorMessage(entity, String.format(ResManager.loadKDString("“表头数量”须大于等于0（工序序列：%1$s；工序号：%2$s）。", "ProcessRouteValidator_215", "bd-mpdm-opplugin", new Object[0]),
                        entryObj.getString("parent"), entryObj.getString("operationno")));
                isError = true;
            }

            if (isNull(entryObj.getDynamicObject("headunit"))) {
                addErrorMessage(entity, String.format(ResManager.loadKDString("“表头单位”不能为空（工序序列：%1$s；工序号：%2$s）。", "ProcessRouteValidator_216", "bd-mpdm-opplugin", new Object[0]),
                        entryObj.getString("parent"), entryObj.getString("operationno")));
                isError = true;
            }

            if (isNull(entryObj.getBigDecimal("operationqty")) || entryObj.getBigDecimal("operationqty").compareTo(BigDecimal.ZERO) <= 0) {
                addErrorMessage(entity, String.format(ResManager.loadKDString("“工序数量”须大于等于0（工序序列：%1$s；工序号：%2$s）。", "ProcessRouteValidator_217", "bd-mpdm-opplugin", new Object[0]),
                        entryObj.getString("parent"), entryObj.getString("operationno")));
                isError = true;
            }

            if (isNull(entryObj.getDynamicObject("operationunit"))) {
                addErrorMessage(entity, String.format(ResManager.loadKDString("“工序单位”不能为空（工序序列：%1$s；工序号：%2$s）。", "ProcessRouteValidator_218", "bd-mpdm-opplugin", new Object[0]),
                        entryObj.getString("parent"), entryObj.getString("operationno")));
                isError = true;
            }

            // With split scheduling on, splitqty and minworktime must be greater than zero; with
            // it off they may be zero but not negative.
            if (entryObj.getBoolean("issplit")) {
                BigDecimal qty = entryObj.getBigDecimal("splitqty");
                if (qty.compareTo(BigDecimal.ZERO) <= 0) {
                    addErrorMessage(entity,
                            String.format(ResManager.loadKDString("工序启用拆分排程，“建议拆分数量”须大于0（工序序列：%1$s；工序号：%2$s）。", "ProcessRouteValidator_219", "bd-mpdm-opplugin", new Object[0]),
                                    entryObj.getString("parent"), entryObj.getString("operationno")));
                    isError = true;
                }
                qty = entryObj.getBigDecimal("minworktime");
                if (qty.compareTo(BigDecimal.ZERO) <= 0) {
                    addErrorMessage(entity,
                            String.format(ResManager.loadKDString("工序启用拆分排程，“最小加工时间”须大于0（工序序列：%1$s；工序号：%2$s）。", "ProcessRouteValidator_220", "bd-mpdm-opplugin", new Object[0]),
                                    entryObj.getString("parent"), entryObj.getString("operationno")));
                    isError = true;
                }
            } else {
                BigDecimal qty = entryObj.getBigDecimal("splitqty");
                if (qty.compareTo(BigDecimal.ZERO) < 0) {
                    addErrorMessage(entity, String.format(ResManager.loadKDString("“建议拆分数”须大于等于0（工序序列：%1$s；工序号：%2$s）。", "ProcessRouteValidator_221", "bd-mpdm-opplugin",
                            new Object[0]), entryObj.getString("parent"), entryObj.getString("operationno")));
                    isError = true;
                }
                qty = entryObj.getBigDecimal("minworktime");
                if (qty.compareTo(BigDecimal.ZERO) < 0) {
                    addErrorMessage(entity, String.format(ResManager.loadKDString("“最小加工时间”须大于等于0（工序序列：%1$s；工序号：%2$s）。", "ProcessRouteValidator_222", "bd-mpdm-opplugin",
                            new Object[0]), entryObj.getString("parent"), entryObj.getString("operationno")));
                    isError = true;
                }
            }

            // Overlap follows the same pattern. When isprocessoverlap is set, minoverlaptime and
            // overlapqty must be positive and overlapunit must be present; otherwise the two
            // amounts only need to be non-negative.
            if (entryObj.getBoolean("isprocessoverlap")) {
                BigDecimal qty = entryObj.getBigDecimal("minoverlaptime");
                if (qty.compareTo(BigDecimal.ZERO) <= 0) {
                    addErrorMessage(entity,
                            String.format(ResManager.loadKDString("重叠工序，“重叠最小时间”须大于0（工序序列：%1$s；工序号：%2$s）。", "ProcessRouteValidator_223", "bd-mpdm-opplugin", new Object[0]),
                                    entryObj.getString("parent"), entryObj.getString("operationno")));
                    isError = true;
                }
                qty = entryObj.getBigDecimal("overlapqty");
                if (qty.compareTo(BigDecimal.ZERO) <= 0) {
                    addErrorMessage(entity,
                            String.format(ResManager.loadKDString("重叠工序，“重叠批量”须大于0（工序序列：%1$s；工序号：%2$s）。", "ProcessRouteValidator_224", "bd-mpdm-opplugin", new Object[0]),
                                    entryObj.getString("parent"), entryObj.getString("operationno")));
                    isError = true;
                }
                if (isNull(entryObj.getDynamicObject("overlapunit"))) {
                    addErrorMessage(entity, String.format(ResManager.loadKDString("重叠工序，“计量单位”不能为空（工序序列：%1$s；工序号：%2$s）。", "ProcessRouteValidator_225", "bd-mpdm-opplugin", new Object[0]),
                            entryObj.getString("parent"), entryObj.getString("operationno")));
                    isError = true;
                }
            } else {
                BigDecimal qty = entryObj.getBigDecimal("minoverlaptime");
                if (qty.compareTo(BigDecimal.ZERO) < 0) {
                    addErrorMessage(entity, String.format(ResManager.loadKDString("“重叠最小时间”须大于等于0（工序序列：%1$s；工序号：%2$s）。", "ProcessRouteValidator_226", "bd-mpdm-opplugin",
                            new Object[0]), entryObj.getString("parent"), entryObj.getString("operationno")));
                    isError = true;
                }
                qty = entryObj.getBigDecimal("overlapqty");
                if (qty.compareTo(BigDecimal.ZERO) < 0) {
                    addErrorMessage(entity,
                            String.format(ResManager.loadKDString("工序序列“%1$s”下工序“%2$s”重叠批量不能小于0。", "ProcessRouteValidator_207", "bd-mpdm-opplugin", new Object[0]),
                                    entryObj.getString("parent"), entryObj.getString("operationno")));
                    isError = true;
                }
            }

            //资源分录 校验
            DynamicObjectCollection subEntryCol = entryObj.getDynamicObjectCollection("subentryentity");
            // Each resource row of the operation must reference a resource.
            for (int k = 0; k < subEntryCol.size(); k++) {
                DynamicObject subEntryObj = subEntryCol.get(k);
                if (isNull(subEntryObj.getDynamicObject("resource"))) {
                    addErrorMessage(entity, String.format(ResManager.loadKDString("工序排程分录中，“资源编码”不能为空（工序序列：%1$s；工序号：%2$s）。", "ProcessRouteValidator_227", "bd-mpdm-opplugin",
                            new Object[0]), entryObj.getString("parent"), entryObj.getString("operationno")));
                    isError = true;
                }
            }
            //工序活动分录 校验
            subEntryCol = entryObj.getDynamicObjectCollection("actentryentity");
            // The work-center flags are looked up once per operation, before its activity loop.
            // They are cached per work center in workCenterMap, so later operations on the same
            // work center run no further query.
            Map<Object, Boolean> queryWorkCenter = queryWorkCenter(entryObj);
            for (int k = 0; k < subEntryCol.size(); k++) {
                DynamicObject subEntryObj = subEntryCol.get(k);
                if (isNull(subEntryObj.getString("processstage"))) {
                    addErrorMessage(entity, String.format(ResManager.loadKDString("工序活动分录第%3$s行“工序阶段”不能为空（工序序列：%1$s；工序号：%2$s）。", "ProcessRouteValidator_229", "bd-mpdm-opplugin",
                            new Object[0]), entryObj.getString("parent"), entryObj.getString("operationno"), k + 1));
                    isError = true;
                }

                if (isNull(subEntryObj.getDynamicObject("standardformula"))) {
                    addErrorMessage(entity,
                            String.format(ResManager.loadKDString("工序序列“%1$s”下工序“%2$s”的工序活动子分录第“%3$s”行，“活动汇报量公式-标准公式”不能为空。", "ProcessRouteValidator_230", "bd-mpdm-opplugin", new Object[0]),
                                    entryObj.getString("parent"), entryObj.getString("operationno"), k + 1));
                    isError = true;
                }

                if (isNull(subEntryObj.getDynamicObject("standardformula1"))) {
                    addErrorMessage(entity,
                            String.format(ResManager.loadKDString("工序序列“%1$s”下工序“%2$s”的工序活动子分录第“%3$s”行，“活动汇报量公式-标准公式”不能为空。", "ProcessRouteValidator_231", "bd-mpdm-opplugin", new Object[0]),
                                    entryObj.getString("parent"), entryObj.getString("operationno"), k + 1));
                    isError = true;
                }

                // baseqty must be non-negative for every activity row, whatever the work center
                // says.
                if (subEntryObj.getBigDecimal("baseqty").compareTo(BigDecimal.ZERO) < 0) {
                    addErrorMessage(entity, String.format(
                            ResManager.loadKDString("工序序列“%1$s”下工序“%2$s”工序活动子分录第“%3$s”行基本数量应大于等于0。", "ProcessRouteValidator_232", "bd-mpdm-opplugin", new Object[0]),
                            entryObj.getString("parent"), entryObj.getString("operationno"), k + 1));
                    isError = true;
                }
                if (isNull(subEntryObj.getDynamicObject("activity"))) {
                    addErrorMessage(entity, String.format(ResManager.loadKDString("工序序列“%1$s”下工序“%2$s”工序活动子分录第“%3$s”行活动编码不能为空。", "ProcessRouteValidator_233", "bd-mpdm-opplugin",
                            new Object[0]), entryObj.getString("parent"), entryObj.getString("operationno"), k + 1));
                    isError = true;
                } else if (queryWorkCenter.containsKey(subEntryObj.getDynamicObject("activity").getPkValue()) && queryWorkCenter.get(subEntryObj.getDynamicObject("activity").getPkValue())) {
                    if (BigDecimal.ZERO.compareTo(subEntryObj.getBigDecimal("baseqty")) >= 0) {
                        addErrorMessage(entity, String.format(
                                ResManager.loadKDString("工序序列“%1$s”下工序“%2$s”工序活动子分录第“%3$s”行基本数量需要大于0。", "ProcessRouteValidator_234", "bd-mpdm-opplugin", new Object[0]),
                                entryObj.getString("parent"), entryObj.getString("operationno"), k + 1));
                        isError = true;
                    }
                }
            }

            Date entryvaliddate = entryObj.getDate("entryvaliddate");
            Date entryinvaliddate = entryObj.getDate("entryinvaliddate");
            // Dates are compared only when both are set, and equal dates pass; the message shows
            // both values to the second.
            if (entryvaliddate != null && entryinvaliddate != null && entryvaliddate.after(entryinvaliddate)) {
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                addErrorMessage(entity,
                        String.format(ResManager.loadKDString("工序信息分录的生效日期[%1$s]大于失效日期[%2$s]，请修改。", "ProcessRouteValidator_236", "bd-mpdm-opplugin", new Object[0]),
                                simpleDateFormat.format(entryvaliddate), simpleDateFormat.format(entryinvaliddate)));
                isError = true;
            }


        }
        return isError;
    }

    /**
     * @param  entryObj
     * @return Map<Object,Boolean>
     *     工作中心对应的工序活动编码，是否需要录入基本数量
     */
    private Map<Object, Boolean> queryWorkCenter(DynamicObject entryObj) {
        // Without a work center, an empty map that is not cached is returned, so no activity of
        // that operation needs a positive base quantity.
        Map<Object, Boolean> map = new HashMap<>(16);
        DynamicObject dynamicObject = entryObj.getDynamicObject("workcenter");
        if (dynamicObject != null) {
            // A cached entry, even an empty one, prevents a second query for the same work-center
            // primary key.
            if (workCenterMap.get(dynamicObject.getPkValue()) != null) {
                map = workCenterMap.get(dynamicObject.getPkValue());
            } else {
                // Fetches one row per activity-table entry of the work center. Rows with a missing
                // or zero processnumber are skipped. The flag is true only when
                // processroutecontrol equals "1", and a repeated process number keeps the last
                // row's flag.
                DynamicObjectCollection col = QueryServiceHelper.query("mpdm_workcentre", "id,processactivetable.processnumber processnumber," +
                        "processactivetable.processroutecontrol processroutecontrol", new QFilter[]{new QFilter("id", "=", dynamicObject.getPkValue())});
                for (int i = 0; i < col.size(); i++) {
                    DynamicObject entry = col.get(i);
                    if (entry.get("processnumber") != null && entry.getLong("processnumber") != 0) {
                        map.put(entry.getLong("processnumber"), "1".equals(entry.getString("processroutecontrol")));
                    }

                }
                workCenterMap.put(dynamicObject.getPkValue(), map);
            }
        }
        return map;
    }

    private void checkSaveData() {
        Map<String, String> param = new HashMap<String, String>(3);
        // Save checks only the headers of routes that are not engineering-change routes. It passes
        // no stored-route data, so the uniqueness part of checkHeadData is never reached. The
        // boolean result is not used because errors are already recorded on each entity, and param
        // is written but not read afterwards.
        int n=dataEntities.length;
        for (int i = 0; i < n; i++) {
            DynamicObject route = dataEntities[i].getDataEntity();
            boolean isEcoRoute = isEcoRoute(route);
            boolean checkDataHead = false;
            if (!isEcoRoute) {
                checkDataHead = checkHeadData(dataEntities[i], param,null);
            }
        }
    }
    /**
     * 校验数据
     *
     * @return void
     *
     */
    private void checkData() {
        List<ExtendedDataEntity> allDataList = new ArrayList<ExtendedDataEntity>(this.dataEntities.length);
        // getRouteByDatabase fills allDataList as a side effect: main routes first, then non-main
        // routes, each group in input order. It also returns the stored routes that share a
        // creating org and a material, material group or route group with the batch. It must run
        // before the loop, because the loop walks allDataList.
        ExistRouteEntity existRoute = this.getRouteByDatabase(allDataList);
        boolean checkDataHead;
        boolean checkEntryData;
        boolean checkSubEntryData;
        boolean isEcoRoute;
        StringBuilder key = new StringBuilder();
        // key and param are reused for every route. checkHeadData overwrites param for the current
        // route before the code below reads it.
        Map<String, String> param = new HashMap<String, String>(3);
        for (int i = 0; i < allDataList.size(); i++) {
            isEcoRoute = isEcoRoute(allDataList.get(i).getDataEntity());
            checkDataHead = false;

            // Engineering-change routes skip checkHeadData through the short-circuit, leaving
            // checkDataHead false, and go straight to the row checks. Other routes reach the row
            // checks only when their header passed.
            if (isEcoRoute || !(checkDataHead = checkHeadData(allDataList.get(i), param, existRoute))) {
                checkEntryData = checkEntryData(allDataList.get(i));
                checkSubEntryData = checkSubEntryData(allDataList.get(i));

                if (!isEcoRoute) {
                    key.setLength(0);
                    // Only a non-engineering-change route that passed all three checks claims its
                    // key in the matching batch set. A later route in the batch with the same key
                    // is then rejected by checkHeadData, while the first one stays accepted. A
                    // route that failed claims nothing.
                    if (!(checkDataHead || checkEntryData || checkSubEntryData)) {
                        DynamicObject obj = allDataList.get(i).getDataEntity();
                        String wbsPk = obj.getDynamicObject("wbs") != null ? obj.getDynamicObject("wbs").getPkValue() + "" : "0";
                        key.append(obj.getDynamicObject("createorg").getPkValue().toString());
                        key.append(obj.getDynamicObject("routeversion") == null ? "0"
                                : obj.getDynamicObject("routeversion").getString("name"));
                        key.append(wbsPk);
                        if ("1".equals(param.get("ismain"))) {
                            if ("A".equals(param.get("type"))) {
                                key.append(obj.getDynamicObject("material").getPkValue().toString());
                                key.append(obj.getDynamicObject("auxproperty") == null ? "0"
                                        : obj.getDynamicObject("auxproperty").getPkValue().toString());
                                this.aMainSet.add(key.toString());
                            } else if ("B".equals(param.get("type"))) {
                                key.append(obj.getDynamicObject("materialgroup").getPkValue().toString());
                                this.bMainSet.add(key.toString());
                            } else {
                                key.append(obj.getDynamicObject("group") == null ? "0"
                                        : obj.getDynamicObject("group").getPkValue().toString());
                                this.cMainSet.add(key.toString());
                            }
                        } else {
                            // Non-main keys put the replacement number right after the WBS part,
                            // as in checkHeadData and getRouteByDatabase.
                            key.append(obj.getDynamicObject("routereplace").getPkValue().toString());
                            if ("A".equals(param.get("type"))) {
                                key.append(obj.getDynamicObject("material").getPkValue().toString());
                                key.append(obj.getDynamicObject("auxproperty") == null ? "0"
                                        : obj.getDynamicObject("auxproperty").getPkValue().toString());
                                this.aReplaceSet.add(key.toString());
                            } else if ("B".equals(param.get("type"))) {
                                key.append(obj.getDynamicObject("materialgroup").getPkValue().toString());
                                this.bReplaceSet.add(key.toString());
                            } else {
                                key.append(obj.getDynamicObject("group") == null ? "0"
                                        : obj.getDynamicObject("group").getPkValue().toString());
                                this.cReplaceSet.add(key.toString());
                            }
                        }
                    }
                }
            }
        }

    }

    private ExistRouteEntity getRouteByDatabase(List<ExtendedDataEntity> allDataList) {
        // Every route, engineering-change or not, is sorted into main or non-main. Only
        // non-engineering-change routes contribute ids and orgs to the query filters, and a
        // missing material, material group or route group adds 0 to its id set.
        List<ExtendedDataEntity> isMainDataList = new ArrayList<ExtendedDataEntity>(this.dataEntities.length);
        List<ExtendedDataEntity> notMainDataList = new ArrayList<ExtendedDataEntity>(this.dataEntities.length);
        Set<Object> orgSet = new HashSet<Object>(this.dataEntities.length);
        Set<Long> materialIdSet = new HashSet<Long>(16);
        Set<Long> materialGroupIdSet = new HashSet<Long>(16);
        Set<Long> groupIdSet = new HashSet<Long>(16);
        int n = this.dataEntities.length;
        for (int i = 0; i < n; i++) {
            DynamicObject route = this.dataEntities[i].getDataEntity();
            if (route.getBoolean("ismainprocess")) {
                isMainDataList.add(this.dataEntities[i]);
            } else {
                notMainDataList.add(this.dataEntities[i]);
            }
            if (!this.isEcoRoute(route)) {
                String processtype = route.getString("processtype");
                if ("A".equals(processtype)) {
                    DynamicObject material = route.getDynamicObject("material");
                    materialIdSet.add(material == null ? 0L : material.getLong("id"));
                } else if ("B".equals(processtype)) {
                    DynamicObject materialGroup = route.getDynamicObject("materialgroup");
                    materialGroupIdSet.add(materialGroup == null ? 0L : materialGroup.getLong("id"));
                } else {
                    DynamicObject group = route.getDynamicObject("group");
                    groupIdSet.add(group == null ? 0L : group.getLong("id"));
                }
                if (!(isNull(route.getDynamicObject("createorg")))) {
                    orgSet.add(route.getDynamicObject("createorg").getPkValue());
                }
            }
        }
        // allDataList belongs to the caller. Appending main routes before non-main ones fixes the
        // order in which checkData claims batch keys.
        allDataList.addAll(isMainDataList);
        allDataList.addAll(notMainDataList);
        ExistRouteEntity entity = new ExistRouteEntity();
        // Without any creating org, nothing is queried and the new ExistRouteEntity is returned as
        // created.
        if (!orgSet.isEmpty()) {
            // Up to three queries run, one per process type A, B and C, and each is skipped when
            // its id set is empty. Every query is limited to the collected orgs and to status B or
            // C, and the final else branch covers type C.
            for (int i = 0; i < 3; i++) {
                QFilter qfilter = new QFilter("createorg", "in", orgSet);
                qfilter.and(new QFilter("status", "in", Arrays.asList("B", "C")));
                if (i == 0) {
                    if (materialIdSet.isEmpty()) {
                        continue;
                    }
                    qfilter = qfilter.and(new QFilter("processtype", "=", "A"));
                    qfilter = qfilter.and(new QFilter("material", "in", materialIdSet));
                } else if (i == 1) {
                    if (materialGroupIdSet.isEmpty()) {
                        continue;
                    }
                    qfilter = qfilter.and(new QFilter("processtype", "=", "B"));
                    qfilter = qfilter.and(new QFilter("materialgroup", "in", materialGroupIdSet));
                } else {
                    if (groupIdSet.isEmpty()) {
                        continue;
                    }
                    qfilter = qfilter.and(new QFilter("processtype", "=", "C"));
                    qfilter = qfilter.and(new QFilter("group", "in", groupIdSet));
                }
                DataSet queryDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), this.entityKey,
                        "id,createorg.id as createorg,ismainprocess as ismainprocess,routeversion.name as version,processtype as processtype,"
                                + "material as material,auxproperty as auxproperty,materialgroup as materialgroup,group as group,routereplace as routereplace,wbs as wbs",
                        new QFilter[]{qfilter}, null);
                StringBuilder key = new StringBuilder();
                // Each row's key is built in the same layout checkHeadData uses, and the row id is
                // added to the set stored under that key, so one key can collect several ids.
                // Example: stored main type-A routes 5 and 7 with the same org, version, WBS,
                // material and auxiliary property end up as {5, 7} under a single key.
                for (Row row : queryDataSet) {
                    key.setLength(0);
                    String processtype = row.getString("processtype");
                    boolean isMainprocess = row.getBoolean("ismainprocess");
                    Long id = row.getLong("id");
                    //格式： 创建组织+工艺路线版本+wbs+物料（物料控制组/物料分组）+（辅助属性（替代号））
                    key.append(row.getLong("createorg"));
                    key.append(row.getString("version") == null ? "0" : row.getString("version"));
                    key.append(row.getLong("wbs") == null ? "0" : row.getLong("wbs"));
                    if ("A".equals(processtype)) {
                        if (isMainprocess) {
                            key.append(row.getLong("material"));
                            key.append(row.getLong("auxproperty"));
                            // getOrDefault yields either the existing set or a fresh one; putting
                            // it back is what stores a fresh set in the map.
                            HashSet<Long> routeIds = (HashSet<Long>) entity.getMainAMap().getOrDefault(key.toString(), new HashSet<Long>(2));
                            routeIds.add(id);
                            entity.getMainAMap().put(key.toString(), routeIds);
                        } else {
                            key.append(row.getLong("routereplace"));
                            key.append(row.getLong("material"));
                            key.append(row.getLong("auxproperty"));
                            HashSet<Long> routeIds = (HashSet<Long>) entity.getNoMainAMap().getOrDefault(key.toString(), new HashSet<Long>(2));
                            routeIds.add(id);
                            entity.getNoMainAMap().put(key.toString(), routeIds);
                        }
                    } else if ("B".equals(processtype)) {
                        if (isMainprocess) {
                            key.append(row.getLong("materialgroup"));
                            HashSet<Long> routeIds = (HashSet<Long>) entity.getMainBMap().getOrDefault(key.toString(), new HashSet<Long>(2));
                            routeIds.add(id);
                            entity.getMainBMap().put(key.toString(), routeIds);
                        } else {
                            key.append(row.getLong("routereplace"));
                            key.append(row.getLong("materialgroup"));
                            HashSet<Long> routeIds = (HashSet<Long>) entity.getNoMainBMap().getOrDefault(key.toString(), new HashSet<Long>(2));
                            routeIds.add(id);
                            entity.getNoMainBMap().put(key.toString(), routeIds);
                        }
                    } else {
                        if (isMainprocess) {
                            key.append(row.getLong("group"));
                            HashSet<Long> routeIds = (HashSet<Long>) entity.getMainCMap().getOrDefault(key.toString(), new HashSet<Long>(2));
                            routeIds.add(id);
                            entity.getMainCMap().put(key.toString(), routeIds);
                        } else {
                            key.append(row.getLong("routereplace"));
                            key.append(row.getLong("group"));
                            HashSet<Long> routeIds = (HashSet<Long>) entity.getNoMainCMap().getOrDefault(key.toString(), new HashSet<Long>(2));
                            routeIds.add(id);
                            entity.getNoMainCMap().put(key.toString(), routeIds);
                        }
                    }
                }
                // Each DataSet is closed after its rows are read, before the next process type is
                // queried.
                queryDataSet.close();
            }
        }
        return entity;
    }

    private boolean isNull(Object obj) {
        // Strings count as null when they are empty after trimming, such as "" or "  "; any other
        // object counts as null only when it is null.
        if (obj instanceof String) {
            return obj.toString().trim().length() == 0;
        }

        return obj == null;
    }

    /**
     * 是否为工艺路线
     *
     * @param route
     * @return
     *
     */
    private boolean isPdmRoute(DynamicObject route) {
        // The entity type name is compared ignoring case, so "PDM_ROUTE" matches as well.
        return "pdm_route".equalsIgnoreCase(route.getDynamicObjectType().getName());
    }

    /**
     * 是否为工程变更工艺路线
     *
     * @param route
     * @return
     *
     */
    private boolean isEcoRoute(DynamicObject route) {
        return "pdm_ecoroute".equalsIgnoreCase(route.getDynamicObjectType().getName());
    }

    /**
     * 校验删除数据
     *
     * @return
     *
     */
    private void checkDeleteData() {
        // 工艺路线ID集合
        Set<Long> routeIDSet = getRouteIdSet();
        // For delete, any engineering-change bill that references a route blocks it, whatever the
        // bill's status.
        String opKey = "delete";
        // 工艺路线存在时，校验工艺路线下面是否存在变更单
        if (!routeIDSet.isEmpty()) {
            // 工艺路线是否存在变更单
        	Set<Long> existsRouteIDSet= getExistsECNRouteIdSet(routeIDSet, opKey);
        	checkExistsECN(existsRouteIDSet, opKey);
        }
    }

    /**
     * 工艺路线ID集合
     *
     * @return
     *
     */
    private Set<Long> getRouteIdSet() {
        Set<Long> routeIDSet = new HashSet<Long>(16);
        int n = this.dataEntities.length;
        for (int i = 0; i < n; i++) {
            DynamicObject route = this.dataEntities[i].getDataEntity();
            Long routeId = (Long) route.getLong("id");
            // Entities of another type, such as engineering-change routes, and ids of 0 are left
            // out. If nothing remains, the caller runs no query.
            if (isPdmRoute(route) && routeId != null && !routeId.equals(0L)) {
                routeIDSet.add(routeId);
            }
        }
        return routeIDSet;
    }
    
    /**
     * 未审核的工程变更单状态
     *
     * @return
     *
     */
    private Set<String> getUnAuditStatus() {
    	Set<String> unAuditStatusSet = new HashSet<String>(16);
    	unAuditStatusSet.add("A");
    	unAuditStatusSet.add("B");
        return unAuditStatusSet;
    }
    
    /**
     * 是否反审核操作
     *
     * @return
     *
     */
    private boolean isUnAuditOpKey(String opKey) {
        return "unaudit".equals(opKey);
    }

    /**
     * 判断是否存在工程变更单的工艺路线
     * @param routeIDSet
     * @param opKey
     *
     * @return
     *
     */
	private Set<Long> getExistsECNRouteIdSet(Set<Long> routeIDSet, String opKey) {
    	Set<Long> existsRouteIDSet = new HashSet<Long>(16);
    	String selectProperties = "pentry.pentryroute as routeid";
    	// Bills are matched through their route entry. For unaudit only bills with billstatus A or
    	// B count; for delete the status is not filtered. Several bills on one route collapse into
    	// a single id in the returned set.
    	QFilter qfilter = new QFilter("pentry.pentryroute", "in", routeIDSet);
    	if (isUnAuditOpKey(opKey)) {
    		qfilter = qfilter.and(new QFilter("billstatus", "in", getUnAuditStatus()));
    	}
    	DynamicObjectCollection ecoBills = QueryServiceHelper.query("pdm_bom_eco", selectProperties, new QFilter[] {qfilter});
        if (ecoBills != null && !ecoBills.isEmpty()) {
        	for (DynamicObject ecnBill : ecoBills) {
        		Long routeId = ecnBill.getLong("routeid");
        		existsRouteIDSet.add(routeId);
        	}
        }
        return existsRouteIDSet;
    }
	
    /**
     * 校验变更单是否存在
     * @param existsRouteIDSet
     * @param opKey
     *
     * @return
     *
     */
	private boolean checkExistsECN(Set<Long> existsRouteIDSet, String opKey) {
		// Returns true when no route was flagged and false once any route got an error. One
		// message is added per flagged pdm_route entity, worded for unaudit or delete according to
		// opKey.
		boolean isCheck = Boolean.TRUE;
		if (!existsRouteIDSet.isEmpty()) {
			int n = this.dataEntities.length;
			for (int i = 0; i < n; i++) {
				DynamicObject route = this.dataEntities[i].getDataEntity();
				Long routeId = (Long) route.getLong("id");
				if (this.isPdmRoute(route) && existsRouteIDSet.contains(routeId)) {
					// 工艺路线已经存在工程变更维护数据，不允许进行删除。
					String checkMsg = String.format(ResManager.loadKDString("工艺路线“%1$s”已经存在工程变更维护数据，不允许进行删除。", "ProcessRouteValidator_235",
							"bd-mpdm-opplugin", new Object[0]), route.getString("number"));
					if(isUnAuditOpKey(opKey)){
						// 工艺路线已经存在未审核的工程变更维护数据，不允许进行反审核。
						checkMsg = String.format(ResManager.loadKDString("工艺路线“%1$s”已经存在未审核的工程变更维护数据，不允许进行反审核。", "ProcessRouteValidator_237",
								"bd-mpdm-opplugin", new Object[0]), route.getString("number"));
					}
					this.addErrorMessage(dataEntities[i], checkMsg);
					isCheck = Boolean.FALSE;
				}
			}
		}
		return isCheck;
	}

    /**
     * 校验反审核的数据
     *
     * @return
     *
     */
    private void checkUnAuditData() {
    	// 工艺路线ID集合
        Set<Long> routeIDSet = getRouteIdSet();
        String opKey = "unaudit";
        // 工艺路线存在时，校验工艺路线下面是否存在变更单
        if (!routeIDSet.isEmpty()) {
            // 校验工艺路线是否存在未审核的变更单
        	Set<Long> existsRouteIDSet = getExistsECNRouteIdSet(routeIDSet, opKey);
        	boolean isExistsECN = checkExistsECN(existsRouteIDSet, opKey);
        	// If any route is blocked by a pending change bill, the method stops here, so the lock
        	// check runs only when no route in the batch had that error.
        	if(!isExistsECN) {
        		return;
        	}
        	// 参数 BomUnAuditCheckMutex 开启时跳过锁定校验
        	if (PdmParamSetHelper.getBooleanParamValue("BomUnAuditCheckMutex")) {
        		return;
        	}
        	// 是否被锁定
        	List<String> ids =  routeIDSet.stream().map(x -> x.toString()).collect(Collectors.toList());
        	// Route ids are passed as strings, with the arguments "pdm_route" and "modify", and
        	// locked ids come back as strings; String.valueOf is therefore used when matching each
        	// entity.
        	Set<String> lockIds = BomUtils.checkEntityIsLock(ids, "pdm_route", "modify");
        	if (!lockIds.isEmpty()){
        		int n = this.dataEntities.length;
        		for (int i = 0; i < n; i++) {
        			DynamicObject route = this.dataEntities[i].getDataEntity();
        			Long routeId = (Long) route.getLong("id");
        			// Only pdm_route entities whose id is in the locked set get the locked
        			// message. Engineering-change routes in the same batch are never reported
        			// here.
        			if(this.isPdmRoute(route) && lockIds.contains(String.valueOf(routeId))){
        				// 工艺路线正在编辑中，已被锁定，无法反审核。
        				String checkMsg = String.format(ResManager.loadKDString("工艺路线“%1$s”正在编辑中，已被锁定，无法反审核。", "ProcessRouteValidator_238",
        						"bd-mpdm-opplugin", new Object[0]), route.getString("number"));
        				this.addErrorMessage(dataEntities[i], checkMsg);
        			}
        		}
        	}
        }
    }
}
