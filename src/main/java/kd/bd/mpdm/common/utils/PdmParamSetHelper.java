package kd.bd.mpdm.common.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Reads the PDM application parameters: "pdm_paramset" records, the parameter's key as number and
 * its value ("true" / "1" for on).
 */
public class PdmParamSetHelper {

    /**
     * The parameter's value as a boolean; false when it is not set.
     */
    public static boolean getBooleanParamValue(String key) {
        DynamicObject param = QueryServiceHelper.queryOne("pdm_paramset", "value", new QFilter[]{new QFilter("number", "=", key)});
        return param != null && param.getBoolean("value");
    }
}
