package kd.bd.mpdm.business.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 系统参数：参数实体（如 sbs_scmcapplevelparam）的第一条记录，参数的键为其字段
 */
public class SystemCallParamHelper {

    /**
     * 参数是否启用：值为 true、"true" 或 "1"；没有该实体、记录或字段时为 false
     */
    public static boolean isEnable(String paramEntity, String paramKey) {
        DynamicObject[] params = BusinessDataServiceHelper.load(paramEntity, paramKey, new QFilter[0]);
        if (params.length == 0 || !params[0].containsProperty(paramKey) || params[0].get(paramKey) == null) {
            return false;
        }
        String value = params[0].get(paramKey).toString();
        return "true".equalsIgnoreCase(value) || "1".equals(value);
    }
}
