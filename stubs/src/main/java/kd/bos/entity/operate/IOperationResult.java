/* Stand-in for the host platform: what an operation returns. */
package kd.bos.entity.operate;

import java.util.List;

public interface IOperationResult {
    boolean isSuccess();

    List<Object> getSuccessPkIds();

    String getMessage();
}
