// Part of the stand-in for the host platform (not the real host).
package kd.bos.schedule.executor;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.schedule.api.MessageHandler;
import kd.bos.schedule.api.TaskInfo;

/** Base of a background task; the scheduler sets taskId, then calls execute on a thread of its own. */
public abstract class AbstractTask {
    protected String taskId;
    private volatile boolean stopped;
    private TaskInfo info;

    public abstract void execute(RequestContext requestContext, Map<String, Object> params) throws KDException;

    public MessageHandler getMessageHandle() {
        return null;
    }

    void attach(String taskId, TaskInfo info) {
        this.taskId = taskId;
        this.info = info;
    }

    public void feedbackProgress(int percent) {
        feedbackProgress(percent, null, null);
    }

    public void feedbackProgress(int percent, String desc, Map<String, Object> customData) {
        if (info != null) {
            info.setProgress(percent, desc, customData);
        }
        MessageHandler h = getMessageHandle();
        if (h != null && customData != null) {
            h.onMessage(taskId, customData);
        }
    }

    /** Asks the task to stop; a task that looks at isStop() ends early. */
    public void stop() {
        stopped = true;
    }

    public boolean isStop() {
        return stopped;
    }
}
