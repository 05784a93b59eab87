/*
 * Runs a spreadsheet import for a parent form's entry rows, from file upload through a background
 * job to the result screen. The upload callback saves the file to a temp path and checks its
 * template against the entry service. It then sends the file to the file server and switches to
 * the upload-done state. The start button dispatches a realtime scheduled job running
 * EntryExcelImportTask with parameters drawn from the model and page cache. While it runs, the two
 * progress bars poll the shared "hies" application cache under task-specific paths ("processing",
 * "result", "urls") and redraw the panels through statusControlDisplay. That method records the
 * current stage in the page cache, and an upload must have passed the template check (which stores
 * totalrow and effectSheetNames) before a start is meaningful.
 */
package kd.hrmp.hies.entry.formplugin;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileSystemException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.attachment.DisposableUrlParam;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IMetadata;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.OrgProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.NetAddressUtils;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.cache.IHRAppCache;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hr.hies.common.constant.ImportCacheKeyType;
import kd.hr.hies.common.dto.Result;
import kd.hr.hies.common.enu.OprType;
import kd.hr.hies.common.util.HIESUtil;
import kd.hr.hies.common.util.ImportFileUtil;
import kd.hr.hies.common.util.MethodUtil;
import kd.hr.impt.business.ImportTaskClick;
import kd.hr.impt.core.parse.ExcelImportSheetHandler;
import kd.hr.impt.core.parse.SheetHandler;
import kd.hrmp.hies.entry.business.ExportEntryDataHelper;
import kd.hrmp.hies.entry.common.util.EntryImportUtil;
import kd.hrmp.hies.entry.core.init.EntryExcelImportTask;
import kd.hrmp.hies.entry.core.parse.EntryExcelReader;
import kd.hrmp.hies.entry.mservice.api.IEntryService;

import org.apache.commons.lang3.StringUtils;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Acts as its own listener for uploads, progress-bar ticks and hyperlinks; registerListener
 * attaches it to the concrete controls, so these callbacks only fire for the controls named there.
 */
public class HREntryImportStartPlugin extends HRDataBaseEdit implements UploadListener, ProgresssListener, HyperLinkClickListener {
    private static final Log LOGGER = LogFactory.getLog(HREntryImportStartPlugin.class);
    private static final String PROGRESSBARAP = "progressbarap";// 导入进度条ID
    private static final String PROGRESSBARAPVALI = "progressbarapvali";// 校验进度条ID
    /**
     * Model field key for the file's server path; upload fills it, INIT and reUpload blank it, and
     * constructCustomParams forwards it to the job as fileUrl.
     */
    private static final String FILE_SERVER_URL = "serverUrl"; // 服务器路径
    private static final String CHECK_TEMPLATE_CALLBACK = "checkTemplate_callBack"; // 模板检查回调钩子ID
    //模式
    private static final String CONCURRENT = "concurrent";
    //当前阶段状态
    private static final String CURRENT_STATUS = "currentStatus";
    //初始化
    private static final String INIT = "init";
    //上传
    private static final String UPLOAD = "upload";
    //选择模式
    private static final String SELECT_MODEL = "selectModle";
    //校验
    private static final String VALIDATE = "validate";
    //校验失败
    private static final String VALIDATE_FAILED = "validateFailed";
    //入库
    private static final String INSTORE = "instore";
    //完成
    private static final String FINISHED = "finished";
    //终止
    private static final String TERMINATOR = "terminator";

    /**
     * Wires every interactive control to this plugin: click keys go to click, both the attachment
     * panel and the re-upload button feed the same upload method, and both bars feed onProgress,
     * which tells them apart by control key.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners("btndowntpl", "btnstart", "btnreupload", "btndownerror", "btnstop",
                "lblfilename1", "lblfilename3", "lblfilename5", "lblfilename6");
        final AttachmentPanel attachmentPanel = getView().getControl("fileupload");
        attachmentPanel.addUploadListener(this);
        final Button btnreupload = getView().getControl("btnreupload");
        btnreupload.addUploadListener(this);
        final ProgressBar bar = getView().getControl(PROGRESSBARAP);// 获取进度条
        bar.addProgressListener(this); // 绑定监听
        final ProgressBar barvali = getView().getControl(PROGRESSBARAPVALI);// 获取进度条
        barvali.addProgressListener(this); // 绑定监听
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // Forces the INIT layout before the first bind, so every opening of the page starts with
        // the upload panel shown, mode set to concurrent and no attachment left in the panel.
        statusControlDisplay(INIT);
    }

    /*
     * 按钮点击事件
     */
    public void click(EventObject evt) {
        // Dispatches on the clicked control's key; keys not matched by any case fall to default
        // and do nothing.
        switch (((Control) evt.getSource()).getKey()) {
            case "btndowntpl": // 下载模板
                IFormView currView = getView();
                // The template request sends the form's own custom parameters plus the model's
                // extparam and the fixed base-info format, so the template matches what
                // checkTemplate later validates against.
                Map<String, Object> customParams = currView.getFormShowParameter().getCustomParams();
                LOGGER.info("HREntryImportStartPlugin customParams:{}", customParams);
                customParams.put("extParam", getModel().getValue("extparam"));
                customParams.put("defaultBaseinfoFormat", getDefaultBaseinfoformat());
                // The route app id derived from the page's service app is the target of every
                // remote entry-service call and of the dispatched job.
                String routeAppId = MethodUtil.getRouteAppId(getView().getFormShowParameter().getServiceAppId());
                Result result = (Result) DispatchServiceHelper.invokeService("kd.hrmp.hies.entry.servicehelper",
                        routeAppId,
                        IEntryService.class.getSimpleName(), "downLoadTemplate", customParams);
                // On a failed Result the error message is shown and nothing is downloaded; on
                // success the result data is used directly as the download URL string.
                if (!result.isSuccess()) {
                    this.getView().showErrorNotification(result.getMsg());
                    break;
                }
                this.getView().download((String) result.getData());
                break;
            case "btnstart":
                final AttachmentPanel attachmentPanel = getView().getControl("fileupload");
                final List<Map<String, Object>> attachmentData = attachmentPanel.getAttachmentData();
                // Starting with an empty attachment panel only shows an error and returns, so no
                // job is dispatched and the stage does not change.
                if (CollectionUtils.isEmpty(attachmentData)) {
                    this.getView().showErrorNotification(ResManager.loadKDString("\u8bf7\u4e0a\u4f20\u6570\u636e\u6587\u4ef6\u540e\u64cd\u4f5c\u3002", "HRImportStartPlugin_2", StringUtils.EMPTY, new Object[0]));
                    return;
                }
                final Date starttime = new Date();
                // Stored as epoch milliseconds; both elapsed-time displays subtract this value
                // from the end time, so it must be set before the job starts.
                getModel().setValue("starttime", starttime.getTime());
                // Must run before the cache removal below, because startImportTask is what puts
                // the new task id into the page cache that getTaskPKId reads.
                startImportTask();
                statusControlDisplay(INSTORE);
                final IHRAppCache cache = HRAppCache.get("hies");
                // Drops any processing entry already cached under the new task's path, so the
                // first tick starts from the 0% set just below.
                cache.remove(MethodUtil.getTaskCachePath(getTaskPKId(), ImportCacheKeyType.IMPORT, "processing"));
                final ProgressBar bar = getView().getControl(PROGRESSBARAP);// 获取进度条
                // Starting the import bar begins the periodic onProgress ticks that drive
                // dealOnProgress.
                bar.start();
                bar.setPercent(0);
                final Label lblprogress = getControl("lblprogress");
                lblprogress.setText("0%");
                break;
            case "lblreupload":
            case "btnreupload": // 重新导入
                this.reUpload();
                break;
            case "btnstop":
                LOGGER.info("EntryImportUtil_btnstop");
                // Termination uses getTaskId, which prefers a task id passed in when the page was
                // opened; the success tip appears at once, and the terminated layout only appears
                // once the job's result entry reports userHasTerminator.
                EntryImportUtil.triggerTerminate(getTaskId());
                this.getView().showSuccessNotification(ResManager.loadKDString("\u5f15\u5165\u6570\u636e\u5df2\u88ab\u7ec8\u6b62\u3002", "HRImportStartPlugin_5", "hrmp-hies-import", new Object[0]));
                break;
            case "btndownloadallreport":
                // Builds a one-time download link for the uploaded file from the uploadId that
                // upload stored in the page cache; the same fixed permission item and zero primary
                // key are used in each download path of this class.
                DisposableUrlParam param = new DisposableUrlParam();
                param.setEntityNum(getView().getEntityId());
                param.setPath(getPageCache().get("uploadId")); // 上传返回的附件唯一标识
                param.setPermItem("4730fc9f000003ae"); // 权限码
                param.setPkId(0L); // 表单实体主键id
                String url = AttachmentServiceHelper.genCustomAttachUrl(param);
                this.getView().download(url);
                break;
            case "btndownerror":
                downErrorFile();
                break;
            // Clicking any of these filename labels downloads the originally uploaded file through
            // the same one-time link as above.
            case "lblfilename1":
            case "lblfilename3":
            case "lblfilename5":
            case "lblfilename6":
                DisposableUrlParam uploadedFileParam = new DisposableUrlParam();
                uploadedFileParam.setEntityNum(getView().getEntityId());
                uploadedFileParam.setPath(getPageCache().get("uploadId")); // 上传返回的附件唯一标识
                uploadedFileParam.setPermItem("4730fc9f000003ae"); // 权限码
                uploadedFileParam.setPkId(0L); // 表单实体主键id
                String uploadedFileUrl = AttachmentServiceHelper.genCustomAttachUrl(uploadedFileParam);
                this.getView().download(uploadedFileUrl);
                break;
            default:
                break;
        }
    }

