package kd.bos.entity.plugin;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;

/**
 * Stand-in for the platform: the base of operation plug-ins. The operation sets the entity type,
 * the shared option and the result before the first hook, then calls the hooks in its order.
 */
public abstract class AbstractOperationServicePlugIn {

    protected BillEntityType billEntityType;

    protected OperateOption operateOption;

    protected OperationResult operationResult;

    /** Called by the operation before the first hook. */
    public void initialize(BillEntityType billEntityType, OperateOption operateOption, OperationResult operationResult) {
        this.billEntityType = billEntityType;
        this.operateOption = operateOption;
        this.operationResult = operationResult;
    }

    public OperateOption getOption() {
        return operateOption;
    }

    public OperationResult getOperationResult() {
        return operationResult;
    }

    public void onPreparePropertys(PreparePropertysEventArgs e) {
    }

    public void onAddValidators(AddValidatorsEventArgs e) {
    }

    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
    }

    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
    }

    public void endOperationTransaction(EndOperationTransactionArgs e) {
    }

    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
    }
}
