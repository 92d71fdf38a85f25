/* Stand-in for the host platform: the bills and key of an operation, handed to each plug-in event. */
package kd.bos.entity.plugin.args;

import kd.bos.dataentity.entity.DynamicObject;

public class OperationArgs {
    private final String operationKey;
    private final DynamicObject[] dataEntities;

    public OperationArgs(String operationKey, DynamicObject[] dataEntities) {
        this.operationKey = operationKey;
        this.dataEntities = dataEntities;
    }

    public String getOperationKey() {
        return operationKey;
    }

    public DynamicObject[] getDataEntities() {
        return dataEntities;
    }
}
