package kd.bos.servicehelper.coderule;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.stub.Store;

/**
 * Stand-in for the platform's code rules: a "bos_coderule" record numbers the bills of its entity
 * (entity) as its prefix followed by the next serial number (serial holds the last one given).
 */
public class CodeRuleServiceHelper {

    /** The next number of the entity's rule, or null when the entity has none. */
    public static String getNumber(String entity, DynamicObject bill, String orgId) {
        DynamicObject rule = BusinessDataServiceHelper.loadSingle("bos_coderule", "prefix,serial",
                new QFilter[]{new QFilter("entity", "=", entity)});
        if (rule == null) {
            return null;
        }
        rule.set("serial", rule.getLong("serial") + 1);
        Store.save(rule);
        return rule.getString("prefix") + rule.getLong("serial");
    }
}
