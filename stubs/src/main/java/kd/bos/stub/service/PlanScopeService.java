package kd.bos.stub.service;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Stand-in for the plan-scope service of the planning application ("mpscmm" / "msplan"
 * IPlanScopeService): plan scopes are in use when an enabled plan scope ("msplan_planscope" with
 * enable "1") is stored.
 */
public class PlanScopeService {

    public Boolean isEnablePlanScope() {
        return QueryServiceHelper.exists("msplan_planscope", new QFilter[]{new QFilter("enable", "=", "1")});
    }
}
