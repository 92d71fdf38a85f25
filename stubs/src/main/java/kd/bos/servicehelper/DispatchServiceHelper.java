/* Stand-in for the host platform: calls into services of other modules; here they are only logged and recorded. */
package kd.bos.servicehelper;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public final class DispatchServiceHelper {
    /** Every call made, in order, as the line that was logged. */
    public static final List<String> CALLS = Collections.synchronizedList(new ArrayList<>());

    private static final Log LOG = LogFactory.getLog(DispatchServiceHelper.class);

    private DispatchServiceHelper() {
    }

    /** Logs and records the call, e.g. "invokeBizService fi/cal Service.method [[1, 2]]", and returns null. */
    public static Object invokeBizService(String appId, String cloudId, String serviceName, String methodName,
            Object... args) {
        String line = "invokeBizService " + appId + "/" + cloudId + " " + serviceName + "." + methodName + " "
                + describe(args);
        CALLS.add(line);
        LOG.info(line);
        return null;
    }

    private static String describe(Object value) {
        if (value == null) {
            return "null";
        }
        if (value.getClass().isArray()) {
            StringJoiner joiner = new StringJoiner(", ", "[", "]");
            for (int i = 0; i < Array.getLength(value); i++) {
                joiner.add(describe(Array.get(value, i)));
            }
            return joiner.toString();
        }
        if (value instanceof Collection<?> collection) {
            StringJoiner joiner = new StringJoiner(", ", "[", "]");
            for (Object item : collection) {
                joiner.add(describe(item));
            }
            return joiner.toString();
        }
        if (value instanceof Map<?, ?> map) {
            StringJoiner joiner = new StringJoiner(", ", "{", "}");
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                joiner.add(describe(entry.getKey()) + "=" + describe(entry.getValue()));
            }
            return joiner.toString();
        }
        return String.valueOf(value);
    }
}
