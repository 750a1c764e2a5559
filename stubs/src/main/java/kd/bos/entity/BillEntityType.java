package kd.bos.entity;

/**
 * Stand-in for the platform: the type of a bill; its status property is "billstatus".
 */
public class BillEntityType extends MainEntityType {

    public BillEntityType(String name) {
        super(name);
    }

    public String getBillStatus() {
        return "billstatus";
    }
}
