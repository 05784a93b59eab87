/*
 * Accumulates subtask timings for one export. Totals and run counts live in two concurrent maps
 * keyed by the task class's simple name, and each call can log the running totals.
 */
package kd.hr.expt.core.init;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 引出任务的耗时统计：每类子任务的累计耗时与次数
 */
public class ExportMonitor {

    private static final Log log = LogFactory.getLog(ExportMonitor.class);

    private final Map<String, AtomicLong> expense = new ConcurrentHashMap<>();

    private final Map<String, AtomicLong> times = new ConcurrentHashMap<>();

    /**
     * 记录一次子任务耗时；print 为 true 时写日志
     */
    public void addExpenseStatistics(Class<?> taskClass, long millis, boolean print) {
        String key = taskClass.getSimpleName();
        // computeIfAbsent creates the counter on first use. The logged figures are cumulative over
        // all runs: runs of 120 and 80 ms log 200 ms in 2 runs.
        long total = expense.computeIfAbsent(key, k -> new AtomicLong()).addAndGet(millis);
        long count = times.computeIfAbsent(key, k -> new AtomicLong()).incrementAndGet();
        if (print) {
            log.info("{} expense {} ms in {} runs", key, total, count);
        }
    }
}
