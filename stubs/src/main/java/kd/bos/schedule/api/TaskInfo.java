// Part of the stand-in for the host platform (not the real host).
package kd.bos.schedule.api;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** State of one dispatched task as the scheduler keeps it. */
public class TaskInfo {
    public static final String RUNNING = "RUNNING", COMPLETED = "COMPLETED", FAILED = "FAILED", STOPPED = "STOPPED";
    private final String id;
    private final JobInfo job;
    private volatile String status = RUNNING;
    private volatile int progress;
    private volatile String desc;
    private volatile Throwable error;
    private final long startTime = System.currentTimeMillis();
    private volatile long endTime;
    private final Map<String, Object> data = new ConcurrentHashMap<>();

    public TaskInfo(String id, JobInfo job) {
        this.id = id;
        this.job = job;
    }

    public String getId() { return id; }
    public JobInfo getJob() { return job; }
    public String getStatus() { return status; }
    public int getProgress() { return progress; }
    public String getDesc() { return desc; }
    public Throwable getError() { return error; }
    public long getStartTime() { return startTime; }
    public long getEndTime() { return endTime; }
    public Map<String, Object> getData() { return data; }

    public boolean isTaskEnd() {
        return !RUNNING.equals(status);
    }

    public void setProgress(int progress, String desc, Map<String, Object> data) {
        this.progress = progress;
        if (desc != null) {
            this.desc = desc;
        }
        if (data != null) {
            this.data.putAll(data);
        }
    }

    public synchronized void end(String status, Throwable error) {
        this.status = status;
        this.error = error;
        this.endTime = System.currentTimeMillis();
        notifyAll();
    }
}
