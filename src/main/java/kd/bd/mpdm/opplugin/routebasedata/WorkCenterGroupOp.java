/*
 * Applies BaseTplOp's enable, audit and disable stamping to entity mpdm_workcentgroup.
 */
package kd.bd.mpdm.opplugin.routebasedata;

public class WorkCenterGroupOp extends BaseTplOp {
    public String getEntityKeyImpl() {
        return "mpdm_workcentgroup";
    }
}
