/* Stand-in for the host platform: a message of an operation about one bill. */
package kd.bos.entity.operate.result;

import kd.bos.entity.validate.ErrorLevel;

public class OperateInfo implements IOperateInfo {
    private String message;
    private final Object pkValue;
    private final ErrorLevel level;

    public OperateInfo(Object pkValue, String message, ErrorLevel level) {
        this.pkValue = pkValue;
        this.message = message;
        this.level = level;
    }

    @Override
    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    @Override
    public Object getPkValue() {
        return pkValue;
    }

    @Override
    public ErrorLevel getLevel() {
        return level;
    }
}
