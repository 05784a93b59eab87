/*
 * Base for the query and conversion dispatchers. Each instance owns a fixed pool of THREADS
 * threads and a bounded output queue of T. The export thread calls dispatch, which blocks on the
 * permit semaphores before submitting. Workers return results through putToOutQueue, and the
 * export thread takes them with pollOutQueue and checks isFinished to decide when to stop waiting.
 * Permits taken in dispatch are not released by this class, and isFinished reports completion only
 * when every THREADS permit of childThreadSemaphore is available again.
 */
package kd.hr.expt.core.init;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.exception.KDBizException;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;

/**
 * 引出子任务调度：在线程池中执行子任务（并发数受信号量限制，串行模式下一次一个，以保持顺序），
 * 子任务的结果放入输出队列，由引出主线程取出
 */
public abstract class ExportTaskDispatcher<T> {

    /**
     * Pool size and permit count are both 2, so at most two dispatched tasks hold permits at once.
     */
    private static final int THREADS = 2;

    private final ExportStart exportStart;

    private final AtomicInteger childThreadMonitor = new AtomicInteger();

    private final Semaphore childThreadSemaphore = new Semaphore(THREADS);

    private final Semaphore serialModelSemaphore = new Semaphore(1);

    private final BlockingQueue<T> outQueue;

    private final ThreadPool pool;

    protected ExportTaskDispatcher(ExportStart exportStart, String poolName, int queueCapacity) {
        this.exportStart = exportStart;
        // Bounded queue: a full queue makes putToOutQueue wait and retry instead of growing.
        this.outQueue = new LinkedBlockingQueue<>(queueCapacity);
        this.pool = ThreadPools.newFixedThreadPool(poolName, THREADS);
    }

    /**
     * 提交子任务；并发已满（或串行模式下前一任务未完成）时等待
     */
    public void dispatch(Callable<Object> task) throws InterruptedException {
        if (exportStart.getExportContext().isSerialModel()) {
            // Serial mode needs this single permit before the concurrency permit, so only one task
            // holds it at a time.
            serialModelSemaphore.acquire();
        }
        childThreadSemaphore.acquire();
        pool.submit(task);
    }

    /**
     * 放入输出队列，队列满时每次等待 100 毫秒，最多重试 retryCount 次
     */
    public void putToOutQueue(T data, int retryCount) {
        try {
            // Makes retryCount + 1 offers of up to 100 ms each. With retryCount 2, it waits at
            // most about 300 ms before the exception below.
            for (int i = 0; i <= retryCount; i++) {
                if (outQueue.offer(data, 100, TimeUnit.MILLISECONDS)) {
                    return;
                }
            }
        } catch (InterruptedException e) {
            // Restores the interrupt status before turning the interrupt into a KDBizException.
            Thread.currentThread().interrupt();
            throw new KDBizException("interrupted");
        }
        throw new KDBizException(getClass().getSimpleName() + " out queue is full.");
    }

    /**
     * 取出一个结果，等待至多 timeoutMillis，没有时为 null
     */
    public T pollOutQueue(long timeoutMillis) throws InterruptedException {
        // A timeout of 0 returns at once; null means nothing arrived within the timeout.
        return outQueue.poll(timeoutMillis, TimeUnit.MILLISECONDS);
    }

    /**
     * 所有已提交的任务均已结束且输出队列已取空
     */
    public boolean isFinished() {
        return childThreadSemaphore.availablePermits() == THREADS && outQueue.isEmpty();
    }

    /**
     * 子任务出错：中断引出主线程
     */
    public void interruptMainThread() {
        exportStart.interruptMainThread();
    }

    public void close() {
        pool.close();
    }

    public AtomicInteger getChildThreadMonitor() {
        return childThreadMonitor;
    }

    public ExportStart getExportStart() {
        return exportStart;
    }

    public Semaphore getSerialModelSemaphore() {
        return serialModelSemaphore;
    }

    public Semaphore getChildThreadSemaphore() {
        return childThreadSemaphore;
    }
}
