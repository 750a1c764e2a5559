package kd.bd.mpdm.common.stockchange.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;

/**
 * Fills imported or saved component-list change bills from the component lists they name.
 */
public class StockChangeImportUtils {

    /**
     * Links the change row to the component list it names by number: the list's id, its
     * order entry, and for a modify row ("B") the id of the list entry with the row's entry seq;
     * the bill's org and transaction type are taken from the list when empty. Nothing is done when
     * the list is not found.
     */
    public static void changeManuBillAfterSubmit(DynamicObject changeEntry, DynamicObject changeBill, DynamicObject stock) {
        if (stock == null) {
            return;
        }
        changeEntry.set("stockid", stock.getPkValue().toString());
        changeEntry.set("orderentryid", stock.get("orderentryid"));
        if ("B".equals(changeEntry.getString("entrychangetype"))) {
            for (DynamicObject stockEntry : stock.getDynamicObjectCollection("stockentry")) {
                if (StringUtils.equals(stockEntry.getString("seq"), changeEntry.getString("stockentryseq"))) {
                    changeEntry.set("stockentryid", stockEntry.getPkValue());
                }
            }
        }
        if (changeBill.getDynamicObject("org") == null) {
            changeBill.set("org", stock.get("org"));
        }
        if (changeBill.getDynamicObject("transactiontypeid") == null) {
            changeBill.set("transactiontypeid", stock.get("transactiontypeid"));
        }
    }
}
