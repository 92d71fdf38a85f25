/* Stand-in for the host platform: what an operation returns: success, the succeeded pks, its messages. */
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.operate.IOperationResult;
import kd.bos.entity.validate.ErrorLevel;

public class OperationResult implements IOperationResult {
    private boolean success = true;
    private String message;
    private final List<Object> successPkIds = new ArrayList<>();
    private final List<OperateErrorInfo> errors = new ArrayList<>();

    @Override
    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    @Override
    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    @Override
    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    public void addErrorInfo(OperateErrorInfo info) {
        errors.add(info);
        if (info.getLevel() != ErrorLevel.Warning) {
            success = false;
        }
    }

    public List<OperateErrorInfo> getAllErrorInfo() {
        return errors;
    }

    /**
     * Gives a copy of the added errors only; the platform's result also includes the validators'
     * messages, which this stub does not keep.
     */
    public List<IOperateInfo> getAllErrorOrValidateInfo() {
        return new ArrayList<>(errors);
    }
}
