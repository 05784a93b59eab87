// Part of the stand-in for the host platform (not the real host).
package kd.bos.servicehelper.schedule;

import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.executor.JobExecutor;

public final class ScheduleServiceHelper {
    private ScheduleServiceHelper() {
    }

    /** Starts the job's task class on a thread and returns the task id the task sees in its taskId field. */
    public static String dispatch(JobInfo job) {
        return JobExecutor.dispatch(job);
    }

    public static void stopTask(String taskId) {
        JobExecutor.stop(taskId);
    }

    /** Waits (at most timeoutMillis) until the task has ended and returns its state. */
    public static TaskInfo waitTask(String taskId, long timeoutMillis) throws InterruptedException {
        return JobExecutor.waitFor(taskId, timeoutMillis);
    }
}