    /**
     * Reads the task's "urls" map from the shared cache; a missing map or a blank errorFileData
     * both mean the report is not ready, so a tip is shown and the user can click again later.
     */
    private void downErrorFile() {
        IHRAppCache cache = HRAppCache.get("hies");
        Map<String, String> customData =
                cache.get(MethodUtil.getTaskCachePath(getTaskId(), ImportCacheKeyType.IMPORT, "urls"), Map.class);
        if (customData == null) {
            this.getView().showTipNotification(ResManager.loadKDString("\u7ed3\u679c\u62a5\u544a\u6570\u636e\u6b63\u5728\u751f\u6210\u4e2d\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5\uff01", "HRImportStartPlugin_7", "hrmp-hies-import", new Object[0]));
            return;
        }

        if (StringUtils.isBlank(customData.get("errorFileData"))) {
            this.getView().showTipNotification(ResManager.loadKDString("\u7ed3\u679c\u62a5\u544a\u6570\u636e\u6b63\u5728\u751f\u6210\u4e2d\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5\uff01", "HRImportStartPlugin_7", "hrmp-hies-import", new Object[0]));
            return;
        }

        DisposableUrlParam param = new DisposableUrlParam();
        param.setEntityNum(getView().getEntityId());
        // The errorFileData value is used as the attachment path of the error report file.
        param.setPath(customData.get("errorFileData")); // 上传返回的附件唯一标识
        param.setPermItem("4730fc9f000003ae"); // 权限码
        param.setPkId(0L); // 表单实体主键id
        String url = AttachmentServiceHelper.genCustomAttachUrl(param);
        this.getView().download(url);
    }

    /**
     * Reads the task id only from the page cache, where startImportTask stores it; the progress
     * handlers and the start click rely on this.
     */
    private String getTaskPKId() {
        return getPageCache().get("import_taskPKid");
    }

    private String getTaskId() {
        // When the page was opened with a task id in its custom parameters, that id wins over the
        // one this page dispatched.
        if (getView().getFormShowParameter().getCustomParams().containsKey("import_taskPKid")) {
            return getView().getFormShowParameter().getCustomParam("import_taskPKid");
        }
        return getPageCache().get("import_taskPKid");
    }

    /**
     * Builds and dispatches the background import job, then stores the task id and a serialized
     * JobFormInfo in the page cache for later lookups.
     */
    private void startImportTask() {
        final JobInfo job = new JobInfo();
        FormShowParameter showParameter = getView().getFormShowParameter();

        // 获取路由参数
        String routeAppId = MethodUtil.getRouteAppId(showParameter.getServiceAppId());
        job.setAppId(routeAppId);
        // A realtime job named after the uploaded file, run as the current user, executing
        // EntryExcelImportTask.
        job.setJobType(JobType.REALTIME);
        job.setName((String) getModel().getValue("filename"));
        // The job id is a fixed prefix followed by the current time in milliseconds.
        job.setId("hr_entry_import_" + System.currentTimeMillis());
        job.setRunByUserId(RequestContext.get().getCurrUserId());
        job.setTaskClassname(EntryExcelImportTask.class.getName());
        final Map<String, Object> params = showParameter.getCustomParams();
        // The parameter map is filled completely before it is attached to the job, since the job
        // receives it at dispatch.
        constructCustomParams(routeAppId, params);
        job.setParams(params);//准备参数
        // The task id only exists once dispatch returns, so it is written into the parameter maps
        // and the page cache afterwards.
        final String taskId = ScheduleServiceHelper.dispatch(job);
        job.getParams().put("taskPkId", taskId);
        params.put("taskid", taskId);
        params.put("taskPkId", taskId);
        // This page-cache entry is the key that links the page to the job's cache entries during
        // progress polling.
        getPageCache().put("import_taskPKid", taskId);

        // An empty task id skips the job form info entirely, so nothing is stored under
        // import_jobforminfo.
        if (HRStringUtils.isNotEmpty(taskId)) {
            JobFormInfo jobFormInfo = new JobFormInfo(job);
            jobFormInfo.setCanBackground(true);
            jobFormInfo.setCanStop(true);
            jobFormInfo.setParentPageId(getView().getFormShowParameter().getParentPageId());
            jobFormInfo.setRootPageId(getView().getFormShowParameter().getRootPageId());
            jobFormInfo.getParams().putAll(getView().getFormShowParameter().getCustomParams());
            // Keeps the caller's close callback when the page was opened with one; otherwise a
            // default export callback with a fixed action id is attached.
            if (getView().getFormShowParameter().getCloseCallBack() != null) {
                jobFormInfo.setCloseCallBack(getView().getFormShowParameter().getCloseCallBack());
            } else {
                final CloseCallBack closeCallBack = new CloseCallBack("kd.bos.form.plugin.expt.ExportCallBack",
                        "background_actionid");
                jobFormInfo.setCloseCallBack(closeCallBack);
            }

            jobFormInfo.setClickClassName(ImportTaskClick.class.getName());
            putJobFormInfo(jobFormInfo);
        }
    }

