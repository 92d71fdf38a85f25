/* Stand-in for the host platform: makes thread pools. */
package kd.bos.threads;

import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public final class ThreadPools {
    private ThreadPools() {
    }

    /** A pool of a fixed number of threads (at least one) named "name-1", "name-2", ... */
    public static ThreadPool newFixedThreadPool(String name, int threads) {
        AtomicInteger count = new AtomicInteger();
        return new ThreadPool(Executors.newFixedThreadPool(Math.max(1, threads), task -> {
            Thread thread = new Thread(task, name + "-" + count.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        }));
    }
}
