package kd.bos.stub;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * Stand-in for the platform's charge-against (reversal) operation, its own effect: the entry row
 * whose id is the option's "entryid" is marked ischargeoffed, and a reversal bill is saved: a copy
 * of the bill holding a copy of that row only, its decimals negated, ischargeoff set, audited,
 * numbered billno + "-CA" + the row's seq, with the option's reason as careason and its cadate and
 * cabookdate (ms) as cadate and bookdate.
 */
final class ChargeAgainst {

    private ChargeAgainst() {
    }

    static void reverse(DynamicObject[] data, OperateOption option) {
        String entryId = option.getVariableValue("entryid");
        for (DynamicObject bill : data) {
            DynamicObject reversal = bill.copy();
            reversal.set("id", 0L);
            String seq = "";
            for (String key : new ArrayList<>(bill.rawValues().keySet())) {
                if (!(bill.rawValues().get(key) instanceof DynamicObjectCollection)) {
                    continue;
                }
                for (DynamicObject row : bill.getDynamicObjectCollection(key)) {
                    if (row.getPkValue().toString().equals(entryId)) {
                        row.set("ischargeoffed", true);
                        seq = row.getString("seq");
                    }
                }
                DynamicObjectCollection rows = reversal.getDynamicObjectCollection(key);
                rows.removeIf(row -> !row.getPkValue().toString().equals(entryId));
                for (DynamicObject row : rows) {
                    row.set("id", 0L);
                    for (String field : new ArrayList<>(row.rawValues().keySet())) {
                        if (row.rawValues().get(field) instanceof BigDecimal) {
                            row.set(field, row.getBigDecimal(field).negate());
                        }
                    }
                }
            }
            reversal.set("billno", bill.getString("billno") + "-CA" + seq);
            reversal.set("billstatus", "C");
            reversal.set("ischargeoff", true);
            if (option.containsVariable("reason")) {
                reversal.set("careason", option.getVariableValue("reason"));
            }
            if (option.containsVariable("cadate")) {
                reversal.set("cadate", new Date(Long.parseLong(option.getVariableValue("cadate"))));
            }
            if (option.containsVariable("cabookdate")) {
                reversal.set("bookdate", new Date(Long.parseLong(option.getVariableValue("cabookdate"))));
            }
            Store.save(bill);
            Store.save(reversal);
        }
    }
}
