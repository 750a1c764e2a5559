/*
 * Completes a conversion into a process-route change bill. After field mapping, each target bill
 * gets a bill number if it has none, and it must carry exactly one route ID and exactly one
 * operation sequence across its operation rows. The referenced route records are then loaded once
 * for all bills, together with reference objects for the routes and for the production-order
 * entries they point to. For each bill, the route's header fields and the matching sequence row
 * are copied in and the operation rows are rebuilt from the route. Each rebuilt row is then
 * reconciled with a snapshot of its earlier row through BotpConvertUtils, and the change is
 * auto-filled.
 */
package kd.bd.mpdm.opplugin.botp;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.common.botp.EcoCommonHelper;
import kd.bd.mpdm.common.manuftech.utils.ManuftechChangeImportUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;

public class SfcXManftechBotpConvertPlugin extends AbstractConvertPlugIn {

    private static final Log logger = LogFactory.getLog(SfcXManftechBotpConvertPlugin.class);

    /**
     * Route entity used for bills of type sfc_xmanftech; see getManfTechEntityNumber.
     */
    private static final String ENTITY_SFCMANFTECH = "sfc_manftech";//工艺路线表


    /**
     * Route entity used for every other target bill type.
     */
    private static final String ENTITY_OMMANFTECH = "om_mfttechnics";//工艺路线表

    @Override
    public void afterConvert(AfterConvertEventArgs e) {
        String targetEntityNumber = this.getTgtMainType().getName();
        ExtendedDataEntity[] billDataEntitys = e.getTargetExtDataEntitySet()
                .FindByEntityKey(targetEntityNumber);
        ORM orm = ORM.create();
        // Gathers route IDs from all bills so the routes are loaded in one call rather than one
        // call per bill.
        Set<Long> allManftechIdSet = new HashSet(16);
        // Default entity, which is used only when there are no bills; otherwise the loop
        // overwrites it with each bill's entity.
        String entityNumber = ENTITY_SFCMANFTECH;
        for (ExtendedDataEntity billDataEntity : billDataEntitys) {
            DynamicObject targetOrderbill = billDataEntity.getDataEntity();
            // Numbering runs before the checks, so a bill that fails a later check may already
            // have used up a generated number.
            this.setBillNo(targetOrderbill, orm, targetEntityNumber);
            Set<Long> manftechIdSet = this.getSfcManftechIdSet(targetOrderbill);
            // A thrown KDBizException aborts the whole conversion, not just this bill.
            if (manftechIdSet.isEmpty()) {
                String errors = ResManager.loadKDString("工程变更影响记录-工序计划变更单转换后的工序计划ID字段为空，可能是没有配置该字段的映射关系。",
                        "SfcXManftechBotpConvertPlugin_01", "bd-mpdm-opplugin");
                throw new KDBizException(new ErrorCode("afterConvertValid", errors));
            } else if (manftechIdSet.size() > 1) {
                String errors = String.format(ResManager.loadKDString("工程变更影响记录-工序计划变更单转换后存在多个工序计划ID数据%1$s，可能是没有分单处理。",
                        "SfcXManftechBotpConvertPlugin_02", "bd-mpdm-opplugin"), manftechIdSet);
                throw new KDBizException(new ErrorCode("afterConvertValid", errors));
            } else {
                allManftechIdSet.addAll(manftechIdSet);
            }
            Set<String> oprParentSet = this.getOprParentSet(targetOrderbill);
            if (oprParentSet.isEmpty()) {
                String errors = ResManager.loadKDString("工程变更影响记录-工序计划变更单转换后的工序序列字段为空，可能是没有配置该字段的映射关系。",
                        "SfcXManftechBotpConvertPlugin_03", "bd-mpdm-opplugin");
                throw new KDBizException(new ErrorCode("afterConvertValid", errors));
            } else if (oprParentSet.size() > 1) {
                String errors = String.format(ResManager.loadKDString("工程变更影响记录-工序计划变更单转换后存在多个工序序列数据%1$s，可能是没有分单处理。",
                        "SfcXManftechBotpConvertPlugin_04", "bd-mpdm-opplugin"), oprParentSet);
                throw new KDBizException(new ErrorCode("afterConvertValid", errors));
            }
            // Reassigned for each bill, so the last bill's type decides which entity every route
            // below is loaded from and which fields are excluded from update.
            entityNumber = getManfTechEntityNumber(targetOrderbill);
        }
        // Filled as a side effect of getSfcManftechMap with the production-order entry ID of each
        // loaded route.
        Set<Long> proOrderEntryIdSet = new HashSet<>(16);
        Map<Long, DynamicObject> sfcManftechMap = this.getSfcManftechMap(allManftechIdSet, entityNumber, proOrderEntryIdSet);

        Map<Long, DynamicObject> sfcManftechF7Map = this.getSfcManftechF7Map(allManftechIdSet, "sfc_manftech_head_f7_pro");
        Map<Long, DynamicObject> proOrderEntryF7Map = this.getSfcManftechF7Map(proOrderEntryIdSet, "sfc_mftorder_f7");
        Set<String> notUpdateFieldSet = getNoUpdateFieldSet(entityNumber);
        Set<String> updateQtyFieldSet = getUpdateQtyFields(entityNumber);
        for (ExtendedDataEntity billDataEntity : billDataEntitys) {
            DynamicObject targetOrderbill = billDataEntity.getDataEntity();
            Set<Long> manftechIdSet = this.getSfcManftechIdSet(targetOrderbill);
            // The first pass guarantees that this set and the sequence set below each hold exactly
            // one element.
            Long manftechId = manftechIdSet.iterator().next();
            Set<String> oprParentSet = this.getOprParentSet(targetOrderbill);
            String oprParent = oprParentSet.iterator().next();
            DynamicObject manfTech = sfcManftechMap.get(manftechId);
            this.setHeadValue(manfTech, targetOrderbill);
            this.setProentryEntity(manfTech, targetOrderbill, oprParent, sfcManftechF7Map, proOrderEntryF7Map);
            // The snapshot is taken after the header and sequence row are set but before the
            // operation rows are rebuilt, so oldXColl keeps the rows as they came out of field
            // mapping.
            DynamicObject oldXManftechBil = (DynamicObject) OrmUtils.clone(targetOrderbill, false, true);//旧实体
            ManuftechChangeImportUtils.setOprEntryEntity(targetOrderbill, manfTech);
            DynamicObjectCollection newXColl = targetOrderbill.getDynamicObjectCollection("oprentryentity");
            DynamicObjectCollection oldXColl = oldXManftechBil.getDynamicObjectCollection("oprentryentity");
            // Pairs rows by position, so the snapshot must hold at least as many rows as the
            // rebuilt collection, or get(i) throws.
            for (int i = 0; i < newXColl.size(); i++) {
                BotpConvertUtils.convertEntry(oldXColl.get(i), newXColl.get(i), notUpdateFieldSet, updateQtyFieldSet);
            }
            // Runs after the row reconciliation, so it sees the reconciled operation rows.
            ManuftechChangeImportUtils.autoFillManftchChange(targetOrderbill, manfTech);
        }
    }

