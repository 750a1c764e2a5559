/*
 * Requires, on stock entry rows whose material has isbompauxattmust set and whose master material
 * has auxiliary properties enabled, a non-blank value for every auxiliary property marked
 * isaffectplan. validateBomAndAux makes two passes over all bills. The first, through prePackge,
 * records the plan-affecting property ids per master material. One query then turns those ids into
 * flexfield keys and display names. The second pass, through checkBomAndAuxproperty, parses each
 * row's auxiliary property value and adds an error for every required key that is missing.
 */
package kd.bd.mpdm.opplugin.manufacturemodel.validator;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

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
 * 分录物料启用辅助属性时，影响计划的辅助属性必录校验
 */
public class StockSubmitBomAndAuxVal extends AbstractValidator {
	@Override
	public void validate() {
		validateBomAndAux();
	}

	/**
	 * 判断分录物料辅助属性是否必录
	 */
	private void validateBomAndAux() {
		// 用于存放物料是否必录，以及对应物料的辅助属性
		// key:物料主数据id value:辅助属性flexfield
		Map<Long, Set<String>> materialCheckAuxFieldMap = new HashMap<>(16);
		// key:物料主数据id value:辅助属性id
		Map<Long, Set<Long>> materialCheckAuxIdMap = new HashMap<>(16);
		// Union of property ids across all materials, so bd_auxproperty is queried once.
		Set<Long> auxptyIdSet = new HashSet<>(16);
		//用于存放辅助属性flexfiled:name,为返回错误提示使用
		Map<String,String> auxKVMap = new HashMap<>(16);
		// First pass only gathers requirements; no errors are added here.
		for (int i = 0; i < dataEntities.length; i++) {
			DynamicObject orderStockBill = dataEntities[i].getDataEntity();
			DynamicObjectCollection stockEntrys = orderStockBill.getDynamicObjectCollection("stockentry");
			for (int j = 0; j < stockEntrys.size(); j++) {
				DynamicObject stockEntry = stockEntrys.get(j);
				DynamicObject mftmaterial = stockEntry.getDynamicObject("materialid");
				DynamicObject bdmaterial = stockEntry.getDynamicObject("materielmasterid");
				prePackge(mftmaterial,bdmaterial,auxptyIdSet,materialCheckAuxIdMap);
			}
		}

		// When no material needs checking, no query runs and materialCheckAuxFieldMap stays empty,
		// so the second pass finds nothing to compare.
		if(CollectionUtils.isNotEmpty(auxptyIdSet)){
			Map<Long,String> auxMap = new HashMap<>(16);
			QFilter qFilter = new QFilter("id", "in", auxptyIdSet);
			// flexfield is the key used inside a row's auxiliary value JSON; name is only used in
			// the message.
			try (DataSet ds = QueryServiceHelper.queryDataSet("bd_auxproperty", "bd_auxproperty","id,flexfield,name" , new QFilter[]{qFilter}, "")){
				for (Row row : ds) {
					auxMap.put(row.getLong("id"), row.getString("flexfield"));
					auxKVMap.put(row.getString("flexfield"),row.getString("name"));
				}
			}

			// Turns each material's set of property ids into the set of flexfield keys the row
			// value must contain.
			for (Map.Entry<Long, Set<Long>> entry : materialCheckAuxIdMap.entrySet()) {
				Set<Long> auxIdsInMap = entry.getValue();
				Set<String> auxFieldsTemp = new HashSet<>(16);
				for (Long auxId : auxIdsInMap) {
					auxFieldsTemp.add(auxMap.get(auxId));
				}
				materialCheckAuxFieldMap.put(entry.getKey(),auxFieldsTemp);
			}
		}
		// i identifies the bill that receives errors; j + 1 is the 1-based row number shown to the
		// user.
		for (int i = 0; i < dataEntities.length; i++) {
			DynamicObject orderStockBill = dataEntities[i].getDataEntity();
			DynamicObjectCollection stockEntrys = orderStockBill.getDynamicObjectCollection("stockentry");
			for (int j = 0; j < stockEntrys.size(); j++) {
				DynamicObject stockEntry = stockEntrys.get(j);
				DynamicObject mftmaterial = stockEntry.getDynamicObject("materialid");
				DynamicObject bdmaterial = stockEntry.getDynamicObject("materielmasterid");
				DynamicObject auxproperty = stockEntry.getDynamicObject("childauxpropertyid");
				DynamicObject bomDyn = stockEntry.getDynamicObject("childbomid");
				checkBomAndAuxproperty(mftmaterial, bdmaterial, auxproperty, bomDyn, materialCheckAuxFieldMap, i, j + 1,
						auxKVMap);
			}
		}

	}

