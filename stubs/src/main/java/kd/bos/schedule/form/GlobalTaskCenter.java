// Part of the stand-in for the host platform (not the real host).
package kd.bos.schedule.form;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.form.CloseCallBack;
import kd.bos.form.ICloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.executor.JobExecutor;

/**
 * The monitoring centre's background task entries. An entry is kept per task; when the scheduled task of the entry
 * ends, the entry's close call-back class gets closedCallBack with {"taskinfo": the entry's TaskInfo as JSON} on the
 * page that started it; an entry whose task the scheduler does not know is marked failed, without a call-back.
 * click(taskId) plays a user clicking the entry: its click class gets click(formId, info).
 */
public final class GlobalTaskCenter {
    private static final Map<String, Entry> ENTRIES = new ConcurrentHashMap<>();

    private GlobalTaskCenter() {
    }

    /** An entry: the form that created it, what it was created with and its task state. */
    public static final class Entry {
        public final String formId;
        public final JobFormInfo info;
        public final TaskInfo taskInfo;

        Entry(String formId, JobFormInfo info, TaskInfo taskInfo) {
            this.formId = formId;
            this.info = info;
            this.taskInfo = taskInfo;
        }
    }

    /** Keeps an entry for the task (its data are the info's params) and watches the task; returns the entry's TaskInfo. */
    public static TaskInfo addTask(String formId, String taskId, JobFormInfo info) {
        TaskInfo taskInfo = new TaskInfo();
        taskInfo.setProgress(0, info.getCaption(), info.getParams());
        ENTRIES.put(taskId, new Entry(formId, info, taskInfo));
        Thread t = new Thread(() -> watch(taskId), "global-task-" + taskId);
        t.setDaemon(true);
        t.start();
        return taskInfo;
    }

    private static void watch(String taskId) {
        Entry e = ENTRIES.get(taskId);
        try {
            TaskInfo run = JobExecutor.waitFor(taskId, 24L * 3600_000L);
            if (run == null) {
                e.taskInfo.end(TaskInfo.FAILED, new IllegalStateException("The scheduler does not know task " + taskId));
                return;
            }
            e.taskInfo.end(run.getStatus(), run.getError());
            CloseCallBack cb = e.info.getCloseCallBack();
            IFormView view = SessionManager.getCurrent().getView(e.info.getParentPageId());
            if (cb == null || cb.getClassName() == null || view == null) {
                return;
            }
            Object target = Class.forName(cb.getClassName()).getDeclaredConstructor().newInstance();
            if (target instanceof ICloseCallBack) {
                Map<String, String> data = Collections.singletonMap("taskinfo", SerializationUtils.toJsonString(e.taskInfo));
                ((ICloseCallBack) target).closedCallBack(new ClosedCallBackEvent(view, cb.getActionId(), data));
            }
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        } catch (ReflectiveOperationException | RuntimeException ex) {
            LogFactory.getLog(GlobalTaskCenter.class).error("global task " + taskId + " call-back failed", ex);
        }
    }

    public static Entry getEntry(String taskId) { return ENTRIES.get(taskId); }

    /** A user clicks the task's entry: its click class gets click(formId, info). */
    public static void click(String taskId) {
        Entry e = ENTRIES.get(taskId);
        try {
            Object target = Class.forName(e.info.getClickClassName()).getDeclaredConstructor().newInstance();
            target.getClass().getMethod("click", String.class, JobFormInfo.class).invoke(target, e.formId, e.info);
        } catch (ReflectiveOperationException ex) {
            throw new IllegalStateException("Cannot call the click class of task " + taskId, ex);
        }
    }
}
