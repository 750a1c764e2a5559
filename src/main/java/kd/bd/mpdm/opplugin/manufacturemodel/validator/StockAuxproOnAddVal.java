/*
 * Requires a value in childauxpropertyid on each stock entry row whose material's master record
 * has auxiliary properties enabled. validate walks the stockentry rows of each bill, skips rows
 * with isbomextend set, and fetches the master record through loadMasterMaterial. That method
 * fills masterMaterials on its first call with the master data for every row of every bill in one
 * query, and later calls only read that map. The 1-based numbers of failing rows are joined into a
 * single error per bill.
 */
package kd.bd.mpdm.opplugin.manufacturemodel.validator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

import kd.bd.mpdm.common.query.helper.MaterialQueryHelper;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 分录分录物料行，启用了辅助属性时的辅助属性必录校验.
 *
 */
public class StockAuxproOnAddVal extends AbstractValidator {
    /**
     *缓存分录物料对应的物料主档信息
     *
     */
    private Map<Object, DynamicObject> masterMaterials = null;
    
    @Override
    public void validate() {
        ExtendedDataEntity[] datalist = getDataEntities();
        for (ExtendedDataEntity rowDataEntity : datalist) {
            DynamicObject manufactureStock = rowDataEntity.getDataEntity();
            // 取分录行值
            DynamicObjectCollection listdym = manufactureStock.getDynamicObjectCollection("stockentry");
            int rowcount = listdym.size();
            // Holds 1-based row numbers; rows at index 0 and 2 give [1, 3], later shown as "1、3".
            List<Integer> childauxpropertyList = new ArrayList<Integer>();
            for (int index = 0; index < rowcount; index++) {
                DynamicObject stockdym = listdym.get(index);
                boolean isbomextend = stockdym.getBoolean("isbomextend");
                DynamicObject mateMft = stockdym.getDynamicObject("materialid");
                // Rows with isbomextend set are not checked at all.
                if (!isbomextend) {
                	// A null result, from an empty material or a master id the query did not
                	// return, lets the row pass.
                	DynamicObject material = loadMasterMaterial(mateMft);
    				if (material != null) {
                        // 物料是否启用辅助属性
                        boolean isuseauxpty = material.getBoolean("isuseauxpty");
                        // 获取分录的辅助属性
                        DynamicObject auxpro = stockdym.getDynamicObject("childauxpropertyid");
                        if (isuseauxpty && (auxpro == null || "0".equals(auxpro.getPkValue()))) {
                            childauxpropertyList.add(index + 1);
                        }
                    }
                }
            }
            StringBuilder err = new StringBuilder();
            if (!childauxpropertyList.isEmpty()) {
                // Joining with "、" yields one message such as row "1、3" for all failing rows of
                // the bill instead of one per row.
                StringJoiner stringJoiner = new StringJoiner("、");
                childauxpropertyList.forEach(t -> stringJoiner.add(String.valueOf(t)));
                err.append(String.format(ResManager.loadKDString("第%1$s行分录物料启用辅助属性,辅助属性必填。",
                        "StockAuxproOnAddVal_0", "bd-mpdm-opplugin"), stringJoiner));
            }
            if (err.length() > 0) {
                addErrorMessage(rowDataEntity,
                        ResManager.loadKDString(err.toString(), "ManufacturestockEdit_12", "bd-mpdm-opplugin"));
            }
        }
    }

    /**
     * Returns the master material, loaded with isuseauxpty, for the row's material by looking up
     * its masterid key. It returns null for a null material or a master id absent from the query
     * result.
     */
    private DynamicObject loadMasterMaterial(DynamicObject mateMft) {
		if (mateMft == null) {
			return null;
		}
		// Built lazily, once, from all data entities, so the first row of the first bill pays for
		// the whole batch.
		if (masterMaterials == null) {
			Set<Object> masterIds = new HashSet<>();
			for (ExtendedDataEntity rowDataEntity : getDataEntities()) {
				DynamicObject manufactureStock = rowDataEntity.getDataEntity();
				DynamicObjectCollection listdym = manufactureStock.getDynamicObjectCollection("stockentry");
				int rowcount = listdym.size();
				for (int index = 0; index < rowcount; index++) {
					DynamicObject stockdym = listdym.get(index);
					DynamicObject materialObj = stockdym.getDynamicObject("materialid");
					if (materialObj == null) {
						continue;
					}
					DynamicObject masterObj = materialObj.getDynamicObject("masterid");
					if (masterObj == null) {
						continue;
					}
					masterIds.add(masterObj.getPkValue());
				}
			}
			// An empty map rather than null marks the cache as built, so later calls do not scan
			// the rows and query again.
			if (masterIds.isEmpty()) {
				masterMaterials = new HashMap<>(0);
			} else {
				Map<Object, DynamicObject> masterObjs = MaterialQueryHelper.getDataBySelectProperties(masterIds,
						"isuseauxpty");
				if (masterObjs == null || masterObjs.isEmpty()) {
					masterMaterials = new HashMap<>(0);
				} else {
					// Results are copied into the validator's own HashMap before use.
					masterMaterials = new HashMap<>(masterObjs);
				}
			}
		}
		// Lookup uses the same key the cache was built from: the primary key of the material's
		// masterid.
		Object masterId = mateMft.getDynamicObject("masterid").getPkValue();
		return masterMaterials.get(masterId);
	}
    
    
}
