/*
 * Stand-in for the host platform: a transaction scope. The outermost scope is the H2 transaction; a scope
 * opened within it is a savepoint of it, so its rollback undoes its own work only.
 */
package kd.bos.db.tx;

import kd.bos.host.Store;

public class TXHandle implements AutoCloseable {
    private boolean ended;
    private final java.sql.Savepoint savepoint;

    TXHandle() {
        savepoint = Store.begin();
    }

    public void markRollback() {
        if (savepoint == null) {
            Store.markRollback();
        } else {
            Store.rollbackTo(savepoint);
        }
    }

    @Override
    public void close() {
        if (!ended) {
            ended = true;
            Store.end(true);
        }
    }
}
