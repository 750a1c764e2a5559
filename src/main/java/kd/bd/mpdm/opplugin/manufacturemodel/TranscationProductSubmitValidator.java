/*
 * Checks that an entity set to BOM expansion ("A") references a BOM expand definition whose entry
 * list is not empty. All referenced definitions are loaded in one query first and mapped by
 * primary key, and then each entity is checked against the map.
 */
package kd.bd.mpdm.opplugin.manufacturemodel;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 产品委外控制参数中BOM配置校验
 *
 */
public class TranscationProductSubmitValidator extends AbstractValidator {
	@Override
    public void validate() {
		ExtendedDataEntity[] dataEntities = this.getDataEntities();
		// The set collects distinct definition IDs across the batch, so one query covers every
		// entity.
		Set<Long> bomexpandConfigSet = new HashSet<>(16);
		Map<Long,DynamicObject> bomexpandConfigMap = new HashMap<>(16);
		for(ExtendedDataEntity dataEntitie : dataEntities){
			DynamicObject obj = dataEntitie.getDataEntity();
			DynamicObject bomexpandconfig = obj.getDynamicObject("bomexpandconfig");
			if(bomexpandconfig != null){
				bomexpandConfigSet.add((Long) bomexpandconfig.getPkValue());
			}
		}
		// With no references at all, the query is skipped and the map stays empty.
		if(!bomexpandConfigSet.isEmpty()){
			DynamicObject[] expandconfigs = BusinessDataServiceHelper.load("mpdm_bomexpandconfig", "number,entryentity,entryentity.bomtype", new QFilter[]{new QFilter("id","in",bomexpandConfigSet)});
			for(DynamicObject expandconfig : expandconfigs){
				bomexpandConfigMap.put((Long) expandconfig.getPkValue(), expandconfig);
			}
		}
		
		for(ExtendedDataEntity dataEntitie : dataEntities){
			DynamicObject obj = dataEntitie.getDataEntity();
			// Defaults to "A", so for any other entity key the BOM check still runs, with an empty
			// name in the message.
			String stockmaterials = "A";
			String feedname = "";
			//判断当前实体，"mpdm_transactproduct":"产品委外控制参数"、"mpdm_transactout":"投入方式"
			if("mpdm_transactproduct".equals(entityKey)){
				stockmaterials = obj.getString("stockmaterials");
				feedname = ResManager.loadKDString("用料清单","TranscationProductSubmitValidator_0","bd-mpdm-opplugin",new Object[0]);
			}else if("mpdm_transactout".equals(entityKey)){
				stockmaterials = obj.getString("feedtype");
				feedname = ResManager.loadKDString("投料方式","TranscationProductSubmitValidator_1","bd-mpdm-opplugin",new Object[0]);
			}

			DynamicObject bomexpandconfig = obj.getDynamicObject("bomexpandconfig");
			if("A".equals(stockmaterials)){ //按BOM展开
				if(bomexpandconfig == null){ 
					this.addErrorMessage(dataEntitie,String.format(ResManager.loadKDString("【%1$s】为按BOM展开，【BOM展开定义】必录。","TranscationProductSubmitValidator_2","bd-mpdm-opplugin",new Object[0]),feedname));
					// continue skips the entry-list check, because there is no definition to look
					// up.
					continue;
				} else {
					// Looks up the definition loaded above by the primary key of the reference.
					DynamicObject expandconfig = bomexpandConfigMap.get((Long) bomexpandconfig.getPkValue());
					 DynamicObjectCollection entryentity = expandconfig.getDynamicObjectCollection("entryentity");
					 if(entryentity == null || entryentity.isEmpty()){
						 this.addErrorMessage(dataEntitie,String.format(ResManager.loadKDString("【%1$s】为按BOM展开，【BOM展开定义】中的BOM类型必录。","TranscationProductSubmitValidator_3","bd-mpdm-opplugin",new Object[0]),feedname));
					 }
				}
			}
		}
    }
}