    /**
     * Copies everything the job needs into the map: file details set by upload and checkTemplate
     * (totalrow, fileuploadid, serverUrl, local path, name, size), request context, source IP,
     * timing values, thread pool info and the sheet names from the template check.
     */
    private void constructCustomParams(String appId, Map<String, Object> params) {
        params.put("appId", appId);
        params.put("taskClassname", EntryExcelImportTask.class.getName());
        params.put("oprtype", OprType.IMPORT.getValue());
        params.put("totalRow", getModel().getValue("totalrow"));
        params.put("fileUrl", getModel().getValue(FILE_SERVER_URL));//获取serverurl
        params.put("fileuploadid", getModel().getValue("fileuploadid"));
        params.put("fileLocalUrl", getModel().getValue("filelocalpath"));
        params.put("fileName", getModel().getValue("filename"));
        params.put("fileSize", getModel().getValue("filesize"));
        params.put("requestContext", RequestContext.get());
        params.put("sourceIp", NetAddressUtils.getLocalIpAddress());
        final String extparam = (String) getModel().getValue("extparam");
        // A blank extparam is sent as null rather than as an empty string.
        params.put("extParam", kd.bos.dataentity.utils.StringUtils.isBlank(extparam) ? null : extparam);
        params.put("userStartTime", getModel().getValue("starttime"));
        params.put("userRealStartTime", System.currentTimeMillis());
        Map<String, Integer> threadPoolKeyInfo = MethodUtil.getThreadPoolKeyInfo("RealtimeExecutor");
        params.put("RealtimeExecutor", threadPoolKeyInfo);
        params.put("effectSheetNames", getPageCache().get("effectSheetNames"));
        IDataModel model = getView().getParentView().getModel();
        // Maps each organisation property of the parent form's entity to the id of the org
        // currently selected there, or 0 when unset; for example a property "org" holding an
        // object with id "123" yields {"org": 123}.
        final Map<String, Long> orgMap = EntityMetadataCache.getDataEntityType(getView().getParentView().getEntityId()).getProperties()
                .stream().filter(property -> property instanceof OrgProp).collect(Collectors.toMap(IMetadata::getName, key -> {
                    final Object value = model.getValue(key.getName());
                    if (Objects.isNull(value)) {
                        return 0L;
                    }
                    final String id = ((DynamicObject) value).getString("id");
                    return Long.parseLong(id);
                }));
        params.put("orgMap", orgMap);
        // The entry key is worked out from the parameters, and its display name is read from the
        // model of the parent page identified by the pageId parameter.
        String entryKey = ExportEntryDataHelper.getEntryKey(params);
        params.put("entryKey", entryKey);
        String parentPageId = (String) params.get("pageId");
        IFormView parentView = getView().getViewNoPlugin(parentPageId);
        params.put("entryName", ExportEntryDataHelper.getEntryName(entryKey, parentView.getModel()));
        // Sends the same base-info format and merge-column flag that checkTemplate used, so the
        // job reads the file with the same header layout.
        params.put("defaultBaseinfoFormat", this.getDefaultBaseinfoformat());
        params.put("hasMergeColumn", this.getHasMergeColumn());
    }

    /**
     * A null argument clears the cached job form info; otherwise it is stored as JSON under
     * import_jobforminfo.
     */
    private void putJobFormInfo(final JobFormInfo jobFormInfo) {
        if (jobFormInfo == null) {
            getPageCache().remove("import_jobforminfo");
        } else {
            getPageCache().put("import_jobforminfo", SerializationUtils.toJsonString(jobFormInfo));
        }
    }

    /**
     * 重新上传
     */
    private void reUpload() {
        // Removes every attached file, clears each file-related model field, then returns to INIT,
        // which also clears serverUrl and resets the progress labels.
        final AttachmentPanel attachmentPanel = getView().getControl("fileupload");
        final List<Map<String, Object>> attachmentDataList = attachmentPanel.getAttachmentData();
        if (CollectionUtils.isNotEmpty(attachmentDataList)) {
            for (final Map<String, Object> map : attachmentDataList) {
                attachmentPanel.remove(map);
            }
        }
        final IDataModel model = this.getModel();
        model.setValue("filename", "");
        model.setValue("filesize", 0);
        model.setValue("filelocalpath", "");
        model.setValue("serverUrl", "");
        model.setValue("fileuploadid", "");
        model.setValue("clientUrl", "");
        this.statusControlDisplay(INIT);
    }

    /**
     * Any hyperlink click resets the page to the INIT layout, whatever field was clicked.
     */
    public void hyperLinkClick(final HyperLinkClickEvent hyperLinkClickEvent) {
        hyperLinkClickEvent.getFieldName();
        statusControlDisplay(INIT);
    }

