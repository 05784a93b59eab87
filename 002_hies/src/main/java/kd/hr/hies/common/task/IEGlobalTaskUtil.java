/*
 * Registers a running import or export task with the global task center, so it can be sent to the
 * background and stopped, and then caches the returned task info. The same taskPkId serves as the
 * job id, the task-center key, the suffix of the close callback's action id and part of the cache
 * path, so all four refer to one task.
 */
package kd.hr.hies.common.task;

import java.util.Map;

import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.GlobalTaskCenter;
import kd.bos.schedule.form.JobFormInfo;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hies.common.util.MethodUtil;

/**
 * 引入引出的后台任务（监控中心任务）
 */
public final class IEGlobalTaskUtil {

    private IEGlobalTaskUtil() {
    }

    /**
     * 把运行中的任务转入后台：在监控中心登记任务，任务结束时回调 closeCallBackClassName（在发起页面上，返回数据
     * {"taskinfo": 任务信息 JSON}），点击任务时调用 clickClassName。登记后的任务信息存入任务缓存的 "ball"。
     *
     * @param type                  任务类型（ImportCacheKeyType）
     * @param view                  发起任务的界面
     * @param taskPkId              任务id
     * @param fileName              文件名，作为任务标题
     * @param clickClassName        点击任务的处理类
     * @param closeCallBackClassName 任务结束的回调类
     */
    public static void createNewGlobalTask(String type, IFormView view, String taskPkId, String fileName,
                                           String clickClassName, String closeCallBackClassName) {
        JobInfo jobInfo = new JobInfo();
        jobInfo.setId(taskPkId);
        jobInfo.setName(fileName);
        JobFormInfo jobFormInfo = new JobFormInfo(jobInfo);
        jobFormInfo.setCanBackground(true);
        jobFormInfo.setCanStop(true);
        // Ties the job to the parent and root pages of the launching view.
        jobFormInfo.setParentPageId(view.getFormShowParameter().getParentPageId());
        jobFormInfo.setRootPageId(view.getFormShowParameter().getRootPageId());
        jobFormInfo.setClickClassName(clickClassName);
        // The action id is type plus "_" plus the task id, such as "import_123", so the callback
        // can tell which task and which type ended.
        jobFormInfo.setCloseCallBack(new CloseCallBack(closeCallBackClassName, type + "_" + taskPkId));
        Map<String, Object> params = jobFormInfo.getParams();
        params.put("taskPkId", taskPkId);
        params.put("type", type);
        params.put("fileName", fileName);
        // The formId is copied from the view's custom parameters and is null when the view was
        // opened without it.
        params.put("formId", view.getFormShowParameter().getCustomParam("formId"));
        TaskInfo taskInfo = GlobalTaskCenter.addTask(view.getEntityId(), taskPkId, jobFormInfo);
        // The cache path is built from the task id, the type and "ball", so a lookup must pass the
        // same three values.
        HRAppCache.get("hies").put(MethodUtil.getTaskCachePath(taskPkId, type, "ball"), taskInfo);
    }
}