    private String getManfTechEntityNumber(DynamicObject xBill){
        // Any bill type other than sfc_xmanftech resolves to om_mfttechnics.
        return "sfc_xmanftech".equals(xBill.getDataEntityType().getName()) ? ENTITY_SFCMANFTECH : ENTITY_OMMANFTECH;
    }
    /**
     * 设置头部字段值
     */
    private void setHeadValue(DynamicObject manfTech, DynamicObject xManfTech) {
        // Copies each field under the same name, overwriting whatever field mapping put there.
        Set<String> fieldSet = this.getHeadMappingFieldSet();
        for (String fieldNumber : fieldSet) {
            xManfTech.set(fieldNumber, manfTech.get(fieldNumber));
        }
    }

    /**
     * 设置变更工序信息
     */
    private void setProentryEntity(DynamicObject manfTech, DynamicObject xManfTech,
                                   String oprParent,
                                   Map<Long, DynamicObject> sfcManftechF7Map,
                                   Map<Long, DynamicObject> proOrderEntryF7Map) {
        DynamicObjectCollection proentryentityColl = manfTech
                .getDynamicObjectCollection("proentryentity");
        // Only the first route row whose processseq equals oprParent is copied. For example, if
        // the rows carry sequences "0", "1", "1" and oprParent is "1", only the second row is
        // used. If no row matches, the bill's sequence rows are left unchanged.
        for (DynamicObject proentryentity : proentryentityColl) {
            if (!oprParent.equals(proentryentity.getString("processseq"))) {
                continue;
            }
            DynamicObjectCollection xColl = xManfTech.getDynamicObjectCollection("proentryentity");
            // Clearing first ensures the bill ends up with exactly one sequence row.
            xColl.clear();
            DynamicObject xProentryentity = xColl.addNew();
            // Copies every property except those in getProEntityUnMappingFieldSet, so the new row
            // keeps its own id and seq.
            EcoCommonHelper.putHeadProperties(proentryentity, xProentryentity,
                    this.getProEntityUnMappingFieldSet());
            // Set to 1 because the copied row is the only row.
            xProentryentity.set("seq", 1);
            xProentryentity.set("prochangetype", "B");//变更类别
            // Keyed by route ID; the map was loaded from the same ID set as the routes.
            DynamicObject promanftech = sfcManftechF7Map.get(manfTech.getPkValue());
            xProentryentity.set("promanftechid", promanftech);//所属工艺路线
            xProentryentity.set("proentryid", proentryentity.getPkValue());//生产工序序列号
            DynamicObject proorderentry = proOrderEntryF7Map
                    .get(manfTech.getDynamicObject("mftentryseq").getPkValue());
            xProentryentity.set("proorderentryid", proorderentry);//生产订单序列号
            break;
        }
    }