    /**
     * Handles a new file from either upload control: saves it locally, checks the template, sends
     * it to the file server and only then enters the UPLOAD stage; each failure shows a message
     * and returns early.
     */
    @Override
    public void upload(final UploadEvent evt) {
        final Object[] urls = evt.getUrls();
        // Only the first uploaded URL is processed; an empty upload does nothing.
        if (urls.length > 0) {
            String localPath;
            String filesize;
            String filename = "";
            try {
                if (urls[0] instanceof Map) {
                    Map map = (Map) urls[0];
                    String url = (String) map.get("url");
                    filename = (String) map.get("name");
                    filesize = String.valueOf(map.get("size"));
                    // Size is truncated to whole MiB by integer division, so 10,485,759 bytes
                    // gives 9 and is accepted while 10,485,760 gives 10 and is rejected.
                    long mb = Integer.parseInt(filesize) / (1024 * 1024);
                    if (mb >= 10) {
                        String msg = ResManager.loadKDString(
                                "\u6587\u4ef6%1$s\uff0c\u4e0a\u4f20\u5931\u8d25\uff0c\u8bf7\u9009\u62e910MB\u4ee5\u4e0b\u7684\u6587\u4ef6\u4e0a\u4f20\u3002", "EntryImportStarter_2", "hrmp-hies-entry", new Object[0]);
                        this.getView().showErrorNotification(String.format(Locale.ROOT, msg, filename));
                        return;
                    }
                    localPath = ImportFileUtil.downloadTempFile(url);
                } else {
                    // For a plain URL the filename is the text after the last slash (left empty if
                    // there is none), and the size comes from the downloaded file's length.
                    String url = String.valueOf(urls[0]);
                    if (url.lastIndexOf("/") != -1) {
                        filename = url.substring(url.lastIndexOf("/") + 1);
                    }
                    localPath = ImportFileUtil.downloadFile(url);
                    File file = new File(localPath);
                    filesize = String.valueOf(file.length());
                }
            } catch (IOException ioException) {
                LOGGER.error(ioException);
                this.getView().showErrorNotification(ioException.getMessage());
                return;
            }
            // Filename, size and local path go into the model before the template check because
            // deleteLocalFile reads the path from the model, so the failure branches can remove
            // the temp file.
            final IDataModel model = getModel();
            model.setValue("filename", filename);
            model.setValue("filesize", filesize);
            model.setValue("filelocalpath", localPath);
            displayFilename(filename);
            //先检查上传的文件模板是否符合校验要求
            try {
                // Reads the header rows and validates them remotely; a success also stores
                // totalrow and effectSheetNames, which the job parameters need later.
                this.checkTemplate(localPath);
            } catch (Throwable exception) {
                LOGGER.error(exception);
                // On a template failure the temp file is deleted and a message box is shown whose
                // callback id makes confirmCallBack remove the attachment when it closes.
                deleteLocalFile();
                HIESUtil.showMessage(this.getView(), ResManager.loadKDString("\u6570\u636e\u6a21\u677f\u6821\u9a8c\u5f02\u5e38\u3002",
                                "HREntryImportStartPlugin_0", "hrmp-hies-entry", new Object[0]),
                        exception.getMessage(), new ConfirmCallBackListener(CHECK_TEMPLATE_CALLBACK, this));
                statusControlDisplay(INIT);
                return;
            }
            //上传文件至服务器
            try {
                // The returned map supplies serverUrl, uploadId and clientUrl; uploadId also goes
                // into the page cache for the download handlers.
                final Map<String, String> result = ImportFileUtil.uploadFile(filename, localPath);
                model.setValue(FILE_SERVER_URL, result.get("serverUrl"));
                model.setValue("fileuploadid", result.get("uploadId"));
                model.setValue("clientUrl", result.get("clientUrl"));
                getView().getPageCache().put("uploadId", result.get("uploadId"));
            } catch (Throwable e) {
                LOGGER.error("", e);
                this.getView().showErrorNotification(e.getMessage());
                return;
            } finally {
                // The temp file is deleted whether the server upload succeeded or not; on failure
                // the return above skips the UPLOAD stage.
                deleteLocalFile();
            }
            statusControlDisplay(UPLOAD);
        }
    }

    /**
     * 删除本地文件
     */
    private void deleteLocalFile() {
        // Deletion problems are only logged, at info for a file-system refusal and error for
        // anything else, so callers never see an exception from here.
        try {
            ImportFileUtil.deleteLocalTempFile((String) getModel().getValue("filelocalpath"));
        } catch (FileSystemException e) {
            LOGGER.info("file can't delete.");
        } catch (Throwable e) {
            LOGGER.error(e);
        }
    }

    /**
     * Shows the same filename on the labels of every stage panel, so whichever panel is visible
     * displays it.
     */
    private void displayFilename(final String filename) {
        Label lblfilename1 = getControl("lblfilename1");
        Label lblfilename3 = getControl("lblfilename3");
        Label lblfilename4 = getControl("lblfilename4");
        Label lblfilename5 = getControl("lblfilename5");
        Label lblfilename6 = getControl("lblfilename6");
        Label lblfilename7 = getControl("lblfilename7");
        lblfilename1.setText(filename);
        lblfilename3.setText(filename);
        lblfilename4.setText(filename);
        lblfilename5.setText(filename);
        lblfilename6.setText(filename);
        lblfilename7.setText(filename);
    }

    /**
     * Handles ticks of the validation bar from the task's "processing" entry, whose counters are
     * strings parsed with "0" as default; nothing happens until that entry exists.
     */
    private void dealOnProgressForVali(ProgressEvent evt) {
        // 处理校验进度条增量
        Label lblvalidateprocess1 = getControl("lblvalidateprocess1");
        Label lblvalidateprocess2 = getControl("lblvalidateprocess2");
        final IHRAppCache cache = HRAppCache.get("hies");
        Map<String, Object> data =
                cache.get(MethodUtil.getTaskCachePath(getTaskPKId(), ImportCacheKeyType.IMPORT, "processing"), Map.class);
        if (data == null) {
            return;
        }
        String validaterFinished = (String) data.getOrDefault("validaterFinished", "false");
        Integer finishedValidateBillCount = Integer.parseInt((String) data.getOrDefault("finishedValidateBillCount", "0"));
        Integer successedValidateBillCount = Integer.parseInt((String) data.getOrDefault("successedValidateBillCount", "0"));
        Integer totalBillCount = Integer.parseInt((String) data.getOrDefault("totalBillCount", "0"));
        // The job marks validation as done with the string "true" (any case); the bar jumps to 99
        // and stops.
        if ("true".equalsIgnoreCase(validaterFinished)) {
            evt.setProgress(99);
            stopProcesser(VALIDATE);
            // When every bill passed, the page moves to INSTORE, but only if it is still showing
            // VALIDATE, so a later stage is never overwritten.
            if (successedValidateBillCount.equals(totalBillCount)) {
                // 校验成功，进入入库状态
                if (VALIDATE.equalsIgnoreCase(getPageCache().get(CURRENT_STATUS))) {
                    statusControlDisplay(INSTORE);
                }
            } else {
                // When some bills failed, the import bar is stopped too and failure counts are
                // shown; for example 50 total with 47 passed shows 3 failed, 50 total and 47
                // succeeded.
                stopProcesser(INSTORE);
                statusControlDisplay(VALIDATE_FAILED);
                Label lblfailcount3 = getControl("lblfailcount3");
                lblfailcount3.setText(String.valueOf(totalBillCount - successedValidateBillCount));
                Label lbtotalcount3 = getControl("lbtotalcount3");
                lbtotalcount3.setText(String.valueOf(totalBillCount));
                if (successedValidateBillCount > 0) {
                    Label lblsuccesscount3 = getControl("lblsuccesscount3");
                    lblsuccesscount3.setText(String.valueOf(successedValidateBillCount));
                } else {
                    // With no passing bill, the success panels are hidden and only the failure
                    // panels remain.
                    statusControlDisplay("noSuccessBill");
                }

                Label lblespensem3 = getControl("lblespensem3");
                Label lblespenses3 = getControl("lblespenses3");
                Long starttime = (Long) getModel().getValue("starttime");
                // Elapsed time since the start click in whole seconds, split into minutes and
                // seconds; 125,000 ms gives 125 s, shown as 2 min 5 s, and a zero minute hides the
                // minute panel.
                long elapsed = System.currentTimeMillis() - starttime;
                elapsed = elapsed / 1000;
                String minute = String.valueOf(elapsed / 60);
                String second = String.valueOf(elapsed % 60);
                lblespensem3.setText(minute);
                if ("0".equalsIgnoreCase(minute)) {
                    this.getView().setVisible(false, "flexmini4");
                }
                lblespenses3.setText(second);
            }
        } else {
            // Progress is the finished share truncated to a percent, so 30 of 120 gives 25; it is
            // capped at 99 so only the finished flag ends the bar, and a zero total with finished
            // above zero gives infinity, which the int cast and cap turn into 99.
            if (finishedValidateBillCount > 0) {
                int progress = (int) (((finishedValidateBillCount.floatValue() / totalBillCount.intValue()) * 100));
                if (progress >= 100) {
                    progress = 99;
                }
                evt.setProgress(progress);
                lblvalidateprocess1.setText("(" + finishedValidateBillCount + "/" + totalBillCount
                        + ")");
                lblvalidateprocess2.setText(progress + "%");
                Label lblremainingm1 = getControl("lblremainingm1");
                Label lblremainings1 = getControl("lblremainings1");
                // Remaining validation time in seconds; a positive value reveals the
                // remaining-time panel, with 75 shown as 1 min 15 s and anything under 60 hiding
                // the minute panel.
                Integer validateTimeRemaining =
                        (Integer) data.get("validateTimeRemaining");
                if (validateTimeRemaining != null && validateTimeRemaining > 0) {
                    statusControlDisplay("hasValidateTimeRemaining");
                    String minute = String.valueOf(validateTimeRemaining / 60);
                    String second = String.valueOf(validateTimeRemaining % 60);
                    lblremainingm1.setText(minute);
                    lblremainings1.setText(second);
                    if ("0".equalsIgnoreCase(minute)) {
                        this.getView().setVisible(false, "flexmini1");
                    }

                }
            }
        }
    }


