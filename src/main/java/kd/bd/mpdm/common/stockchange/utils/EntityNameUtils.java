package kd.bd.mpdm.common.stockchange.utils;

/**
 * The entity families of production orders: for each family the order, its component list, its
 * operation plan and the component-list change bill.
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
}
