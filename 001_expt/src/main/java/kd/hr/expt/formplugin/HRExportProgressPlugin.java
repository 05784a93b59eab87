/*
 * Drives a progress dialog for one data export, from submitting the export task to handing the
 * finished file to the browser. After the form binds data it submits the task through a dispatched
 * export service and stores the returned task id in the page cache. The progress bar then polls a
 * shared "hies" cache keyed by that id: the "processing" entry feeds the bar and labels, and the
 * appearance of a "result" entry ends the run and starts the download. Closing the dialog, the
 * cancel and background buttons, and confirm callbacks all route into either terminating the task
 * or turning it into a background global task. The page-cache flags for started and finished, the
 * canClose field and a suspension flag in the entity's app cache decide whether a close is
 * blocked, allowed or needs confirmation.
 */
package kd.hr.expt.formplugin;

import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.attachment.DisposableUrlParam;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.hr.expt.business.ExportCallBack;
import kd.hr.expt.business.ExportProgressHelper;
import kd.hr.expt.business.ExportTaskClick;
import kd.hr.expt.common.enu.HiesExportRes;
import kd.hr.expt.mservice.api.IExportService;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.cache.IHRAppCache;
import kd.hr.hies.business.TaskService;
import kd.hr.hies.common.constant.ImportCacheKeyType;
import kd.hr.hies.common.dto.Result;
import kd.hr.hies.common.enu.OprType;
import kd.hr.hies.common.task.IEGlobalTaskUtil;
import kd.hr.hies.common.util.MethodUtil;

import org.apache.commons.collections4.MapUtils;

/**
 * 数据导出进度展示插件
 */
public class HRExportProgressPlugin extends AbstractFormPlugin implements ProgresssListener {

    /**
     * Logs exceptions caught while polling progress so the dialog can keep running after a failed
     * poll.
     */
    private static final Log log = LogFactory.getLog(HRExportProgressPlugin.class);

    public static final String CACHEKEY_JOBFORMINFO = "export_jobforminfo";

    public static final String CACHEKEY_TASKID = "export_taskid";

    private static final String CACHEKEY_ISSTART = "isstart";
    private static final String CACHEKEY_ISFINISHED = "isfinished";
    private static final String BACKGROUND_ACTIONID = "background_actionid";
    private static final String KEY_PROGRESSBAR = "progressbarap";

    private static final String CONFIRMED_TOBACKGROUND_OR_SUSPEND = "CLOSE_CONFIRMED_TOBACKGROUND_OR_SUSPEND";
    private static final String CONFIRMED_SUSPEND = "CLOSE_CONFIRMED_SUSPEND";
    private static final String CONFIRMED_TOBACKGROUND = "CLOSE_CONFIRMED_TOBACKGROUND";
    /**
     * Set only by closeForm, so that beforeClosed lets a close issued by this plugin through
     * without the confirm prompt.
     */
    private boolean canClose = false;

    /**
     * Reads a suspension flag from the entity's app cache under a key that includes the task id. A
     * missing or blank value counts as not suspended. While the flag is true, beforeClosed refuses
     * every close; complete removes it.
     */
    private boolean isSuspending() {
        String suspending = getCurrentAppCache().get(getCurrentAppCacheKey(), String.class);
        if (StringUtils.isBlank(suspending)) {
            return false;
        }
        return Boolean.parseBoolean(suspending);
    }

    /**
     * Kept in the page cache as "true"/"false" text. Before afterBindData sets it, the value is
     * blank, which reads as false and makes beforeClosed block closing.
     */
    private boolean isStart() {
        String start = getPageCache().get(CACHEKEY_ISSTART);
        if (StringUtils.isBlank(start)) {
            return false;
        }
        return Boolean.parseBoolean(start);
    }

    private void setStart(boolean start) {
        getPageCache().put(CACHEKEY_ISSTART, String.valueOf(start));
    }

    /**
     * Set only by complete. Once true, beforeClosed closes the form without a prompt.
     */
    private boolean isFinished() {
        String finished = getPageCache().get(CACHEKEY_ISFINISHED);
        if (StringUtils.isBlank(finished)) {
            return false;
        }
        return Boolean.parseBoolean(finished);
    }

