/*
 * Operation plugin that adds work-centre group, entry, storage, activation-standard and type field
 * keys to the operation's entities and registers WorkcentreValidator.
 */
package kd.bd.mpdm.opplugin.routebasedata;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;

public class WorkcentreOp
        extends AbstractOperationServicePlugIn {
    /**
     * Dotted keys such as entryproduct.capagroupnum load one field of each entry row.
     */
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("groupid");//工作中心组→groupid

        e.getFieldKeys().add("entryproduct");//生产属性→entryproduct
        e.getFieldKeys().add("entryresouce");//关联资源 →entryresouce
        e.getFieldKeys().add("entryproduct.capagroupnum");//产能组数→capagroupnum

        e.getFieldKeys().add("warehouse");//仓库→warehouse
        e.getFieldKeys().add("location");//库位→location
        e.getFieldKeys().add("activestandard");//激活标准→activestandard

        e.getFieldKeys().add("product_type");//工作中心类型→product_type

    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // There is no super call, so this method adds WorkcentreValidator and nothing else.
        e.addValidator(new WorkcentreValidator());
    }
}
