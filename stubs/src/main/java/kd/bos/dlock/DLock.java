/* Stand-in for the host platform: a named lock; here it locks within this JVM only, re-entrant per key. */
package kd.bos.dlock;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

public final class DLock implements AutoCloseable {
    private static final Map<String, ReentrantLock> LOCKS = new ConcurrentHashMap<>();

    private final String key;
    private final String description;
    private final ReentrantLock lock;
    private int holds;

    private DLock(String key, String description) {
        this.key = key;
        this.description = description;
        this.lock = LOCKS.computeIfAbsent(key, k -> new ReentrantLock());
    }

    public static DLock create(String key, String description) {
        return new DLock(key, description);
    }

    public static DLock createReentrant(String key, String description) {
        return new DLock(key, description);
    }

    /** Waits until the lock for this key is held by the calling thread. */
    public void lock() {
        lock.lock();
        holds++;
    }

    /** Takes the lock if it is free (or already held by this thread) and tells whether it did. */
    public boolean tryLock() {
        if (lock.tryLock()) {
            holds++;
            return true;
        }
        return false;
    }

    /**
     * Releases every hold this object took. It must run on the thread that locked;
     * on another thread the lock cannot be released and an IllegalStateException is thrown.
     */
    @Override
    public void close() {
        if (holds == 0) {
            return;
        }
        if (!lock.isHeldByCurrentThread()) {
            throw new IllegalStateException("DLock " + key + " (" + description
                    + ") closed on a thread that does not hold it");
        }
        while (holds > 0) {
            holds--;
            lock.unlock();
        }
    }
}
