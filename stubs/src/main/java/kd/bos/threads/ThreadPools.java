// Part of the stand-in for the host platform (not the real host).
package kd.bos.threads;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public final class ThreadPools {
    private ThreadPools() {
    }

    public static ThreadPool newFixedThreadPool(String name, int size) {
        return new ThreadPool(name, Executors.newFixedThreadPool(size, factory(name)));
    }

    /** Runs the task once on a new thread of its own. */
    public static void executeOnce(String name, Runnable task) {
        ExecutorService ex = Executors.newSingleThreadExecutor(factory(name));
        new ThreadPool(name, ex).submit(task);
        ex.shutdown();
    }

    private static ThreadFactory factory(String name) {
        AtomicInteger n = new AtomicInteger();
        return r -> {
            Thread t = new Thread(r, name + "-" + n.incrementAndGet());
            t.setDaemon(true);
            return t;
        };
    }
}
