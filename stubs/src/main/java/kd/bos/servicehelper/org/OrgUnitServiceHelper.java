package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Store;

/**
 * Stand-in for the platform's organization structure: "bos_org_relation" records relate a
 * fromorg in the function view fromview to a toorg in the view toview; an organization's company
 * is its "company" field; its departments are the "bos_org" records whose "parent" it is.
 */
public class OrgUnitServiceHelper {

    /** The organizations of the view toView that the organization in the view fromView relates to. */
    public static List<Long> getAllToOrg(String fromView, String toView, Long orgId) {
        return related("fromorg", orgId, fromView, toView, "toorg");
    }

    /** The organizations of the view fromView that relate to the organization in the view toView. */
    public static List<Long> getFromOrgs(String toView, Long orgId, String fromView) {
        return related("toorg", orgId, fromView, toView, "fromorg");
    }

    /** As above; a blank fromView is any view (the flag is not read). */
    public static List<Long> getAllToOrg(String fromView, String toView, Long orgId, Boolean flag) {
        return related("fromorg", orgId, fromView, toView, "toorg");
    }

    /** The organizations related to others in the view (the flag is not read). */
    public static List<Long> getAllOrgByViewNumber(String view, Boolean flag) {
        Set<Long> ids = new LinkedHashSet<>();
        for (DynamicObject rel : Store.load("bos_org_relation", (QFilter[]) null)) {
            if (view.equals(rel.getString("fromview"))) {
                ids.add(rel.getLong("fromorg"));
            }
            if (view.equals(rel.getString("toview"))) {
                ids.add(rel.getLong("toorg"));
            }
        }
        return new ArrayList<>(ids);
    }

    /** The departments of the organizations, with includeSub also the departments under them. */
    public static List<Long> getAdminOrgRelation(List<Long> orgIds, boolean includeSub) {
        List<Long> depts = new ArrayList<>();
        for (DynamicObject dept : Store.load("bos_org", new QFilter[]{new QFilter("parent", "in", orgIds)})) {
            depts.add(dept.getLong("id"));
        }
        if (includeSub && !depts.isEmpty()) {
            depts.addAll(getAdminOrgRelation(new ArrayList<>(depts), true));
        }
        return depts;
    }

    private static List<Long> related(String key, Long orgId, String fromView, String toView, String other) {
        List<Long> ids = new ArrayList<>();
        QFilter filter = new QFilter(key, "=", orgId).and("toview", "=", toView);
        for (DynamicObject rel : Store.load("bos_org_relation", new QFilter[]{fromView.isEmpty() ? filter : filter.and("fromview", "=", fromView)})) {
            ids.add(rel.getLong(other));
        }
        return ids;
    }

    /** The organization's company as a map with "id", or an empty map. */
    public static Map<String, Object> getCompanyByOrg(Long orgId, boolean includeSelf, boolean onlyCompany) {
        Map<String, Object> company = new HashMap<>();
        DynamicObject org = Store.load("bos_org", orgId);
        if (org != null && org.getLong("company") != 0L) {
            company.put("id", org.getLong("company"));
        }
        return company;
    }
}
