package kd.bd.mpdm.common.query.helper;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Reads production and outsourcing transaction types (mpdm_transactproduct, mpdm_transactout).
 */
public class TransactionTypeQueryHelper {

    /**
     * Whether the transaction type is for rework: its "isrework" flag; false when the type has no
     * such field.
     */
    public static boolean isReworkTransType(DynamicObject transactionType) {
        return transactionType.containsProperty("isrework") && transactionType.getBoolean("isrework");
    }
}
