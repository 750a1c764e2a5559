/*
 * Applies BaseTplOp's enable, audit and disable stamping to entity mpdm_workshifts.
 */
package kd.bd.mpdm.opplugin.routebasedata;

public class WorkShiftOp extends BaseTplOp {
    public String getEntityKeyImpl() {
        return "mpdm_workshifts";
    }
}
