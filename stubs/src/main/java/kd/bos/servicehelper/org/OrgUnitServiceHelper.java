package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Store;

/**
 * Stand-in for the platform's organization structure: "bos_org_relation" records relate a
 * fromorg in the function view fromview to a toorg in the view toview; an organization's company
 * is its "company" field.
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

    private static List<Long> related(String key, Long orgId, String fromView, String toView, String other) {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject rel : Store.load("bos_org_relation", new QFilter[]{new QFilter(key, "=", orgId)
                .and("fromview", "=", fromView).and("toview", "=", toView)})) {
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
