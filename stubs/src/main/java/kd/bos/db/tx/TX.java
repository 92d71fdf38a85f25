/* Stand-in for the host platform: opens transaction scopes (a nested scope is a savepoint of the outer one). */
package kd.bos.db.tx;

import kd.bos.host.Store;

public class TX {
    public static TXHandle requiresNew() {
        return new TXHandle();
    }

    public static TXHandle notSupported() {
        return new TXHandle();
    }

    public static void addCommitListener(CommitListener listener) {
        Store.onEnd(listener::onEnded);
    }
}
