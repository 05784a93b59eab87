package kd.hr.expt.core.convert;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.exception.KDBizException;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.hr.expt.core.init.ExportStart;

/**
 * 转换调度：在线程池中执行转换任务（并发数受信号量限制，串行模式下一次一个，以保持顺序），
 * 转换结果放入输出队列，由引出主线程取出写表
 */
public class ConvertDataDispatcher {

    private static final int THREADS = 2;

    private final ExportStart exportStart;

    private final AtomicInteger childThreadMonitor = new AtomicInteger();

    private final Semaphore childThreadSemaphore = new Semaphore(THREADS);

    private final Semaphore serialModelSemaphore = new Semaphore(1);

    private final BlockingQueue<Object> outQueue = new LinkedBlockingQueue<>(THREADS * 2);

    private final ThreadPool pool;

    public ConvertDataDispatcher(ExportStart exportStart) {
        this.exportStart = exportStart;
        this.pool = ThreadPools.newFixedThreadPool("hies-export-convert", THREADS);
    }

    /**
     * 提交转换任务；并发已满（或串行模式下前一任务未完成）时等待
     */
    public void dispatch(Callable<Object> task) throws InterruptedException {
        if (exportStart.getExportContext().isSerialModel()) {
            serialModelSemaphore.acquire();
        }
        childThreadSemaphore.acquire();
        pool.submit(task);
    }

    /**
     * 放入输出队列，队列满时每次等待 100 毫秒，最多重试 retryCount 次
     */
    public void putToOutQueue(Object convertData, int retryCount) {
        try {
            for (int i = 0; i <= retryCount; i++) {
                if (outQueue.offer(convertData, 100, TimeUnit.MILLISECONDS)) {
                    return;
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new KDBizException("interrupted");
        }
        throw new KDBizException("ConvertDataDispatcher out queue is full.");
    }

    /**
     * 取出一个转换结果，等待至多 timeoutMillis，没有时为 null
     */
    public Object pollOutQueue(long timeoutMillis) throws InterruptedException {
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
