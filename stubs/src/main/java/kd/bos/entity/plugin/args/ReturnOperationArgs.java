/* Stand-in for the host platform: the arguments of the last plug-in event, with the operation's result. */
package kd.bos.entity.plugin.args;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.IOperationResult;

public class ReturnOperationArgs extends OperationArgs {
    private final IOperationResult operationResult;

    public ReturnOperationArgs(String operationKey, DynamicObject[] dataEntities, IOperationResult operationResult) {
        super(operationKey, dataEntities);
        this.operationResult = operationResult;
    }

    public IOperationResult getOperationResult() {
        return operationResult;
    }
}
