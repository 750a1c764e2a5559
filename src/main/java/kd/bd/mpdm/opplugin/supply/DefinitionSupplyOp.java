/*
 * Operation plugin for supply definition bills. It registers the fields its validator reads so
 * they are loaded, attaches DefinitionSupplyValidator, and during the save or submit transaction
 * sets isupgrade to true on every organization-setting row.
 */
package kd.bd.mpdm.opplugin.supply;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;

public class DefinitionSupplyOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // These keys are the ones DefinitionSupplyValidator and the isupgrade update read, so
        // removing one can leave that field unloaded for them.
        e.getFieldKeys().add("createorg");
        e.getFieldKeys().add("number");
        e.getFieldKeys().add("supplyorg");
        e.getFieldKeys().add("supplyproportion");
        e.getFieldKeys().add("supplyrule");
        e.getFieldKeys().add("supplyorgtype");
        e.getFieldKeys().add("material");
        e.getFieldKeys().add("supplytype");
        e.getFieldKeys().add("defsupplytype");
        e.getFieldKeys().add("isupgrade");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new DefinitionSupplyValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        //将所有的组织设置分录标记为发生了变更
        String operationKey = e.getOperationKey();
        // Other operation keys, audit among them, leave the flags as they are; a bill without
        // orgentry is skipped.
        if ("save".equals(operationKey) || "submit".equals(operationKey)) {
            DynamicObject[] dataEntities = e.getDataEntities();
            for (DynamicObject data : dataEntities) {
                DynamicObjectCollection orgentry = data.getDynamicObjectCollection("orgentry");
                if (orgentry != null) {
                    for (DynamicObject entry : orgentry) {
                        entry.set("isupgrade", true);
                    }
                }
            }
        }
    }
}
