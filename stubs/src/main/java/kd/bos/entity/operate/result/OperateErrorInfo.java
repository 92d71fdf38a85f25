/* Stand-in for the host platform: an error or warning an operation gives about one bill. */
package kd.bos.entity.operate.result;

import kd.bos.entity.validate.ErrorLevel;

public class OperateErrorInfo extends OperateInfo {
    public OperateErrorInfo(Object pkValue, String message, ErrorLevel level) {
        super(pkValue, message, level);
    }
}
