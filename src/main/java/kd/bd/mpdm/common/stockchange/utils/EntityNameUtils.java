package kd.bd.mpdm.common.stockchange.utils;

/**
 * The entity families of production orders: for each family the order, its component list, its
 * operation plan and the component-list change bill; and the inventory bills of the orders.
 */
public class EntityNameUtils {

    /**
     * One row a family; columns: 0 order, 1 component list, 2 operation plan, 3 component-list
     * change bill (null where the family has none). The first row, production, also serves names
     * that are in no family.
     */
    private static final String[][] FAMILIES = {
            {"pom_mftorder", "pom_mftstock", "sfc_manftech", "pom_xmftstock"},
            {"om_mftorder", "om_mftstock", "om_mfttechnics", "om_xmftstock"},
            {"prop_mftorder", "prop_mftstock", "prop_manftech", null},
            {"pom_mroorder", "pom_mrostock", "sfc_mromanuftech", null}};

    /**
     * The entity of column toType in the family whose column fromType is entityNumber, e.g.
     * (1, 3, "om_mftstock") gives "om_xmftstock".
     */
    public static String getEntityName(int fromType, int toType, String entityNumber) {
        for (String[] family : FAMILIES) {
            if (family[fromType] != null && family[fromType].equals(entityNumber)) {
                return family[toType];
            }
        }
        return FAMILIES[0][toType];
    }

    /**
     * The issue, feed and return bills of the order entity (their rows' billentry.manuentryid is the
     * order entry): the outsourcing ones for outsourcing orders, the production ones for any other.
     */
    public static String[] getInvEntityNames(String orderEntity) {
        return "om_mftorder".equals(orderEntity)
                ? new String[]{"im_mdc_omoutbill", "im_mdc_omfeedbill", "im_mdc_omreturnbill"}
                : new String[]{"im_mdc_mftproorder", "im_mdc_mftfeedorder", "im_mdc_mftreturnorder"};
    }
}
