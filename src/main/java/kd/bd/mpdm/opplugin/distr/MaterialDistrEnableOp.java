/*
 * Loads the five reference fields of a material distribution record and adds
 * MaterialDistrValidator, which uses them to reject duplicate combinations.
 */
package kd.bd.mpdm.opplugin.distr;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;

public class MaterialDistrEnableOp extends AbstractOperationServicePlugIn   {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {

        // The validator builds its uniqueness key and query from the ids of these five fields, so
        // each must be loaded here.
        e.getFieldKeys().add("createorg");
        e.getFieldKeys().add("mftorg");
        e.getFieldKeys().add("workcentre");
        e.getFieldKeys().add("material");
        e.getFieldKeys().add("workstation");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {

        e.addValidator(new MaterialDistrValidator());
    }
}
