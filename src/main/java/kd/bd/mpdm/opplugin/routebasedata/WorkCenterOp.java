/*
 * Applies BaseTplOp's enable, audit and disable stamping to entity mpdm_workcentre.
 */
package kd.bd.mpdm.opplugin.routebasedata;

public class WorkCenterOp extends BaseTplOp {
    public String getEntityKeyImpl() {
        return "mpdm_workcentre";
    }
}
