/* Stand-in for the host platform: a transaction scope; all scopes join the operation's one H2 transaction. */
package kd.bos.db.tx;

import kd.bos.host.Store;

public class TXHandle implements AutoCloseable {
    private boolean ended;

    TXHandle() {
        Store.begin();
    }

    public void markRollback() {
        Store.markRollback();
    }

    @Override
    public void close() {
        if (!ended) {
            ended = true;
            Store.end(true);
        }
    }
}
