/* Stand-in for the host platform: the context of the current request (user from system property kd.user.id, default 1). */
package kd.bos.context;

import java.util.UUID;

public final class RequestContext {
    private static final ThreadLocal<RequestContext> CURRENT = ThreadLocal.withInitial(RequestContext::new);

    private final String traceId = UUID.randomUUID().toString().replace("-", "");

    private RequestContext() {
    }

    /** The context of the calling thread; each thread gets its own trace id. */
    public static RequestContext get() {
        return CURRENT.get();
    }

    public String getUserId() {
        return String.valueOf(Long.getLong("kd.user.id", 1L));
    }

    /** The user name from system property kd.user.name, else "user" followed by the id. */
    public String getUserName() {
        return System.getProperty("kd.user.name", "user" + getUserId());
    }

    public String getTraceId() {
        return traceId;
    }
}