    /**
     * 计算进度条
     *
     * @param evt 进度事件
     */
    @SuppressWarnings("unchecked")
    private void dealOnProgress(final ProgressEvent evt) {
        // A cached "result" entry means the job has finished and only its figures are shown;
        // without it the "processing" entry drives live progress.
        final IHRAppCache cache = HRAppCache.get("hies");
        Map<String, Object> result =
                cache.get(MethodUtil.getTaskCachePath(getTaskPKId(), ImportCacheKeyType.IMPORT, "result"), Map.class);
        if (result != null) { // 单据导入逻辑处理完毕，该阶段仅做数据的查询以及界面的字段赋值工作
            Boolean sysTerminator = (Boolean) result.get("sysTerminator");
            // A system termination flag shows an error notice but still falls through to the
            // normal final display.
            if (Boolean.TRUE.equals(sysTerminator)) {
                this.getView().showErrorNotification(ResManager.loadKDString("\u5f15\u5165\u8fc7\u7a0b\u5904\u7406\u5f02\u5e38\uff01\u8bf7\u8054\u7cfb\u7ba1\u7406\u5458\u3002",
                        "HREntryImportStartPlugin_1", "hrmp-hies-entry", new Object[0]));
            }
            evt.setProgress(99);
            String userHasTerminator = (String) result.get("userHasTerminator");
            LOGGER.info("dealOnProgress.result != null");
            // The import bar is stopped before the final layout; the string "true" in
            // userHasTerminator selects the terminated layout, and anything else, including a
            // missing value, selects the finished one.
            stopProcesser(INSTORE);
            if ("true".equals(userHasTerminator)) {
                statusControlDisplay(TERMINATOR);
            } else {
                statusControlDisplay(FINISHED);
            }
            displayResultData(result);
            Object needReport = result.get("needReport");
            Object entryKey = result.get("entryKey");
            // When the result names an entry key, that control of the parent form is refreshed and
            // the change is pushed to the client, so imported rows appear there.
            if (Objects.nonNull(entryKey)) {
                getView().getParentView().updateView(entryKey.toString());
                getView().sendFormAction(getView().getParentView());
            }
            // needReport goes through String.valueOf, so a missing value becomes "null" and counts
            // as false, which hides a failure panel instead of showing the error-report button.
            if (Boolean.parseBoolean(String.valueOf(needReport))) {
                this.getView().setVisible(Boolean.TRUE, "btndownerror");
            } else {
                this.getView().setVisible(Boolean.FALSE, "flefail2");
            }
        } else { // 进度条实时刷新
            Map<String, Object> data =
                    cache.get(MethodUtil.getTaskCachePath(getTaskPKId(), ImportCacheKeyType.IMPORT, "processing"), Map.class);
            if (data == null) {
                return;
            }

            // A missing progress value counts as 0, and 100 or more is held at 99 until the result
            // entry appears.
            Integer progress = (Integer) data.get("progress");
            if (progress == null) {
                progress = 0;
            }
            if (progress >= 100) {
                progress = 99;
            }
            evt.setProgress(progress);
            displayInfo(data);
        }
    }

    @Override
    public void onProgress(final ProgressEvent evt) {
        // Routes each tick by the bar's key; any exception from either handler is logged and shown
        // as a generic notice, so a malformed cache value does not break the event.
        ProgressBar source = (ProgressBar) evt.getSource();
        try {
            if (PROGRESSBARAPVALI.equalsIgnoreCase(source.getKey())) {
                dealOnProgressForVali(evt);
            } else if (PROGRESSBARAP.equalsIgnoreCase(source.getKey())) {
                dealOnProgress(evt);
            }
        } catch (Throwable e) {
            LOGGER.error("dealOnProgress_exception.", e);
            this.getView().showErrorNotification(ResManager.loadKDString("\u8fdb\u5ea6\u5c55\u793a\u5904\u7406\u5f02\u5e38\uff01\u8bf7\u8054\u7cfb\u7ba1\u7406\u5458\u3002",
                    "HREntryImportStartPlugin_2", "hrmp-hies-entry", new Object[0]));
        }
    }

    @SuppressWarnings("unchecked")
    private void displayInfo(final Map<String, Object> data) {
        // Updates the percent label from the same progress value the bar received, with a missing
        // value shown as 0%.
        Integer progress = (Integer) data.get("progress");
        if (progress == null) {
            progress = 0;
        }
        final Label lblprogress = getControl("lblprogress");
        lblprogress.setText(progress + "%");
        final String finishedBillCount = (String) data.get("finishedBillCount");
        final String totalBillCount = (String) data.get("totalRowCount");

        // Once at least one bill is stored, the page switches to INSTORE if it is not already
        // there and shows finished over total, for example "(40/200)".
        if (kd.bos.dataentity.utils.StringUtils.isNotBlank(finishedBillCount) && Integer.parseInt(finishedBillCount) > 0) {
            String status = getPageCache().get(CURRENT_STATUS);
            if (!INSTORE.equalsIgnoreCase(status)) { // 待入库状态
                statusControlDisplay(INSTORE);
            }
            Label lblinstorevalue = getControl("lblinstorevalue");
            lblinstorevalue.setText("(" + finishedBillCount.concat("/").concat(totalBillCount)
                    + ")");
        }
        final Label lblremainingm = getControl("lblremainingm");
        final Label lblremainings = getControl("lblremainings");
        // Remaining time in seconds: 75 shows 1 min 15 s, and values under 60 hide the minute
        // panel.
        final Integer timeRemaining = (Integer) data.get("timeRemaining");
        if (timeRemaining != null && timeRemaining > 0) {
            statusControlDisplay("hasTimeRemaining");
            final String minute = String.valueOf(timeRemaining / 60);
            final String second = String.valueOf(timeRemaining % 60);
            lblremainingm.setText(minute);
            lblremainings.setText(second);
            if ("0".equalsIgnoreCase(minute)) {
                this.getView().setVisible(false, "flexmini");
                if ("0".equals(second)) {
                    lblremainings.setText("1");
                }
            }

        }
        // Keeps the latest total from the processing entry in the page cache under totalBillCount.
        getView().getPageCache().put("totalBillCount", totalBillCount);
    }

