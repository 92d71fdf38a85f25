/* Stand-in for the host platform: a message of an operation about one bill. */
package kd.bos.entity.operate.result;

import kd.bos.entity.validate.ErrorLevel;

public interface IOperateInfo {
    String getMessage();

    Object getPkValue();

    ErrorLevel getLevel();
}
