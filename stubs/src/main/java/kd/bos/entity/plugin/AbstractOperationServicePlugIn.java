/* Stand-in for the host platform: the base of an operation plug-in; the engine calls its events in order. */
package kd.bos.entity.plugin;

import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.plugin.args.ReturnOperationArgs;

public abstract class AbstractOperationServicePlugIn {
    protected MainEntityType billEntityType;
    protected Map<String, Object> operateMeta;
    protected OperationResult operationResult;
    protected OperateOption operateOption;

    /** Called by the operation engine before the first event. */
    public void initialize(MainEntityType billEntityType, Map<String, Object> operateMeta, OperateOption option,
                           OperationResult operationResult) {
        this.billEntityType = billEntityType;
        this.operateMeta = operateMeta;
        this.operateOption = option;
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

    public void onReturnOperation(ReturnOperationArgs e) {
    }
}