    /**
     * 删除上传的附件
     */
    private void removeAttachmentPanel(final IFormView view) {
        // Removes only the first attachment; an empty panel is left untouched.
        final AttachmentPanel attachmentPanel = view.getControl("fileupload");
        final List<Map<String, Object>> attachmentData = attachmentPanel.getAttachmentData();
        if (attachmentData.size() > 0) {
            attachmentPanel.remove(attachmentData.get(0));
        }
    }

    /**
     * Fills the final result panels from the job's result map: the elapsed time, the success,
     * failure and total counts, and, after a termination, the processed versus unprocessed split.
     */
    private void displayResultData(final Map<String, Object> result) {
        Label lblespensem2 = getControl("lblespensem2");
        Label lblespenses2 = getControl("lblespenses2");
        Label lblespensem1 = getControl("lblespensem1");
        Label lblespenses1 = getControl("lblespenses1");
        String userEndTime = (String) result.get("userEndTime");
        // userEndTime is an epoch-millisecond string; without it no end time or elapsed time is
        // shown.
        if (kd.bos.dataentity.utils.StringUtils.isNotBlank(userEndTime)) {
            Date endTime = new Date(Long.parseLong(userEndTime));
            Label lblendtime1 = getControl("lblendtime1");
            lblendtime1.setText(HRDateTimeUtils.defaultDateString(endTime));
            Long starttime = (Long) getModel().getValue("starttime");
            // Elapsed time is measured from the start click; 800 ms truncates to 0 s, which is
            // displayed as 1 so a finished import never reads as zero seconds, and the minute
            // panel is hidden whenever the minute part is 0.
            long elapsed = endTime.getTime() - starttime;
            if (kd.bos.dataentity.utils.StringUtils.isNotBlank(Long.valueOf(elapsed))) {
                elapsed = elapsed / 1000;
                String minute = String.valueOf(elapsed / 60);
                String second = String.valueOf(elapsed % 60);
                if (HRStringUtils.equals("0", minute)) {
                    this.getView().setVisible(false, "flexmini3", "lblresultstatics56");
                }
                lblespensem2.setText(minute);
                lblespensem1.setText(minute);
                if (HRStringUtils.equals("0", second)) {
                    lblespenses1.setText("1");
                    lblespenses2.setText("1");
                } else {
                    lblespenses1.setText(second);
                    lblespenses2.setText(second);
                }
            }
        }

        // Counts arrive as raw values and are converted with String.valueOf; failures are total
        // minus successes, so 100 total with 92 successes shows 8 failed.
        String successedBillCount = String.valueOf(result.get("successedBillCount"));
        String totalBillCount = String.valueOf(result.get("totalBillCount"));
        int lostCount =
                Integer.parseInt(totalBillCount) - Integer.parseInt(successedBillCount == null ? "0" : successedBillCount);
        Label lblsuccesscount = getControl("lblsuccesscount2");
        Label lblfailcount = getControl("lblfailcount2");
        Label lbtotalcount = getControl("lbtotalcount2");
        if (HRStringUtils.isNotEmpty(successedBillCount) && HRStringUtils.isNotEmpty(totalBillCount)) {
            lblsuccesscount.setText(successedBillCount);
            lblfailcount.setText(String.valueOf(lostCount));
            lbtotalcount.setText(totalBillCount);
        }

        String finishedBillCount =
                String.valueOf(result.get("finishedBillCount"));
        String userHasTerminator =
                (String) result.get("userHasTerminator");

        // After a user termination, failures are counted only among processed bills and
        // unprocessed bills are shown apart; for example total 100, finished 60, successes 55
        // gives 5 failed and 40 unprocessed.
        if ("true".equals(userHasTerminator)) {// 任务终止后状态显示
            statusControlDisplay(TERMINATOR);
            // A zero success count hides the success section of the terminated layout.
            if (HRStringUtils.isNotEmpty(successedBillCount) && HRStringUtils.equals(successedBillCount, "0")) {
                this.getView().setVisible(false, "flexpanelap161");
            }
            successedBillCount = Optional.ofNullable(successedBillCount)
                    .orElse("0");
            int errorCount =
                    Integer.parseInt(finishedBillCount) - Integer.parseInt(successedBillCount);
            // With no failed bills among those processed, the failure section is hidden instead of
            // showing 0.
            if (errorCount == 0) {
                this.getView().setVisible(false, "flexpanelap1611");
            } else {
                lblfailcount.setText(String.valueOf(errorCount));
            }
            Label lblterminatorcount = getControl("lblterminatorcount");
            Label lbtotalcount1 = getControl("lbtotalcount1");
            lbtotalcount1.setText(totalBillCount);
            int unprocessedCount = Integer.parseInt(totalBillCount)
                    - Integer.parseInt(finishedBillCount);
            lblterminatorcount.setText(String.valueOf(unprocessedCount));
        }
    }

    @Override
    public void beforeClosed(final BeforeClosedEvent event) {
        try {
            ImportFileUtil.deleteLocalTempFile((String) getModel().getValue("filelocalpath"));
        } catch (Throwable e) {
            LOGGER.error(e);
        }
    }

    @Override
    public void confirmCallBack(final MessageBoxClosedEvent messageboxclosedevent) {
        super.confirmCallBack(messageboxclosedevent);
        // Only the template-check message box triggers the cleanup; other confirm callbacks are
        // left to the superclass.
        if (messageboxclosedevent.getCallBackId().equalsIgnoreCase(CHECK_TEMPLATE_CALLBACK)) {
            // 模板校验错误，删除附件
            removeAttachmentPanel(getView());
        }
    }

    /**
     * Stops the import bar for INSTORE and the validation bar for VALIDATE; any other value does
     * nothing.
     */
    private void stopProcesser(final String type) {
        if (INSTORE.equals(type)) {
            final ProgressBar bar = getView().getControl(PROGRESSBARAP);
            // 停止进度条
            bar.stop();
        } else if (VALIDATE.equals(type)) {
            final ProgressBar bar = getView().getControl(PROGRESSBARAPVALI);
            // 停止进度条
            bar.stop();
        }
    }

