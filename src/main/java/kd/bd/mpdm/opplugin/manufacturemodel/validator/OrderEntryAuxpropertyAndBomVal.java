/*
 * Requires, on each entry of the supported order types, a value for every auxiliary property that
 * the entry's material flags with isaffectplan. A first pass over the entries collects material
 * master ids and loads all of them with one MaterialQueryHelper call. A second pass builds, per
 * material with isuseauxpty, the set of flagged auxpty ids. One bd_auxproperty query then turns
 * those ids into flexfield keys and display names. A last pass parses each entry's auxproperty
 * JSON and adds an error for each required flexfield that is blank, naming the row seq and the
 * property.
 */
package kd.bd.mpdm.opplugin.manufacturemodel.validator;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.common.query.helper.MaterialQueryHelper;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 生产订单分录辅助属性校验
 */
public class OrderEntryAuxpropertyAndBomVal extends AbstractValidator {

    @Override
    public void validate() {

        String entityKey = getEntityKey();
        // Only these five order entity keys are checked. For any other entity the validator does
        // nothing.
        if (!StringUtils.equals("pom_mftorder", entityKey) && !StringUtils.equals("om_mftorder", entityKey)
                && !StringUtils.equals("pom_xmftorder", entityKey)&&!StringUtils.equals("om_xmftorder", entityKey)&&!StringUtils.equals("prop_mftorder", entityKey)) {
            return;
        }
        //物料辅助属性校验相关map
        //生产订单影响计划的辅助属性的按物料汇总字段map
        Map<Long, Set<String>> materialCheckAuxFieldMap = new HashMap<Long,Set<String>>(16);
        //生产订单影响计划的辅助属性的按物料汇总id map
        Map<Long, Set<Long>> materialCheckAuxIdMap = new HashMap<Long,Set<Long>>(16);
        //所有的涉及到的辅助属性主键set
        Set<Long> auxptyIdSet = new HashSet<Long>(16);
        //所有的涉及到的辅助属性字段和名称的map，用于报错提示
        Map<String, String> auxKVMap = new HashMap<String,String>(16);
        //获取所有生产订单涉及到的物料id,提前加载缓存，提升效率
        Set<Object> bdmaterialIds=new HashSet<Object>(16);
        // First pass: only gathers master ids, so all materials load in one call instead of one
        // lookup per entry.
        for (int i = 0; i <this.dataEntities.length; i++) {
            DynamicObject manufactureBill = this.dataEntities[i].getDataEntity();
            // 获取生产订单分录
            DynamicObjectCollection dyCol = manufactureBill.getDynamicObjectCollection("treeentryentity");
            for (DynamicObject dym : dyCol) {
                DynamicObject materialmftinfo = dym.getDynamicObject("material");
                if (null == materialmftinfo) {
                    continue;
                }
                DynamicObject  bdmaterial=materialmftinfo.getDynamicObject("masterid");
                // Keyed by pk value. The same material on many entries is loaded once.
                bdmaterialIds.add(bdmaterial.getPkValue());
            }
        }
        //key=pkid;value=物料dy
        Map<Object, DynamicObject> bdmaterialInfos = MaterialQueryHelper.getDataCacheBySet(bdmaterialIds);
        // 生产订单辅助属性按物料汇总
        for (int i = 0; i <this.dataEntities.length; i++) {
            DynamicObject manufactureBill = this.dataEntities[i].getDataEntity();
            // 获取生产订单分录
            DynamicObjectCollection dyCol = manufactureBill.getDynamicObjectCollection("treeentryentity");
            for (DynamicObject dym : dyCol) {
                DynamicObject materialmftinfo = dym.getDynamicObject("material");
                // Entries without a material are skipped, and so is every entry if the cache
                // lookup returned null.
                if (null == materialmftinfo || null==bdmaterialInfos) {
                    continue;
                }
                DynamicObject  bdmaterial=materialmftinfo.getDynamicObject("masterid");
                // Swaps the master reference for the cached full record, which is expected to hold
                // isuseauxpty and auxptyentry.
                bdmaterial=bdmaterialInfos.get(bdmaterial.getPkValue());
                if(null==bdmaterial) {
                    continue;
                }
                //物料是否启用辅助属性
                boolean isuseauxpty = bdmaterial	.getBoolean("isuseauxpty"); 

                if (isuseauxpty) {
                    // 如果启用辅助属性获取物料中配置的需要校验的辅助属性
                    Set<Long> auxptyIds = new HashSet<Long>(16);
                    DynamicObjectCollection auxptyentrys = bdmaterial.getDynamicObjectCollection("auxptyentry");
                    for (DynamicObject auxptyentry : auxptyentrys) {
                        if (auxptyentry.getBoolean("isaffectplan")) {
                            Long auxptyId=auxptyentry.getDynamicObject("auxpty").getLong("id");
                            auxptyIds.add(auxptyId);
                            auxptyIdSet.add(auxptyId);
                        }
                    }
                        
                    // Keyed by material id. A material whose properties are not flagged gets an
                    // empty set and later demands no fields. A repeated material simply rewrites
                    // the same set.
                    materialCheckAuxIdMap.put(bdmaterial.getLong("id"), auxptyIds);
                }
            }
        }
        // 生产订单辅助属性按物料汇总,查询辅助属性的字段名称
        if (CollectionUtils.isNotEmpty(auxptyIdSet)) {
            // Maps auxpty id to flexfield key. The flexfield key is what the entry JSON is indexed
            // by.
            Map<Long, String> auxMap = new HashMap<Long,String>(16);
            QFilter qFilter=new QFilter("id", "in", auxptyIdSet);
            // The DataSet is closed in the finally block below, even if reading rows throws.
            DataSet ds = QueryServiceHelper.queryDataSet("bd_auxproperty", "bd_auxproperty", "id,flexfield,name", new QFilter[]{qFilter}, "");
            try {
                for (Row row : ds) {
                    auxMap.put(row.getLong("id"), row.getString("flexfield"));
                    // Maps flexfield key to display name, used only to fill the error message.
                    auxKVMap.put(row.getString("flexfield"),row.getString("name"));
                }
            } finally {
                if (ds != null) {
                    ds.close();
                }
            }
            // Turns each material's id set into a flexfield set. When no property is flagged
            // anywhere, this block is skipped and every compareSet below is null.
            for (Map.Entry<Long, Set<Long>> entry : materialCheckAuxIdMap.entrySet()) {
                Set<Long> auxIdsInMap=entry.getValue();
                Set<String> auxFieldsTemp=new HashSet<String>(16);
                for (Long auxId : auxIdsInMap) {
                    auxFieldsTemp.add(auxMap.get(auxId));
                }
                materialCheckAuxFieldMap.put(entry.getKey(), auxFieldsTemp);
            }
        }
        for (int i = 0; i <this.dataEntities.length; i++) {
            DynamicObject manufactureBill = this.dataEntities[i].getDataEntity();
            // 获取生产订单分录
            DynamicObjectCollection dyCol = manufactureBill.getDynamicObjectCollection("treeentryentity");
            for (DynamicObject dym : dyCol) {
                DynamicObject materialmftinfo = dym.getDynamicObject("material");
                if (null == materialmftinfo || null==bdmaterialInfos) {
                    continue;
                }
                DynamicObject  bdmaterial=materialmftinfo.getDynamicObject("masterid");
                bdmaterial=bdmaterialInfos.get(bdmaterial.getPkValue());
                if(null==bdmaterial) {
                    continue;
                }
                //物料是否启用辅助属性
                boolean isuseauxpty = bdmaterial	.getBoolean("isuseauxpty"); 
                if (isuseauxpty) {
                    //生产订单分录行的辅助属性
                    Map<String,String> mapInOrderBillEntry=new HashMap<String,String>(16);
                    DynamicObject auxproperty = dym.getDynamicObject("auxproperty");
                    if (null != auxproperty) {
                        // 分录行辅助属性value解析
                        String auxValueInOrderBillEntry= auxproperty.get("value").toString();
                        mapInOrderBillEntry=JSONObject.parseObject(auxValueInOrderBillEntry, new TypeReference<Map<String,String>>() {}, new Feature[0]);
                    }
                    //获取物料需要校验的辅助属性字段
                    Set<String> compareSet=materialCheckAuxFieldMap.get(bdmaterial.getLong("id"));
                    // A null set means no flagged properties were gathered at all, so the row is
                    // skipped.
                    if(null==compareSet) {
                        continue;
                    }
                    //禁止空值
                    for (String compareStr : compareSet) {
                        // A missing key, a null value and a whitespace-only value all count as
                        // blank.
                        if (StringUtils.isBlank(mapInOrderBillEntry.get(compareStr))) {
                            // One message per missing field per row. Example: two required fields
                            // missing on row 3 give two messages for that order.
                            this.addErrorMessage(this.dataEntities[i],
                                    String.format(
                                            ResManager.loadKDString("分录第%1$s行辅助属性（%2$s）必录，请录入辅助属性。",
                                                    "OrderEntryAuxpropertyAndBomVal_0", "bd-mpdm-opplugin",
                                                    new Object[0]),
                                            dym.getInt("seq"),auxKVMap.get(compareStr)));
                        }
                    }
                }
            }
        }
    }
}
