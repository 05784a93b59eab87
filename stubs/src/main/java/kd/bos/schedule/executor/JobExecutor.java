// Part of the stand-in for the host platform (not the real host).
package kd.bos.schedule.executor;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kd.bos.context.RequestContext;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.TaskInfo;

/** Runs dispatched jobs: a new instance of the job's task class per dispatch, each on a thread of its own. */
public final class JobExecutor {
    private static final Map<String, TaskInfo> TASKS = new ConcurrentHashMap<>();
    private static final Map<String, AbstractTask> RUNNING = new ConcurrentHashMap<>();
    private static final ExecutorService THREADS = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "schedule-task");
        t.setDaemon(true);
        return t;
    });

    private JobExecutor() {
    }

    public static String dispatch(JobInfo job) {
        AbstractTask task;
        try {
            // This stub creates the task object itself and runs it on a local daemon thread,
            // reading only the task class, params and run-by user; the host platform instead
            // passes the job to its scheduler service, which also uses the job's id, app and type.
            task = (AbstractTask) Class.forName(job.getTaskClassname()).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException | ClassCastException e) {
            throw new KDException(e, new ErrorCode("TaskClassError", "cannot create task " + job.getTaskClassname()));
        }
        String taskId = UUID.randomUUID().toString().replace("-", "");
        TaskInfo info = new TaskInfo();
        task.attach(taskId, info);
        TASKS.put(taskId, info);
        RUNNING.put(taskId, task);
        Map<String, Object> params = new HashMap<>(job.getParams() == null ? Map.of() : job.getParams());
        RequestContext rc = RequestContext.get().copy();
        if (job.getRunByUserId() != 0L) {
            rc.setUserId(String.valueOf(job.getRunByUserId()));
        }
        THREADS.submit(() -> {
            RequestContext.set(rc);
            try {
                task.execute(rc, params);
                info.end(task.isStop() ? TaskInfo.STOPPED : TaskInfo.COMPLETED, null);
            } catch (Throwable t) {
                LogFactory.getLog(JobExecutor.class).error("task " + taskId + " failed", t);
                info.end(TaskInfo.FAILED, t);
            } finally {
                RUNNING.remove(taskId);
                RequestContext.set(null);
            }
        });
        return taskId;
    }

    public static void stop(String taskId) {
        AbstractTask task = RUNNING.get(taskId);
        if (task != null) {
            task.stop();
        }
    }

    /** Waits until the task has ended or the time is up; returns its state. */
    public static TaskInfo waitFor(String taskId, long timeoutMillis) throws InterruptedException {
        TaskInfo info = TASKS.get(taskId);
        if (info == null) {
            return null;
        }
        long until = System.currentTimeMillis() + timeoutMillis;
        synchronized (info) {
            while (!info.isTaskEnd() && System.currentTimeMillis() < until) {
                info.wait(Math.max(1L, until - System.currentTimeMillis()));
            }
        }
        return info;
    }
}