    /**
     * Switches panel visibility for a stage; the main stages also save their name under
     * currentStatus in the page cache, which other handlers compare against, while the helper
     * types only toggle sub-panels.
     */
    private void statusControlDisplay(final String type) {
        LOGGER.info("statusControlDisplay=" + type);
        switch (type) {
            // Full reset: progress labels cleared, upload and result sub-panels shown, state and
            // remaining-time panels hidden, mode radios enabled with concurrent selected, server
            // URL cleared and the attachment removed.
            case INIT:
                // 初始化
                Label lblprogress = getControl("lblprogress");
                lblprogress.setText("0%");
                Label lblinstorevalue = getControl("lblinstorevalue");
                lblinstorevalue.setText("");
                Label lblvalidateprocess1 = getControl("lblvalidateprocess1");
                lblvalidateprocess1.setText("");
                Label lblvalidateprocess2 = getControl("lblvalidateprocess2");
                lblvalidateprocess2.setText("0%");
                this.getView().setVisible(Boolean.TRUE, "flefleupload", "lblremainingtip",
                        "lblremainingtip1", "flexmini", "flexmini2", "flexmini3", "flexmini4",
                        "flefail1", "flefail2", "flefailed", "flefail3", "flesuccess1",
                        "flesuccess2", "flesuccess3");
                this.getView().setVisible(Boolean.FALSE, "flestate", "fleremaintime",
                        "lblinstorevalue", "fleremaintime1");
                this.getView().setEnable(Boolean.TRUE, "radserial", "radconcurrent");
                getModel().setValue("model", CONCURRENT);
                getModel().setValue(FILE_SERVER_URL, "");
                this.removeAttachmentPanel(getView());
                this.getPageCache().put(CURRENT_STATUS, INIT);
                break;
            // Upload finished: shows the state area with the start and re-upload buttons and hides
            // all later stage panels.
            case UPLOAD:
                // 上传完成
                this.getView().setVisible(Boolean.TRUE, "flestate", "flefinishedupload",
                        "btndownstep", "btnreupload", "btnstart");
                this.getView().setVisible(Boolean.FALSE, "flefleupload", "fleselectmodel",
                        "flevalidata", "flevalidata2", "fleinstore", "flestop", "flefinished",
                        "btnupstep", "btnstop", "btnbackground", "btndownerror", "btndownall",
                        "flevalidatefail");
                getPageCache().put(CURRENT_STATUS, UPLOAD);
                break;
            case SELECT_MODEL:
                // 选择模式
                this.getView().setVisible(Boolean.TRUE, "flestate", "fleselectmodel", "btnupstep",
                        "btnstart");
                this.getView().setVisible(Boolean.FALSE, "flefleupload", "flefinishedupload",
                        "flevalidata", "flevalidata2", "fleinstore", "flestop", "flefinished",
                        "btndownstep", "btnstop", "btnbackground", "flevalidatefail",
                        "btndownerror", "btndownall", "btnreupload");
                getPageCache().put(CURRENT_STATUS, SELECT_MODEL);
                String needRelationInStore =
                        this.getPageCache().get("needRelationInStore");
                // When the page cache says the import needs a related store, the mode is forced to
                // serial and the radios are disabled so it cannot be changed back.
                if ("true".equals(needRelationInStore)) {
                    this.getView().setEnable(Boolean.FALSE, "radserial", "radconcurrent");
                    this.getModel().setValue("model", "serial");
                }
                break;
            case VALIDATE:
                // 校验状态
                String model = (String) this.getModel().getValue("model");
                String canSee =
                        CONCURRENT.equalsIgnoreCase(model) ? "flevalidata" : "flevalidata2";
                String canNotSee =
                        CONCURRENT.equalsIgnoreCase(model) ? "flevalidata2" : "flevalidata";
                this.getView().setVisible(Boolean.TRUE, "flestate", canSee, "btnstop",
                        "btnbackground");
                this.getView().setVisible(Boolean.FALSE, "flefleupload", "flefinishedupload",
                        "fleselectmodel", "fleinstore", canNotSee, "flestop", "flefinished",
                        "btndownstep", "btnupstep", "btnstart", "flevalidatefail", "btndownerror",
                        "btndownall", "btnreupload");
                getPageCache().put(CURRENT_STATUS, VALIDATE);
                // Only in non-concurrent mode does this stage start the import bar, after
                // resetting it to 0.
                if (!CONCURRENT.equalsIgnoreCase(model)) { // 串行时此时才允许校验进度条开始逻辑处理
                    startProcesser();
                }
                break;
            // Storing stage: shows the store panel, its count label and the stop and background
            // buttons, and hides upload, mode and validation controls.
            case INSTORE:
                // 待入库状态
                this.getView().setVisible(Boolean.TRUE, "flestate", "fleinstore", "btnstop",
                        "btnbackground", "lblinstorevalue");
                this.getView().setVisible(Boolean.FALSE, "flefleupload", "flefinishedupload",
                        "fleselectmodel", "flevalidata", "flevalidata2", "flestop", "flefinished",
                        "btndownstep", "btnupstep", "btnstart", "flevalidatefail", "btndownerror",
                        "btndownall", "btnreupload");
                getPageCache().put(CURRENT_STATUS, INSTORE);
                break;
            case FINISHED:
                // 完成状态
                this.stopProcesser(VALIDATE);
                this.stopProcesser(INSTORE);
                this.getView().setVisible(Boolean.TRUE, "flestate", "flefinished", "btndownall",
                        "btnreupload", "flefinished2");
                this.getView().setVisible(Boolean.FALSE, "flefleupload", "flefinishedupload",
                        "fleselectmodel", "flevalidata", "flevalidata2", "flestop", "fleinstore",
                        "btndownstep", "btnupstep", "btnstart", "flevalidatefail", "btnstop",
                        "btnbackground", "flefailed");
                getPageCache().put(CURRENT_STATUS, FINISHED);
                break;
            case TERMINATOR:
                // 终止
                this.stopProcesser(VALIDATE);
                this.stopProcesser(INSTORE);
                this.getView().setVisible(Boolean.TRUE, "flestate", "flestop", "btnreupload",
                        "btndownall");
                this.getView().setVisible(Boolean.FALSE, "flefleupload", "flefinishedupload",
                        "fleselectmodel", "flevalidata", "flevalidata2", "flefinished", "fleinstore",
                        "btndownstep", "btnupstep", "btnstart", "flevalidatefail", "btnstop",
                        "btnbackground", "btndownerror");
                getPageCache().put(CURRENT_STATUS, TERMINATOR);
                break;
            // Validation failed: shows the failure panel with error and full downloads plus
            // re-upload, and leaves the bars as the caller set them.
            case VALIDATE_FAILED:
                // 校验失败
                this.getView().setVisible(Boolean.TRUE, "flestate", "btndownerror", "btndownall",
                        "btnreupload", "flevalidatefail");
                this.getView().setVisible(Boolean.FALSE, "flefleupload", "flefinishedupload",
                        "fleselectmodel", "flevalidata", "flevalidata2", "flestop", "fleinstore",
                        "btndownstep", "btnupstep", "btnstart", "flefinished2", "btnstop",
                        "btnbackground", "flefailed", "flefinished");
                getPageCache().put(CURRENT_STATUS, VALIDATE_FAILED);
                break;
            // Helper types below leave currentStatus unchanged and only pick which result
            // sub-panels and remaining-time displays are visible.
            case "noSuccessBill":
                this.getView().setVisible(Boolean.TRUE, "flefail1", "flefail2", "flefailed",
                        "flefail3");
                this.getView().setVisible(Boolean.FALSE, "flesuccess1", "flesuccess2", "btndownall",
                        "flefinished2", "flesuccess3");
                break;
            case "nofailBill":
                this.getView().setVisible(Boolean.TRUE, "flesuccess1", "flesuccess2", "flesuccess3");
                this.getView().setVisible(Boolean.FALSE, "flefail1", "flefail2", "flefail3",
                        "btndownerror", "btndownall");
                break;
            case "hasTimeRemaining":
                this.getView().setVisible(Boolean.TRUE, "fleremaintime");
                this.getView().setVisible(Boolean.FALSE, "lblremainingtip");
                break;
            case "hasValidateTimeRemaining":
                this.getView().setVisible(Boolean.TRUE, "fleremaintime1");
                this.getView().setVisible(Boolean.FALSE, "lblremainingtip1");
                break;
            default:
                break;
        }
    }

