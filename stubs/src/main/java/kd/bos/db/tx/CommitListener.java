/* Stand-in for the host platform: told when the current transaction has ended. */
package kd.bos.db.tx;

public interface CommitListener {
    void onEnded(boolean rollbacked);
}
