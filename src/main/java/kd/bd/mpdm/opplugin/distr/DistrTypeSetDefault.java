/*
 * Makes the first selected distribution type the only default. At the end of the operation
 * transaction it clears isdefault on every other type currently marked default, sets it on the
 * selected one, and saves both. Any further selected records are ignored.
 */
package kd.bd.mpdm.opplugin.distr;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 即使此操作选择多条记录，也只取第一条数据将默认值 true
 */
public class DistrTypeSetDefault extends AbstractOperationServicePlugIn {

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        DynamicObject[] dynamicObjects = e.getDataEntities();
        // With no selected entity nothing is changed.
        if(dynamicObjects.length>0){
            Object setDefaultId = dynamicObjects[0].getPkValue();
            DynamicObject[] defaultDistrTypes = BusinessDataServiceHelper.load("mpdm_distrtype",
                    "id,isdefault",
                    new QFilter[]{new QFilter("isdefault", "=", true)});
            for(DynamicObject item : defaultDistrTypes){
                Long id = item.getLong("id");
                // Long.equals matches only when the primary key object is also a Long with the
                // same value.
                if(!id.equals(setDefaultId)){
                    item.set("isdefault", false);
                }
            }

            // The selected record is loaded again by id, so it is set to default even if it wasn't
            // among the current defaults.
            DynamicObject defaultDistrType = BusinessDataServiceHelper.loadSingle("mpdm_distrtype",
                    "id,isdefault",
                    new QFilter[]{new QFilter("id", "=", setDefaultId)});
            defaultDistrType.set("isdefault", true);
            SaveServiceHelper.update(defaultDistrType);
            SaveServiceHelper.update(defaultDistrTypes);
        }
    }

}
