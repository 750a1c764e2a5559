package kd.bos.servicehelper.parameter;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.param.AppParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Stand-in for the platform: application parameters are "bos_appparam" records in the store
 * (appid, org, number = the parameter's key, value); bill parameters are "bos_billparam" records (entity =
 * the bill's entity number, number = the parameter's key, value).
 */
public class SystemParamServiceHelper {

    /** The parameters of the application for the organization, key to value; never null. */
    public static Map<String, Object> loadAppParameterFromCache(AppParam param) {
        Map<String, Object> map = new HashMap<>();
        for (DynamicObject row : BusinessDataServiceHelper.load("bos_appparam", "org,number,value",
                new QFilter[]{new QFilter("appid", "=", param.getAppId())})) {
            if (param.getOrgId() != null && row.getLong("org") == param.getOrgId()) {
                map.put(row.getString("number"), row.get("value"));
            }
        }
        return map;
    }

    /** The value of the bill parameter of the entity, or null when it is not set. */
    public static Object getBillParameter(String entity, String key) {
        DynamicObject[] rows = BusinessDataServiceHelper.load("bos_billparam", "value",
                new QFilter[]{new QFilter("entity", "=", entity), new QFilter("number", "=", key)});
        return rows.length == 0 ? null : rows[0].get("value");
    }
}
