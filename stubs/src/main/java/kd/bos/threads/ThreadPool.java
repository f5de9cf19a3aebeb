/* Stand-in for the host platform's ThreadPool: a fixed pool of daemon threads. */
package kd.bos.threads;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class ThreadPool {

    private final ExecutorService executor;

    ThreadPool(String name, int size) {
        AtomicInteger count = new AtomicInteger();
        executor = Executors.newFixedThreadPool(size, task -> {
            Thread thread = new Thread(task, name + "-" + count.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        });
    }

    /** Runs the task asynchronously on a pool thread. */
    public void execute(Runnable task) {
        executor.execute(task);
    }
}