    /**
     * 变更/旧单据工序ENTITY不映射字段
     */
    private Set<String> getProEntityUnMappingFieldSet() {
        // The row's identity fields; these must not be copied from the route row.
        Set<String> fieldSet = new HashSet(16);
        fieldSet.add("id");
        fieldSet.add("seq");//序号
        return fieldSet;
    }

    /**
     * 获取要Mapping的头部字段
     */
    private Set<String> getHeadMappingFieldSet() {
        // Field names that exist under the same key on both the route and the change bill.
        Set<String> headFieldSet = new HashSet<>(16);
        headFieldSet.add("org");//生产组织
        headFieldSet.add("accountingorg");//核算组织
        headFieldSet.add("material");//物料
        headFieldSet.add("configuredcode");//配置号
        headFieldSet.add("qty");//数量
        headFieldSet.add("plantype");//计划类型
        headFieldSet.add("productionworkshop");//生产车间
        headFieldSet.add("manufactureorderid");//生产订单ID
        headFieldSet.add("mftentryseq");//生产订单id & 序列号
        headFieldSet.add("transactiontype");//来源单据类型
        headFieldSet.add("planstarttime");//计划开工日期
        headFieldSet.add("planfinishtime");//计划完工日期
        headFieldSet.add("baseunit");//基本单位
        headFieldSet.add("baseqty");//基本数量(库存单位)
        headFieldSet.add("bdproject");//工程项目编码
        headFieldSet.add("tracknumber");//跟踪号(批号)
        headFieldSet.add("auxptyunit");//生产辅助单位
        headFieldSet.add("auxptyqty");//生产辅助数量
        headFieldSet.add("schedulplan");//排程方案ID
        headFieldSet.add("bomversion");//BOM版本
        headFieldSet.add("processroute");//工艺路线版本
        return headFieldSet;
    }


    /**
     * 获取原单据ID指定的生产工艺路线的字段值。
     */
    private Map<Long, DynamicObject> getSfcManftechMap(Set<Long> allManftechIdSet, String entityNumber,
                                                       Set<Long> orderEntryIdSet) {
        DynamicObject[] dys = BusinessDataServiceHelper.load(allManftechIdSet.toArray(),
                EntityMetadataCache.getDataEntityType(entityNumber));
        Map<Long, DynamicObject> dataMap = new HashMap<>(16);
        for (DynamicObject dy : dys) {
            dataMap.put((Long) dy.getPkValue(), dy);
            // Each loaded route must have mftentryseq set, because its primary key is read here
            // without a null check.
            orderEntryIdSet.add((Long) dy.getDynamicObject("mftentryseq").getPkValue());
        }
        return dataMap;
    }

    /**
     * 根据单据ID获取生产工艺路线或生产订单数据
     */
    private Map<Long, DynamicObject> getSfcManftechF7Map(Set<Long> idSet, String entityNumber) {
        // Loads the objects for the given entity and indexes them by Long primary key; IDs that
        // load nothing get no entry.
        DynamicObject[] dys = BusinessDataServiceHelper.load(idSet.toArray(), EntityMetadataCache.getDataEntityType(entityNumber));
        Map<Long, DynamicObject> dataMap = new HashMap<>(16);
        for (DynamicObject dy : dys) {
            dataMap.put((Long) dy.getPkValue(), dy);
        }
        return dataMap;
    }