    /**
     * The bar is reset to 0 before starting, so a bar used earlier does not resume from an old
     * percent.
     */
    private void startProcesser() {
        // 串行模式，进度条开始
        final ProgressBar bar = getView().getControl(PROGRESSBARAP);// 获取进度条
        // reset progessbar
        bar.setPercent(0);
        bar.start();
    }


    /**
     * Reads only the header rows of the workbook through a SAX handler, sums sheet row counts from
     * each dimension element, then sends the header rows to the entry service for validation.
     */
    private void checkTemplate(String localPath) throws Exception {
        // A one-element array lets the anonymous handler add to the total, since captured locals
        // cannot be reassigned.
        final int[] totalRow = {0};
        File file = new File(localPath);
        Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
        String formId = (String) params.get("formId");
        String entryKey = ExportEntryDataHelper.getEntryKey(params);
        boolean hasMergeColumn = getHasMergeColumn();
        List<String> effectSheetList = new ArrayList<>(1);
        Map<Integer, Collection<String>> templateValidaterParams = new HashMap<>();
        try {
            new EntryExcelReader(null).read(file, new ExcelImportSheetHandler() {
                // Header depth the check reads: 16 rows when the entry has a merged column,
                // otherwise 15.
                private final int parseCount = hasMergeColumn ? 16 : 15;
                private final Pattern upperCasePattern =
                        java.util.regex.Pattern.compile("[A-Z]");

                // Empty rows are kept so row numbers in the validation map match the sheet's real
                // row positions.
                protected boolean isSkipEmptyRow() {
                    return false;
                }

                @Override
                public void startElement(final String uri, final String localName, final String name,
                                         final Attributes attributes) throws SAXException {
                    int curRowNum = this.getRowHolder().getRowNum();
                    // Reaching a row at or past the limit throws the "999" error, which ends the
                    // read early and is swallowed below; later sheets are then not read.
                    if (curRowNum < parseCount) {
                        super.startElement(uri, localName, name, attributes);

                        // The dimension ref holds the sheet's used range, for example "A1:H120";
                        // the part after the colon, with uppercase letters removed, gives 120
                        // rows, while a ref without a colon adds nothing.
                        if ("dimension".equals(name)) {
                            String dimensionRef = attributes.getValue("ref");
                            if (!dimensionRef.contains(":")) {
                                return;
                            }
                            String rowCountStr = dimensionRef.substring(dimensionRef.indexOf(":") + 1).toUpperCase();
                            int sheetRowCount =
                                    Integer.parseInt(upperCasePattern.matcher(rowCountStr).replaceAll(""));
                            totalRow[0] += sheetRowCount;
                        }
                    } else {
                        throw new KDBizException(new ErrorCode("999", ""));
                    }
                }

                @Override
                public void handleRow(SheetHandler.ParsedRow row) {
                    // The first row of each sheet reached records that sheet's name; the first
                    // recorded name is the sheet sent for validation.
                    if (row.getRowNum() == 0) {
                        effectSheetList.add(this.getCurrentSheetName());
                    }
                    if (row.getRowNum() < parseCount) {
                        // Cell values of each header row are stored by row number, forming the
                        // payload the remote template check receives.
                        templateValidaterParams.put(row.getRowNum(), row.getData().values());
                    }
                }

                @Override
                public void endElement(final String uri, final String localName, final String name)
                        throws SAXException {
                    if (this.getRowHolder().getRowNum() < parseCount) {
                        super.endElement(uri, localName, name);
                    }
                }

                @Override
                public void endDocument() {
                    // Marks the reader as interrupted once a document ends.
                    this.setInterrupt(true);
                }
            });
        } catch (KDBizException kdBizException) {
            // Only the deliberate "999" stop is ignored; any other error is wrapped and rethrown,
            // so upload shows the template-error message.
            if (!kdBizException.getErrorCode().getCode().equals("999")) {
                throw new Exception(kdBizException);
            }
        }
        // Data rows are the summed sheet rows minus the header rows, 6 with a merged column and 5
        // without; "A1:H120" without merge gives 115.
        int total = hasMergeColumn ? totalRow[0] - 6 : totalRow[0] - 5;
        getModel().setValue("totalrow", total);
        FormShowParameter showParameter = getView().getFormShowParameter();
        String importPlugin = showParameter.getCustomParam("importPlugin");
        String extParam = (String) getModel().getValue("extparam");
        String pageId = showParameter.getCustomParam("pageId");
        String routeAppId = MethodUtil.getRouteAppId(getView().getFormShowParameter().getServiceAppId());
        // If no sheet name was recorded, get(0) throws before the call, and upload handles that
        // like any other template failure.
        Result result = (Result) DispatchServiceHelper.invokeService("kd.hrmp.hies.entry.servicehelper",
                routeAppId,
                IEntryService.class.getSimpleName(), "entryTemplateValidate",
                effectSheetList.get(0), formId, entryKey, pageId, hasMergeColumn, importPlugin, extParam,
                getDefaultBaseinfoformat(), templateValidaterParams);
        // A failed validation becomes an exception carrying the service message, so
        // effectSheetNames is only stored for a file that passed.
        if (!result.isSuccess()) {
            throw new Exception(result.getMsg());
        }
        getPageCache().put("effectSheetNames", JSONObject.toJSONString(effectSheetList));
    }

    /**
     * Asks the export helper whether the entry has a merged column, using the form id, the derived
     * entry key and the parent page's view loaded without plugins.
     */
    private boolean initHasMergeColumn() {
        Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
        String formId = (String) params.get("formId");
        String parentPageId = (String) params.get("pageId");
        IFormView parentView = getView().getViewNoPlugin(parentPageId);
        String entryKey = ExportEntryDataHelper.getEntryKey(params);
        return ExportEntryDataHelper.hasMergeColumn(entryKey, formId, parentView, this.getDefaultBaseinfoformat(), new HashMap<>());
    }

    private String getDefaultBaseinfoformat() {
        // Fixed base-info format passed to every template download, template check and job.
        return "number_name";
    }

    /**
     * Works out the merge-column flag once per page and keeps it in the page cache as a string;
     * "true" (any case) means true, any other stored value means false.
     */
    private boolean getHasMergeColumn() {
        String cachedValue = getPageCache().get("hasMergeColumn");
        if (StringUtils.isEmpty(cachedValue)) {
            cachedValue = String.valueOf(this.initHasMergeColumn());
            getPageCache().put("hasMergeColumn", cachedValue);
        }
        if ("true".equalsIgnoreCase(cachedValue)) {
            return true;
        } else {
            return false;
        }
    }
}
