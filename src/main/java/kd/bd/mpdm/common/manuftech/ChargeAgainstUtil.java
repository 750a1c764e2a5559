package kd.bd.mpdm.common.manuftech;

import java.util.Date;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * 汇报单冲销
 */
public class ChargeAgainstUtil {

    /**
     * Runs the charge-against operation ("chargeagainst") on the bill for its sumentry row of the
     * seq: the option names the row by its id ("entryid") and gives the reason and the charge-against
     * and book dates (ms). A failed operation is thrown with its messages.
     */
    public static void startCaServiceOp(DynamicObject bill, String entrySeq, String reason, Date caDate, Date caBookDate) {
        for (DynamicObject entry : bill.getDynamicObjectCollection("sumentry")) {
            if (!entry.getString("seq").equals(entrySeq)) {
                continue;
            }
            OperateOption option = OperateOption.create();
            option.setVariableValue("entryid", entry.getPkValue().toString());
            option.setVariableValue("reason", reason);
            option.setVariableValue("cadate", String.valueOf(caDate.getTime()));
            option.setVariableValue("cabookdate", String.valueOf(caBookDate.getTime()));
            OperationResult result = OperationServiceHelper.executeOperate("chargeagainst",
                    bill.getDataEntityType().getName(), new Object[]{bill.getPkValue()}, option);
            if (!result.isSuccess()) {
                throw new KDBizException(result.getMessage());
            }
        }
    }
}