	/**
	 * Records, per master material id, the plan-affecting auxiliary property ids, and adds them to
	 * the shared id set. It returns early for a null material, an unset isbompauxattmust flag or a
	 * null master material. A material on several rows gets the same set written again.
	 */
	private void prePackge(DynamicObject mftmaterial, DynamicObject bdmaterial, Set<Long> auxptyIdSet,
						   Map<Long, Set<Long>> materialCheckAuxIdMap) {
		if (null == mftmaterial) {
			return;
		}
		if (!mftmaterial.getBoolean("isbompauxattmust")) {
			return;
		}
		if (null == bdmaterial) {
			return;
		}
		// 判断分录物料是否启用辅助属性
		boolean isuseauxpty = bdmaterial.getBoolean("isuseauxpty");
		if (isuseauxpty) {
			Set<Long> auxptyIds = new HashSet<>(16);
			DynamicObjectCollection auxptyentrys = bdmaterial.getDynamicObjectCollection("auxptyentry");
			for (DynamicObject auxptyentry : auxptyentrys) {
				// 判断辅助属性分录中是否影响计划
				if (auxptyentry.getBoolean("isaffectplan")) {
					Long auxptyId = auxptyentry.getDynamicObject("auxpty").getLong("id");
					auxptyIds.add(auxptyId);
					auxptyIdSet.add(auxptyId);
				}
			}
			// An empty set is stored when no property affects planning, so that material gets no
			// errors later.
			materialCheckAuxIdMap.put(bdmaterial.getLong("id"), auxptyIds);
		}
	}

	/**
	 * Adds one error per required flexfield key with a blank value on the row. With no auxiliary
	 * property the parsed map stays empty, so every key is reported. For example, required {F1,
	 * F2} and value {"F1":"red"} give a single error naming F2 at rowNumber.
	 */
	private void checkBomAndAuxproperty(DynamicObject mftmaterial, DynamicObject bdmaterial, DynamicObject auxproperty,
										DynamicObject bomDyn, Map<Long, Set<String>> materialCheckAuxFieldMap, int billIndex, int rowNumber, Map<String, String> auxKVMap) {
		if (null == mftmaterial) {
			return;
		}
		if (!mftmaterial.getBoolean("isbompauxattmust")) {
			return;
		}
		// 判断分录物料是否启用辅助属性
		boolean isuseauxpty = bdmaterial.getBoolean("isuseauxpty");
		if (isuseauxpty) {
			Map<String, String> mapInOrderBillEntry = new HashMap<>(16);
			if (null != auxproperty) {
				// The value is read as JSON mapping flexfield keys to entered values.
				String auxValueInOrderBillEntry = auxproperty.get("value").toString();
				mapInOrderBillEntry = JSONObject.parseObject(auxValueInOrderBillEntry,
						new TypeReference<Map<String, String>>() {
						}, new Feature[0]);
			}

			Set<String> compareSet = materialCheckAuxFieldMap.get(bdmaterial.getLong("id"));
			if (null != compareSet) {
				for (String compareStr : compareSet) {
					// isBlank treats an absent key, a null and an all-whitespace value alike as
					// missing.
					if (StringUtils.isBlank(mapInOrderBillEntry.get(compareStr))) {
						addErrorMessage(dataEntities[billIndex], String.format(
								ResManager.loadKDString("分录第%1$s行辅助属性（%2$s）必录，请录入辅助属性。",
										"StockSubmitBomAndAuxVal_0", "bd-mpdm-opplugin"),
								rowNumber,auxKVMap.get(compareStr)));
					}
				}
			}
		}
	}

}