    /**
     * 获取单据工序上的工艺路线ID。
     */
    private Set<Long> getSfcManftechIdSet(DynamicObject targetOrderbill) {
        // Returns the distinct non-zero route IDs across all operation rows. For example, rows
        // carrying 101, 101 and 0 give {101}, while rows carrying 101 and 102 give a set of two,
        // which afterConvert rejects.
        Set<Long> idSet = new HashSet<>(16);
        DynamicObjectCollection processColl = targetOrderbill.getDynamicObjectCollection("oprentryentity");
        for (DynamicObject processEntry : processColl) {
            Long sfcManftechId = this.getLongId(processEntry, "oprmanftechid");
            // getLongId reports empty or unrecognised values as 0, so 0 is the value that marks a
            // row without a route.
            if (sfcManftechId != null && !sfcManftechId.equals(0L)) {
                idSet.add(sfcManftechId);
            }
        }
        return idSet;
    }

    /**
     * 获取单据的工序序列。
     */
    private Set<String> getOprParentSet(DynamicObject targetOrderbill) {
        Set<String> oprparentSet = new HashSet<>(16);
        DynamicObjectCollection processColl = targetOrderbill.getDynamicObjectCollection("oprentryentity");
        for (DynamicObject processEntry : processColl) {
            String oprparent = processEntry.getString("oprparent");
            // Rows with a null or empty sequence are ignored, so only populated sequences count
            // toward the one-sequence check.
            if (oprparent != null && !"".equals(oprparent)) {
                oprparentSet.add(oprparent);
            }
        }
        return oprparentSet;
    }

    /**
     * 获取对象列的Long值,为空或类型无法识别时返回0
     */
    public Long getLongId(DynamicObject dy, String field) {
        // A Long is returned as is. An Integer is widened through its text form, so 5 becomes 5L.
        // A reference field yields the referenced object's primary key. Any other type, such as a
        // String, yields 0.
        Object value = dy.get(field);
        if (value != null) {
            if (value instanceof Long) {
                return (Long) value;
            } else if (value instanceof Integer) {
                return Long.parseLong(value + "");
            } else if (value instanceof DynamicObject) {
                return (Long) dy.getDynamicObject(field).getPkValue();
            }
        }
        return 0L;
    }

    /**
     * 单据编号为空时自动生成单据编号
     */
    private void setBillNo(DynamicObject targetOrderbill, ORM orm, String targetEntityNumber) {
        // A number is generated only when billno is null or empty. The code rule is evaluated
        // against the bill and its org, so org must be set.
        if (null == targetOrderbill.get("billno") || StringUtils.isEmpty(targetOrderbill.getString("billno"))) {
            String number = CodeRuleServiceHelper.getNumber(targetEntityNumber, targetOrderbill,
                    targetOrderbill.getDynamicObject("org").getPkValue().toString());
            if (StringUtils.isEmpty(number)) {
                // When the code rule yields nothing, falls back to "xsfc_" followed by an ID
                // generated by the ORM for the target entity.
                number = "xsfc_" + this.genLongId(orm, targetEntityNumber);
            }
            targetOrderbill.set("billno", number);
            logger.info(
                    "------------SfcXManftechBotpConvertPlugin.afterConvert,setbillno:" + number);
        }
    }

    /**
     * 获取单据ID
     */
    private Long genLongId(ORM orm, String entityname) {
        return orm.genLongId(entityname);
    }

    /**
     * 获取不需要回写的字段
     */
    public Set<String> getNoUpdateFieldSet(String entityName) {
        // 从转换配置中获取不需要更新的字段
        Set<String> fieldSet = BotpConvertUtils.getConfigNoUpdateFieldSet(entityName);
        // Adds the entry primary key and the operation status to the configured exclusions, so the
        // reconciled rows keep these values from the snapshot side as BotpConvertUtils applies
        // them.
        fieldSet.add("id");//分录主键ID
        fieldSet.add("oprstatus");//工序状态
        return fieldSet;
    }

    /**
     * Returns the same five quantity fields whatever the entity name; they are passed to
     * convertEntry apart from the exclusion set.
     */
    public Set<String> getUpdateQtyFields(String entityName) {
        Set<String> fieldSet = new HashSet<>(16);
        fieldSet.add("oprqty");//工序数量
        fieldSet.add("oprstandardqty");//工序标准数量
        fieldSet.add("headqty");//表头数量
        fieldSet.add("operationqty");//工序SFC码数量
        fieldSet.add("basebatchqty");//基本批量
        return fieldSet;
    }
}
