package kd.bos.stub.msplan;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Stand-in for the planning application's inventory-level check: of the given materials, those
 * that have an inventory-level record ("msplan_invlevel": createorg, material) in the organisation.
 */
public class IMPDMCheckInvLevelService {

    public Set<Long> isexist(Long orgId, Set<Long> materialIds) {
        QFilter filter = new QFilter("createorg", "=", orgId).and(new QFilter("material", "in", materialIds));
        Set<Long> found = new HashSet<>();
        for (DynamicObject level : QueryServiceHelper.query("msplan_invlevel", "material", new QFilter[]{filter})) {
            found.add(level.getLong("material"));
        }
        return found;
    }
}
