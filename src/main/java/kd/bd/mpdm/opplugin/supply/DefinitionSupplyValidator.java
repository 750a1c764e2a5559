/*
 * Validates supply definition bills on save, submit and audit, collecting every error per bill
 * rather than stopping at the first. For each bill it checks that the number is unique within the
 * creating org and that the default supply org type appears in the organization settings. It also
 * checks that each supply org type keeps one supply rule, that rule A rows name only one supply
 * org, and that rows supplied by another org carry a rule. Finally it checks that every material
 * row has a supply type and a material, and that the proportions of each org type used in the
 * organization settings sum to exactly 1.
 */
package kd.bd.mpdm.opplugin.supply;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class DefinitionSupplyValidator extends AbstractValidator {

    @Override
    public void validate() {
        String operate = getOperateKey();
        // Any other operation key falls through the switch with no checks.
        switch (operate) {
            case "save":
            case "submit":
            case "audit":
                checkData();
                break;
        }
    }

    /*保存或者提交或审核 进行数据校验*/
    private void checkData() {
        // Collects the supply org types seen in orgentry so their proportions can be summed at the
        // end; clearing it per bill keeps one bill's types from being checked again for the next
        // bill.
        Set<DynamicObject> orgTypes = new HashSet<>();

        for (int i = 0; i < this.dataEntities.length; ++i) {
            DynamicObject obj = this.dataEntities[i].getDataEntity();
            orgTypes.clear();
            // 新增, 同一需求组织下编码不能重复
            if (obj.get("createorg") != null && StringUtils.isNotBlank(obj.getString("number"))) {
                // A pk of 0 marks an unsaved bill, so any stored record with the same org and
                // number is a clash.
                if (obj.getPkValue().equals(0L)) {
                    if (QueryServiceHelper
                            .exists(obj.getDataEntityType().getName(), new QFilter[] {
                                    new QFilter("createorg.id", "=",
                                            obj.getDynamicObject("createorg").getPkValue()),
                                    new QFilter("number", "=", obj.getString("number")) })) {
                        String message = String.format(ResManager.loadKDString("需求组织\u201c%1$s\u201d下已存在编码为\u201c%2$s\u201d的基础资料。",
                                "DefinitionSupplyValidator_13", "bd-mpdm-opplugin",
                                new Object[0]), obj.getDynamicObject("createorg").getString("name"),
                                obj.getString("number"));
                        this.addErrorMessage(this.dataEntities[i], message);
                    }
                    // 修改, 同一需求组织下编码不能与其他数据重复
                } else {
                    // A saved bill's own id is excluded, so saving it again with an unchanged
                    // number does not flag itself.
                    if (QueryServiceHelper
                            .exists(obj.getDataEntityType().getName(), new QFilter[] {
                                    new QFilter("createorg.id", "=",
                                            obj.getDynamicObject("createorg").getPkValue()),
                                    new QFilter("number", "=", obj.getString("number")),
                                    new QFilter("id", "!=", obj.getPkValue()) })) {
                        String message = String.format(ResManager.loadKDString("需求组织\u201c%1$s\u201d下已存在编码为\u201c%2$s\u201d的基础资料。",
                                "DefinitionSupplyValidator_13", "bd-mpdm-opplugin",
                                new Object[0]), obj.getDynamicObject("createorg").getString("name"),
                                obj.getString("number"));
                        this.addErrorMessage(this.dataEntities[i], message);
                    }

                }
            }

            // 默认供应组织分类须存在于组织设置中
            if (obj.get("defsupplytype") != null) {
                // Matching compares the pk of defsupplytype with each row's supplyorgtype; rows
                // without a type never match, so an empty orgentry always gives the error.
                boolean isExist = false;
                for (int j = 0; j < obj.getDynamicObjectCollection("orgentry").size(); j++) {
                    DynamicObject entry =
                            obj.getDynamicObjectCollection("orgentry").get(j);
                    if (entry.getDynamicObject("supplyorgtype") != null && ((DynamicObject)obj
                            .get("defsupplytype")).getPkValue()
                            .equals(((DynamicObject)entry.get("supplyorgtype")).getPkValue())) {
                        isExist = true;
                        break;
                    }
                }
                if (!isExist) {
                    this.addErrorMessage(this.dataEntities[i], ResManager.loadKDString(
                            "默认供应组织分类在组织设置中不存在,请重新设置。", "DefinitionSupplyValidator_3",
                            "bd-mpdm-opplugin", new Object[0]));
                }
            }

            // 同一组织分类不能存在多个供应规则,供应规则为A只能存在一个供应组织,跨组织时供应规则不能为空
            Set<Long> orgIds = new HashSet<>();
            // Keeps the first non-blank rule seen per type id. For example, rows of one type with
            // rules A, B, B store A and add two errors, one for each B row.
            Map<Long, String> ruleByTypeId = new HashMap<>();
            for (int j = 0; j < obj.getDynamicObjectCollection("orgentry").size(); j++) {
                DynamicObject entry =
                        obj.getDynamicObjectCollection("orgentry").get(j);
                if (entry.getDynamicObject("supplyorgtype") != null) {
                    orgTypes.add(entry.getDynamicObject("supplyorgtype"));
                    //按分类id记录供应规则
                    DynamicObject supplyorgtype = entry.getDynamicObject("supplyorgtype");
                    long id = supplyorgtype.getLong("id");
                    String supplyrule = entry.getString("supplyrule");
                    if (StringUtils.isNotBlank(supplyrule)) {
                        //供应组织分类不能存在多个供应规则。
                        if (ruleByTypeId.containsKey(id)) {
                            String typeRule = ruleByTypeId.get(id);
                            if (!typeRule.equals(supplyrule)) {
                                this.addErrorMessage(this.dataEntities[i], String.format(
                                        ResManager.loadKDString(
                                                "%s供应组织分类不能存在多个供应规则。",
                                                "DefinitionSupplyValidator_0",
                                                "bd-mpdm-opplugin", new Object[0]),
                                        supplyorgtype.getString("name")));
                            }
                        } else {
                            ruleByTypeId.put(id, supplyrule);
                        }
                        //供应规则为A只能存在一个供应组织
                        if ("A".equals(supplyrule) && entry.getDynamicObject("supplyorg") != null) {
                            // orgIds is shared by all types in the bill. The first "A" row
                            // fixes the supply org, and any later "A" row with another org
                            // adds an error; a row with no supply org is left out.
                            if (orgIds.size() > 0 && !orgIds.contains(
                                    entry.getDynamicObject("supplyorg").getLong("id"))) {
                                this.addErrorMessage(this.dataEntities[i],
                                        String.format(ResManager.loadKDString(
                                                "当供应规则=跨组织领料时，只能维护一个供应组织。",
                                                "DefinitionSupplyValidator_1",
                                                "bd-mpdm-opplugin", new Object[0])));
                            } else {
                                orgIds.add(entry.getDynamicObject("supplyorg").getLong("id"));
                            }
                        }
                    }
                }
                //供应组织和创建组织不是同一个，供应规则不能为空
                if (entry.getDynamicObject("supplyorg") != null && !((DynamicObject)obj
                        .get("createorg")).getPkValue()
                        .equals(((DynamicObject)entry.get("supplyorg")).getPkValue())) {
                    // Applies to every orgentry row whose supply org pk differs from createorg's,
                    // whether or not the row has a type. For example, row 3 with a foreign supply
                    // org and no rule reports "【3】".
                    if (StringUtils.isBlank(entry.get("supplyrule"))) {
                        this.addErrorMessage(this.dataEntities[i],
                                String.format(
                                        ResManager.loadKDString(
                                                "组织设置第：【%s】行，供应规则不能为空。",
                                                "DefinitionSupplyValidator_14",
                                                "bd-mpdm-opplugin", new Object[0]), j + 1));
                    }
                }
            }

            // 供应组织分类不能为空,各供给组织分类下的比例划分之和等于1
            int size = obj.getDynamicObjectCollection("materialentry").size();
            // seqMap counts rows per supply type id, so the missing-material message gives the
            // row's position within its type, not its overall row. For example, if rows 1 and 3
            // are of type T1 and row 3 lacks a material, the message reports T1 row 2.
            Map<String, Integer> seqMap = new HashMap<>(size);
            for (int j = 0; j < size; j++) {
                DynamicObject entry =
                        obj.getDynamicObjectCollection("materialentry").get(j);
                DynamicObject material = entry.getDynamicObject("material");
                DynamicObject supplytype = entry.getDynamicObject("supplytype");
                // Rows without a type are reported by overall row number and do not advance any
                // counter.
                if (supplytype == null) {
                    this.addErrorMessage(this.dataEntities[i], String.format(ResManager
                                    .loadKDString(
                                            "物料设置第%s行存在异常数据，供应组织分类为空。", "DefinitionSupplyValidator_15",
                                            "bd-mpdm-opplugin", new Object[0]),
                            j + 1));
                } else {
                    Integer seq = seqMap.get(supplytype.getString("id"));
                    if (seq == null) {
                        seq = 1;
                    } else {
                        seq++;
                    }
                    seqMap.put(supplytype.getString("id"), seq);
                    if (material == null) {
                        this.addErrorMessage(this.dataEntities[i], String.format(
                                ResManager.loadKDString(
                                        "供应组织分类：【%1$s】中，物料设置第【%2$s】行，物料未填写。",
                                        "DefinitionSupplyValidator_16", "bd-mpdm-opplugin",
                                        new Object[0]), supplytype.getString("name"), seq));
                    }
                }
            }
            // Only types that appear in orgentry are summed; a type used only in materialentry
            // gets no proportion check.
            for (DynamicObject orgType : orgTypes) {
                BigDecimal qty = BigDecimal.ZERO;
                for (int j = 0; j < obj.getDynamicObjectCollection("orgentry").size(); j++) {
                    DynamicObject entry =
                            obj.getDynamicObjectCollection("orgentry").get(j);
                    if (entry.getDynamicObject("supplyorgtype") != null && orgType.getPkValue()
                            .equals(((DynamicObject)entry.get("supplyorgtype")).getPkValue())) {
                        qty = qty.add(entry.getBigDecimal("supplyproportion"));
                    }
                }
                // compareTo ignores scale, so a sum of 1.00 passes. For example, proportions 0.6
                // and 0.3 sum to 0.9 and give the error, while 0.5 and 0.5 pass.
                if (qty.compareTo(BigDecimal.ONE) != 0) {
                    this.addErrorMessage(this.dataEntities[i],
                            String.format(ResManager.loadKDString("供应组织分类：“%s”供应比例之和不等于1。",
                                    "DefinitionSupplyValidator_17", "bd-mpdm-opplugin",
                                    new Object[0]), orgType.getString("name")));
                }
            }

        }

    }

}