    private void setFinished(boolean finished) {
        getPageCache().put(CACHEKEY_ISFINISHED, String.valueOf(finished));
    }

    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
        // Registering as progress listener is what makes the bar call onProgress on each tick
        // after startBar.
        ProgressBar progressbar = this.getControl(KEY_PROGRESSBAR);
        progressbar.addProgressListener(this);
        addClickListeners("btncancel", "tobackgroud", "close", "showhistory", "exportfilename");

    }

    @Override
    public void afterBindData(EventObject eventObject) {
        super.afterBindData(eventObject);
        initLabelText();
        // setStart runs before startExportTask because a failed submit calls closeForm right away,
        // and beforeClosed cancels any close while the started flag is false.
        startBar();
        setStart(true);
        startExportTask();
    }

    private void initLabelText() {
        String exportFileName = getFormShowParameter().getCustomParam("exportFileName");
        ExportProgressHelper.initText(getView(), exportFileName);
    }

    /**
     * Formats the "processing" snapshot for the labels. timeRemaining is split into minutes and
     * seconds, and zero parts are dropped: 125 gives "2分5秒", 120 gives "2分", 45 gives "45秒". The
     * map values are cast directly, so an entry of another type throws, and onProgress catches and
     * shows that. A missing or zero progress is shown as 1.
     */
    private void progressLabelText(Map<String, Object> data) {
        String remainingTime = "";
        String curExecuteNum = "";
        String totalNum = "";
        if (MapUtils.isNotEmpty(data)) {
            Integer timeRemaining = (Integer) data.get("timeRemaining");
            if (timeRemaining != null && timeRemaining > 0) {
                int minute = timeRemaining / 60;
                int second = timeRemaining % 60;
                StringBuilder sb = new StringBuilder();
                if (minute > 0) {
                    sb.append(minute)
                        .append(ResManager.loadKDString("分", HiesExportRes.HRExportProgressPlugin_16.resId(), "hrmp-hies-export"));
                }
                if (second > 0) {
                    sb.append(second)
                        .append(ResManager.loadKDString("秒", HiesExportRes.HRExportProgressPlugin_17.resId(), "hrmp-hies-export"));
                }
                remainingTime = sb.toString();
            }
            curExecuteNum = (String) data.get("finishedBillCount");
            totalNum = (String) data.get("totalBillCount");
            Integer progress = (Integer) data.get("progress");
            if (progress == null || progress == 0) {
                progress = 1;
            }
            ExportProgressHelper.progressText(getView(), curExecuteNum, totalNum, remainingTime, progress);
        }
    }

    /**
     * Fills the completion labels from the result map. A missing totalBillCount or totalCostStr is
     * replaced by the localized "unknown" text instead of failing.
     */
    private void completeLabelText(Map<String, String> result) {
        String unknownMsg = ResManager.loadKDString("未知", HiesExportRes.HRExportProgressPlugin_2.resId(), "hrmp-hies-export");
        String totalNum = result.containsKey("totalBillCount") ? String.valueOf(result.get("totalBillCount")) : unknownMsg;
        String totalCostTime = result.containsKey("totalCostStr") ? result.get("totalCostStr") : unknownMsg;
        ExportProgressHelper.completeText(getView(), totalNum, totalCostTime);
    }

    /**
     * Polls on each progress-bar tick and does nothing until startExportTask has stored a task id.
     * A "result" entry means the task ended and takes priority over the "processing" snapshot.
     */
    @Override
    public void onProgress(ProgressEvent progressEvent) {
        String taskId = getTaskPKId();
        if (StringUtils.isBlank(taskId)) {
            return;
        }
        IHRAppCache cache = HRAppCache.get("hies");

        // 判断是否任务结束
        Map<String, String> result = cache
            .get(MethodUtil.getTaskCachePath(getTaskPKId(), ImportCacheKeyType.EXPORT, "result"), Map.class);

        try {
            // 如果任务结束
            if (result != null) {
                complete(result, progressEvent);
                return;
            }

            Map<String, Object> data = cache
                .get(MethodUtil.getTaskCachePath(getTaskPKId(), ImportCacheKeyType.EXPORT, "processing"), Map.class);
            if (data == null) {
                return;
            }
            // Running progress is clamped to 1..99, so 0 shows as 1 and 100 or more shows as 99.
            // The bar only reaches 100 through complete, after the result exists and the download
            // has been started.
            Integer progress = (Integer) data.get("progress");
            if (progress != null) {
                if (progress >= 100) {
                    progress = 99;
                } else if (progress == 0) {
                    progress = 1;
                }
                progressEvent.setProgress(progress);
                progressLabelText(data);
            }
        } catch (Exception e) {
            log.error(e);
            this.getView().showErrorNotification(e.getMessage());
        }
    }

    /**
     * Blocks the close while the task is not yet started or is flagged as suspended. It allows a
     * close issued by closeForm or made after completion. Otherwise it asks the user whether to
     * terminate or send the task to the background. If a started, unfinished dialog has no task
     * id, it closes without asking.
     */
    @Override
    public void beforeClosed(BeforeClosedEvent beforeClosedEvent) {
        // 若非启动状态或已暂停状态，阻止关闭
        if (!isStart() || isSuspending()) {
            beforeClosedEvent.setCancel(true);
            return;
        }
        // 若已完成状态，直接关闭
        if (canClose || isFinished()) {
            return;
        }
        // 提示且允许终止
        if (StringUtils.isNotBlank(getTaskPKId())) {
            // Renames the Yes button to "转入后台" and the Cancel button to "终止", so confirmCallBack
            // reads Yes as background and any other result as terminate.
            Map<Integer, String> buttonNameMap = new HashMap<>(16);
            buttonNameMap.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("转入后台", HiesExportRes.HRExportProgressPlugin_3.resId(), "hrmp-hies-export"));
            buttonNameMap.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("终止", HiesExportRes.HRExportProgressPlugin_4.resId(), "hrmp-hies-export"));
            this.getView().showConfirm(
                ResManager.loadKDString("正在准备引出数据，您点击了关闭，请确认是终止还是转入后台?", HiesExportRes.HRExportProgressPlugin_5.resId(), "hrmp-hies-export"), "",
                MessageBoxOptions.OKCancel, null, new ConfirmCallBackListener(CONFIRMED_TOBACKGROUND_OR_SUSPEND, this), buttonNameMap);
            // The bar stops while the prompt is open, so no completion can run under the dialog.
            // The actual close is cancelled here and happens later through closeForm.
            stopBar();
            beforeClosedEvent.setCancel(true);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        switch (callBackId) {
            // Any answer other than Yes terminates the task, because the Cancel button of this
            // prompt is labelled as terminate.
            case CONFIRMED_TOBACKGROUND_OR_SUSPEND: {
                if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {// 转入后台
                    toBackground();
                } else {// 取消
                    suspendExport();
                }
                break;
            }
            case CONFIRMED_TOBACKGROUND: {
                if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {// 转入后台
                    toBackground();
                }
                break;
            }
            case CONFIRMED_SUSPEND: {
                if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                    // 终止任务
                    suspendExport();
                }
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);

    }

    private void startBar() {
        ProgressBar bar = this.getView().getControl(KEY_PROGRESSBAR);
        bar.start();
    }

    private void stopBar() {
        ProgressBar bar = this.getView().getControl(KEY_PROGRESSBAR);
        bar.stop();
    }

    /**
     * canClose must be set before close so that beforeClosed does not cancel this close and prompt
     * again.
     */
    private void closeForm() {
        canClose = true;
        this.getView().close();
    }

    /**
     * Adds the start time in milliseconds, the route app id and the JSON-serialized request
     * context to the form's custom params. It then calls submitNewTask on the export service
     * routed by the ServiceAppId parameter. On success the returned data becomes the task id that
     * every cache lookup in this plugin uses. On failure the message is shown and the dialog
     * closes.
     */
    private void startExportTask() {
        String serviceAppId = this.getView().getFormShowParameter().getCustomParam("ServiceAppId");
        String routeAppId = MethodUtil.getRouteAppId(serviceAppId);

        // 启动后台任务
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        Map<String, Object> params = formShowParameter.getCustomParams();
        params.put("userStartTime", new Date().getTime());
        params.put("routeAppId", routeAppId);
        params.put("requestContext", SerializationUtils.toJsonString(RequestContext.get()));
        Result result = (Result)DispatchServiceHelper.invokeService("kd.hr.expt.servicehelper", routeAppId, IExportService.class.getSimpleName(),
            "submitNewTask", params);

        if (result.isSuccess()) {
            getPageCache().put("export_taskPKid", String.valueOf(result.getData()));
        } else {
            this.getView().showMessage(result.getMsg());
            stopBar();
            closeForm();
        }
    }

    /**
     * The finished flag is set first, so any close after this point is allowed without a prompt.
     * Removing the suspension flag keeps a stale true value from blocking later closes for the
     * same key.
     */
    private void complete(Map<String, String> result, ProgressEvent progressEvent) {
        // 设置为结束状态
        setFinished(true);
        download(result);

        // 进度条停止
        progressEvent.setProgress(100);
        completeLabelText(result);
        stopBar();

        // 去缓存中的暂停标识
        this.getCurrentAppCache().remove(getCurrentAppCacheKey());
    }

    /**
     * Starts the download only when the result carries a non-blank filePatch. The path is turned
     * into a one-time tokenized attachment URL tied to this view's entity, with primary key 0. A
     * null result or a missing filePatch key shows a "still generating" tip. A present but blank
     * path does nothing.
     */
    private void download(Map<String, String> result) {
        if (result != null && result.containsKey("filePatch")) {
            // 文件已生成
            String filePatch = result.get("filePatch");
            if (StringUtils.isNotBlank(filePatch)) {
                DisposableUrlParam param = new DisposableUrlParam();
                // 入口单据标识，必填
                param.setEntityNum(this.getView().getEntityId());
                // 文件路径，必填。示例为c:\\exportfile\\导出列表.xlsx
                param.setPath(filePatch);
                // 下载权限标识，必填
                param.setPermItem("4730fc9f000004ae");
                // 入口单据实体主键，必填
                param.setPkId(0L);
                // 获取带令牌的下载路径
                String url = AttachmentServiceHelper.genCustomAttachUrl(param);
                this.getView().download(url);
            }
        } else {
            // 文件还在生成
            String fileGenNotice = ResManager.loadKDString("文件在努力生成中，请稍等片刻再操作。", HiesExportRes.HRExportProgressPlugin_11.resId(), "hrmp-hies-export");
            this.getView().showTipNotification(fileGenNotice);
        }
    }

    /**
     * Looks up the app cache of the application that owns the entity named by the "formId" custom
     * param. isSuspending and complete both use it.
     */
    private IAppCache getCurrentAppCache() {
        return AppCache.get(EntityMetadataCache.getDataEntityType(getEntityNumber()).getAppId());
    }

    /**
     * For example, formId "abc" and task id "123" give "EXPT_SUSPEND_abc_123". Before a task id
     * exists, the key is "EXPT_SUSPEND_abc", so the flag read then differs from the one read after
     * submission.
     */
    private String getCurrentAppCacheKey() {
        String taskId = StringUtils.isNotBlank(getTaskPKId()) ? "_" + getTaskPKId() : "";
        return "EXPT_SUSPEND_" + getEntityNumber() + taskId;
    }

    /**
     * The form closes first in every case. A global background task is created only when the task
     * id exists, no TaskInfo is cached under the task's "ball" key, and no result exists yet. This
     * avoids duplicates when the task is already a background task or has already finished.
     */
    private void toBackground() {

        closeForm();

        String taskPKId = getTaskPKId();
        if (StringUtils.isBlank(taskPKId)) {
            return;
        }
        String key = MethodUtil.getTaskCachePath(taskPKId, "export", "ball");
        IHRAppCache appCache = HRAppCache.get("hies");
        TaskInfo taskInfo = appCache.get(key, TaskInfo.class);
        Map<String, String> result = appCache
            .get(MethodUtil.getTaskCachePath(getTaskPKId(), ImportCacheKeyType.EXPORT, "result"), Map.class);

        if(taskInfo != null || result != null){
            // 任务已经结束或者任务已经是后台任务，不在重复创建
            return;
        }
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        Map<String, Object> params = formShowParameter.getCustomParams();
        Object filename = params.getOrDefault("exportFileName", "");
        IEGlobalTaskUtil.createNewGlobalTask("export", this.getView(), taskPKId, (String)filename, ExportTaskClick.class.getName(), ExportCallBack.class.getName());

    }

    /**
     * Filled by startExportTask on successful submission. It is blank before that or after a
     * failed submit, and callers treat blank as "no task".
     */
    private String getTaskPKId() {
        return getPageCache().get("export_taskPKid");
    }

    @Override
    public void click(EventObject evt) {
        String controlKey = ((Control)evt.getSource()).getKey();
        IFormView view = this.getView();
        switch (controlKey) {
            // Reads the task's cached status. "stop" means a termination already went through, so
            // no second confirm is offered.
            case "btncancel":
                // 任务过程中的取消功能
                IHRAppCache cache = HRAppCache.get("hies");
                String status =
                    cache.get(MethodUtil.getTaskCachePath(getTaskPKId(), ImportCacheKeyType.EXPORT, "status"), String.class);
                // 终止状态不支持多次终止
                if ("stop".equals(status)) {
                    view.showTipNotification(ResManager.loadKDString("任务已终止，无法多次终止。", HiesExportRes.HRExportProgressPlugin_15.resId(), "hrmp-hies-export"));
                    break;
                }
                view.showConfirm(ResManager.loadKDString("您确认要终止引出任务?", HiesExportRes.HRExportProgressPlugin_9.resId(), "hrmp-hies-export"),
                    MessageBoxOptions.OKCancel, new ConfirmCallBackListener(CONFIRMED_SUSPEND, this));
                break;
            case "tobackgroud":
                view.showConfirm(ResManager.loadKDString("您确认要把引出转为后台执行?", HiesExportRes.HRExportProgressPlugin_10.resId(), "hrmp-hies-export"),
                    MessageBoxOptions.OKCancel, new ConfirmCallBackListener(CONFIRMED_TOBACKGROUND, this));
                break;
            // closeForm sets canClose, so this button closes the dialog without the
            // terminate-or-background prompt.
            case "close":
                this.closeForm();
                break;
            case "showhistory":
                showHistory();
                break;
            // Clicking the file name downloads again from the cached result. While the task is
            // still running, there is no result and the user sees the "still generating" tip.
            case "exportfilename":
                IHRAppCache appCache = HRAppCache.get("hies");
                Map<String, String> result = appCache
                    .get(MethodUtil.getTaskCachePath(getTaskPKId(), ImportCacheKeyType.EXPORT, "result"), Map.class);

                download(result);
                break;
            default:
                break;
        }
    }

    /**
     * Terminates the task through TaskService for the export cache type and reports the outcome on
     * the parent view. It then sends the pending form actions to the parent so it refreshes. The
     * started flag is set again so the following close is not blocked by beforeClosed.
     */
    private void suspendExport() {
        // 调用TaskService.terminatorTask方法传入两个参数
        // 一个是任务的主键 getTaskPKId()
        // 一个 ImportCacheKeyType.EXPORT
        boolean terminated = TaskService.terminatorTask(getTaskPKId(), ImportCacheKeyType.EXPORT);
        IFormView parentView = this.getView().getParentView();
        // 根据终止结果给出提示
        if (terminated) {
            parentView.showSuccessNotification(ResManager.loadKDString("终止任务成功。", HiesExportRes.HRExportProgressPlugin_12.resId(), "hrmp-hies-export"));

            //记录终止的日志
            suspendLog();

        } else {
            parentView.showTipNotification(ResManager.loadKDString("终止任务失败，请重试。如若多次失败，请联系管理员。", HiesExportRes.HRExportProgressPlugin_13.resId(), "hrmp-hies-export"));
        }
        //刷新列表界面
        this.getView().sendFormAction(parentView);

        setStart(true);
        //关闭界面
        this.closeForm();
    }

    private void suspendLog() {

    }

    /**
     * Opens the task-info list in a new main tab, filtered to export operations. This form's
     * custom params are copied after oprtype and isHyperlink4Oprtype are set, so same-named keys
     * from this form override them. checkRightAppId is set last and keeps its value.
     */
    private void showHistory() {
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setBillFormId("hies_taskinfo");
        showParameter.setFormId("bos_list");
        showParameter.setLookUp(false);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setCustomParam("oprtype", OprType.EXPORT.getValue());
        showParameter.setCustomParam("isHyperlink4Oprtype", Boolean.FALSE);
        showParameter.getCustomParams().putAll(getView().getFormShowParameter().getCustomParams());
        showParameter.setCustomParam("checkRightAppId", "15NPDX/GJFOO");
        this.getView().showForm(showParameter);
    }

    private FormShowParameter getFormShowParameter() {
        return getView().getFormShowParameter();
    }

    /**
     * The target entity number comes from the "formId" custom param. It picks the app cache and is
     * part of the suspension-flag key.
     */
    private String getEntityNumber() {
        return getFormShowParameter().getCustomParam("formId");
    }
}
