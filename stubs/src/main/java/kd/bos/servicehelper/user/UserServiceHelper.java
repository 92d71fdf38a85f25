/* Stand-in for the host platform: facts about the current user. */
package kd.bos.servicehelper.user;

import kd.bos.context.RequestContext;

public final class UserServiceHelper {
    private UserServiceHelper() {
    }

    public static long getCurrentUserId() {
        return Long.parseLong(RequestContext.get().getUserId());
    }
}
