package kd.hr.expt.core.query;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.exception.KDBizException;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.hr.expt.common.dto.BaseExportBillData;
import kd.hr.expt.core.init.ExportStart;

/**
 * 查询调度：在线程池中按批执行 DataLoadByTplTask（并发数受信号量限制，串行模式下一次一批，以保持顺序），
 * 加载的单据数据放入输出队列，由引出主线程取出交给转换
 */
public class QueryDispatcher {

    private static final int THREADS = 2;

    private final ExportStart exportStart;

    private final Object extObject;

    private final AtomicInteger childThreadMonitor = new AtomicInteger();

    private final Semaphore childThreadSemaphore = new Semaphore(THREADS);

    private final Semaphore serialModelSemaphore = new Semaphore(1);

    private final BlockingQueue<BaseExportBillData> outQueue = new LinkedBlockingQueue<>(1000);

    private final QueryDataFlowSuggester suggester;

    private final ThreadPool pool;

    public QueryDispatcher(ExportStart exportStart, int batchSize, Object extObject) {
        this.exportStart = exportStart;
        this.extObject = extObject;
        this.suggester = new QueryDataFlowSuggester(batchSize);
        this.pool = ThreadPools.newFixedThreadPool("hies-export-query", THREADS);
    }

    /**
     * 提交一批主键的加载任务；并发已满（或串行模式下前一批未完成）时等待
     */
    public void dispatch(List<Object> subPkids) throws InterruptedException {
        if (exportStart.getExportContext().isSerialModel()) {
            serialModelSemaphore.acquire();
        }
        childThreadSemaphore.acquire();
        pool.submit(new DataLoadByTplTask(subPkids, this));
    }

    /**
     * 放入输出队列，队列满时每次等待 100 毫秒，最多重试 retryCount 次
     */
    public void putToOutQueue(BaseExportBillData billData, int retryCount) {
        try {
            for (int i = 0; i <= retryCount; i++) {
                if (outQueue.offer(billData, 100, TimeUnit.MILLISECONDS)) {
                    return;
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new KDBizException("interrupted");
        }
        throw new KDBizException("QueryDispatcher out queue is full.");
    }

    /**
     * 取出一条单据数据，等待至多 timeoutMillis，没有时为 null
     */
    public BaseExportBillData pollOutQueue(long timeoutMillis) throws InterruptedException {
        return outQueue.poll(timeoutMillis, TimeUnit.MILLISECONDS);
    }

    /**
     * 所有已提交的批次均已加载完且输出队列已取空
     */
    public boolean isFinished() {
        return childThreadSemaphore.availablePermits() == THREADS && outQueue.isEmpty();
    }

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

    public QueryDataFlowSuggester getSuggester() {
        return suggester;
    }

    public Object getExtObject() {
        return extObject;
    }
}
