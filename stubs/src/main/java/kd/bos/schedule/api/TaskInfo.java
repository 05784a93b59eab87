// Part of the stand-in for the host platform (not the real host).
package kd.bos.schedule.api;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.annotation.JSONField;

/** State of one dispatched task as the scheduler keeps it; its custom data is handed out as JSON text. */
public class TaskInfo {
    public static final String RUNNING = "RUNNING", COMPLETED = "COMPLETED", FAILED = "FAILED", STOPPED = "STOPPED";
    private volatile String status = RUNNING;
    private volatile int progress;
    private volatile String desc;
    private volatile Throwable error;
    private final Map<String, Object> data = new ConcurrentHashMap<>();

    public TaskInfo() {
    }

    public String getStatus() { return status; }
    @JSONField(serialize = false)
    public Throwable getError() { return error; }

    /** The task's custom data as a JSON object text. */
    public String getData() { return JSON.toJSONString(data); }

    public void setData(String json) {
        data.clear();
        if (json != null && !json.isEmpty()) {
            data.putAll(JSON.parseObject(json));
        }
    }

    @JSONField(serialize = false)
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
        notifyAll();
    }
}
