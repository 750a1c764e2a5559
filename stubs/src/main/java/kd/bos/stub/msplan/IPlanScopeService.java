package kd.bos.stub.msplan;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Stand-in for the planning application's plan scope service: plan scope is on when the
 * "msplan_param" record numbered "enableplanscope" has the value true.
 */
public class IPlanScopeService {

    public Boolean isEnablePlanScope() {
        DynamicObject param = QueryServiceHelper.queryOne("msplan_param", "value", new QFilter[]{new QFilter("number", "=", "enableplanscope")});
        return param != null && param.getBoolean("value");
    }
}
