// Part of the stand-in for the host platform (not the real host).
package kd.bos.threads;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import kd.bos.context.RequestContext;
import kd.bos.logging.LogFactory;

/** A pool on an ExecutorService; each task runs with a copy of the submitting thread's RequestContext. */
public class ThreadPool {
    private final String name;
    private final ExecutorService executor;

    ThreadPool(String name, ExecutorService executor) {
        this.name = name;
        this.executor = executor;
    }

    public <T> Future<T> submit(Callable<T> task) {
        RequestContext rc = RequestContext.get().copy();
        return executor.submit(() -> {
            RequestContext.set(rc);
            try {
                return task.call();
            } catch (Throwable t) {
                LogFactory.getLog(ThreadPool.class).error("task of pool " + name + " failed", t);
                throw t;
            } finally {
                RequestContext.set(null);
            }
        });
    }

    public Future<?> submit(Runnable task) {
        return submit(() -> {
            task.run();
            return null;
        });
    }

    /** Stops taking tasks; running tasks finish (it may be called from one of the pool's own threads). */
    public void close() {
        executor.shutdown();
    }
}
