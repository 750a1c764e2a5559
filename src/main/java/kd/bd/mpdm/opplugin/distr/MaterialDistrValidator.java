/*
 * Rejects material distribution records whose create org, manufacturing org, work centre, material
 * and workstation ids match another record in the same batch or an enabled stored record. A map of
 * keys seen so far catches repeats within the batch. Only the first record with a given key is
 * checked against the database.
 */
package kd.bd.mpdm.opplugin.distr;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class MaterialDistrValidator extends AbstractValidator   {

    @Override
    public void validate() {

        String errMsg = ResManager.loadKDString("“供应组织” “需求组织” “工作中心” “物料编码”“工位” 的组合值与其他表单重复，请至少修改一项。", "MaterialDistrValidator_0", "bd-mpdm-opplugin");

        Map<String,Integer> uniqueMap=new HashMap<>(16);

        for(int i = 0; i < this.dataEntities.length; ++i) {

            DynamicObject obj = this.dataEntities[i].getDataEntity();

            // The key joins the five ids with '#', e.g. ids 1, 2, 3, 4, 5 give "1#2#3#4#5#"; the
            // separator keeps 12 then 3 apart from 1 then 23.
            StringBuilder key = new StringBuilder();
            key.append(obj.getLong("createorg.id")).append("#");
            key.append(obj.getLong("mftorg.id")).append("#");
            key.append(obj.getLong("workcentre.id")).append("#");
            key.append(obj.getLong("material.id")).append("#");
            key.append(obj.getLong("workstation.id")).append("#");

            Integer count = uniqueMap.get(key.toString());
            // A repeat within the batch gets an error without a database query.
            if (count != null){

                addErrorMessage(this.dataEntities[i], errMsg);
            }else{

                QFilter qFilter = new QFilter("createorg.id","=", obj.getLong("createorg.id"));
                qFilter.and("mftorg.id","=", obj.getLong("mftorg.id"));
                qFilter.and("workcentre.id","=", obj.getLong("workcentre.id"));
                qFilter.and("material.id","=", obj.getLong("material.id"));
                qFilter.and("workstation.id","=", obj.getLong("workstation.id"));
                // Only enabled stored records count as a conflict.
                qFilter.and("enable","=", "1");
                // 更新时排除本身
                Object pkValue = obj.getPkValue();
                // When a key is present, the record's own stored row is excluded so saving it
                // again doesn't clash with itself.
                if (pkValue != null){
                    qFilter.and("id","<>", pkValue);
                }
                DynamicObject distr = QueryServiceHelper.queryOne("mpdm_materialdistr", "id", new QFilter[]{qFilter});
                if (distr != null){

                    addErrorMessage(this.dataEntities[i], errMsg);
                }
                // The key is recorded even when the database check failed, so later repeats in the
                // batch are also rejected.
                uniqueMap.put(key.toString(), 1);
            }
        }
    }

}
