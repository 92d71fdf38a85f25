/* Stand-in for the host platform: a named pool of worker threads. */
package kd.bos.threads;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

public final class ThreadPool implements AutoCloseable {
    private final ExecutorService executor;

    ThreadPool(ExecutorService executor) {
        this.executor = executor;
    }

    public void execute(Runnable task) {
        executor.execute(task);
    }

    /** Takes no more tasks and waits for the ones already given to finish. */
    @Override
    public void close() {
        executor.shutdown();
        try {
            while (!executor.awaitTermination(1, TimeUnit.MINUTES)) {
                // keep waiting: the tasks already handed in must finish
            }
        } catch (InterruptedException e) {
            executor.shutdownNow();
            Thread.currentThread().interrupt();
        }
    }
}
