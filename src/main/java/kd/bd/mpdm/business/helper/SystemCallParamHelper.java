package kd.bd.mpdm.business.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 其他应用的系统参数：参数实体的第一条记录，参数标识即其字段
 */
public class SystemCallParamHelper {

    /**
     * Whether the parameter is on: the value of the field paramKey on the first record of
     * paramEntity is true or "1"; false when there is no record or no such field.
     */
    public static boolean isEnable(String paramEntity, String paramKey) {
        DynamicObject[] params = BusinessDataServiceHelper.load(paramEntity, paramKey, new QFilter[0]);
        return params.length > 0 && params[0].containsProperty(paramKey) && params[0].getBoolean(paramKey);
    }
}
