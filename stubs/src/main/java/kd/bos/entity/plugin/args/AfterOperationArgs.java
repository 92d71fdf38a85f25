/* Stand-in for the host platform: the arguments of one plug-in event of an operation. */
package kd.bos.entity.plugin.args;

import kd.bos.dataentity.entity.DynamicObject;

public class AfterOperationArgs extends OperationArgs {
    public AfterOperationArgs(String operationKey, DynamicObject[] dataEntities) {
        super(operationKey, dataEntities);
    }
}
