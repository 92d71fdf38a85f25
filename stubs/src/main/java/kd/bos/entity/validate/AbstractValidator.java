/* Stand-in for the host platform: a validator of an operation; messages go to the result per bill. */
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;

public abstract class AbstractValidator {
    protected ValidateContext validateContext;
    protected ExtendedDataEntity[] dataEntities;
    private String entityKey;
    private String operateKey;
    private String operateType;
    private final List<OperateErrorInfo> messages = new ArrayList<>();
    private final java.util.Set<Integer> failed = new java.util.HashSet<>();

    public abstract void validate();

    /** Called by the operation engine before validate(). */
    public void initialize(ExtendedDataEntity[] dataEntities, String entityKey, String operateKey, String operateType,
                           OperateOption option) {
        this.dataEntities = dataEntities;
        this.entityKey = entityKey;
        this.operateKey = operateKey;
        this.operateType = operateType;
        this.validateContext = new ValidateContext(option);
    }

    public ExtendedDataEntity[] getDataEntities() {
        return dataEntities;
    }

    public String getEntityKey() {
        return entityKey;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public String getOperateType() {
        return operateType;
    }

    public OperateOption getOption() {
        return validateContext.getOption();
    }

    public List<OperateErrorInfo> getMessages() {
        return messages;
    }

    /** Batch indexes of the bills this validator refused (warnings refuse none). */
    public java.util.Set<Integer> getFailedIndexes() {
        return failed;
    }

    public void addMessage(ExtendedDataEntity dataEntity, String message, ErrorLevel level) {
        messages.add(new OperateErrorInfo(dataEntity.getBillPkId(), message, level));
        if (level != ErrorLevel.Warning) {
            failed.add(dataEntity.getDataEntityIndex());
        }
    }

    public void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
        addMessage(dataEntity, message, ErrorLevel.Error);
    }

    public void addFatalErrorMessage(ExtendedDataEntity dataEntity, String message) {
        addMessage(dataEntity, message, ErrorLevel.FatalError);
    }

    public void addWarningMessage(ExtendedDataEntity dataEntity, String message) {
        addMessage(dataEntity, message, ErrorLevel.Warning);
    }
}
