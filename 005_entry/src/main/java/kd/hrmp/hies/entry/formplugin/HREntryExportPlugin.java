/*
 * Runs the dialog for exporting an entry grid to Excel and shows the export's progress. When the
 * dialog opens, it stores its page id as the task id, counts the rows to export and builds the
 * file name. It then starts the export service on a pool thread. Each tick of the progress bar
 * reads the shared "hies" cache under paths built from that task id. A "stop" status closes the
 * dialog, a result map ends the export and starts the download, and otherwise the latest progress
 * is shown. The cancel button only writes the stop status, which the next tick acts on.
 */
package kd.hrmp.hies.entry.formplugin;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import kd.bos.attachment.DisposableUrlParam;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.cache.IHRAppCache;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hies.common.constant.ImportCacheKeyType;
import kd.hr.hies.common.util.MethodUtil;
import kd.hrmp.hies.entry.business.ExportEntryDataHelper;
import kd.hrmp.hies.entry.mservice.api.IEntryService;

public class HREntryExportPlugin extends AbstractFormPlugin implements ProgresssListener {
	private static final Log LOGGER = LogFactory.getLog(HREntryExportPlugin.class);

	/**
	 * Page-cache key under which the task id, the dialog's own page id, is kept.
	 */
	private final String HR_EXP_ENTRY_TASKID = "hr_exp_entry_taskId";

	private static final String KEY_PROGRESSBAR = "progressbarap";

	@Override
	public void onProgress(ProgressEvent progressEvent) {
        //进度条展示
		dealOnProgress(progressEvent);
	}

	/**
	 * 对 进度条进行处理
	 *
	 * @param evt
	 */
	private void dealOnProgress(ProgressEvent evt) {
		IHRAppCache cache = HRAppCache.get("hies");
		Map<String, Object> result = cache.get(MethodUtil.getTaskCachePath(getExpTaskId(), ImportCacheKeyType.EXPORT, "result"), Map.class);
		String status = cache.get(MethodUtil.getTaskCachePath(getExpTaskId(), ImportCacheKeyType.EXPORT, "status"), String.class);

		// Stop is checked before the result, so a cancel wins even if a result is already cached.
		if ("stop".equals(status)) {
			getView().close();
			cache.remove(MethodUtil.getTaskCachePath(getExpTaskId(), ImportCacheKeyType.EXPORT, "status"));
		}else if(result != null){
			// Progress reaches 100 and the bar stops only in the branch below, when the elapsed
			// time is positive.
			evt.setProgress(99);

			String msg = String.format(ResManager.loadKDString("引出成功，总计%1$s条数据", "HREntryExportPlugin_1", "hrmp-hies-entry",new Object[]{}), result.get("total"));
			int timeRemaining = Integer.parseInt(String.valueOf(result.get("timeRemaining")));
			// A zero elapsed time is raised to 1 so the label reads "1秒" rather than only the
			// prefix.
			if (timeRemaining == 0) {
				timeRemaining = 1;
			}
			if (timeRemaining > 0) {
				// For example, 125 seconds gives 2 minutes and 5 seconds ("2分5秒"), and 120 gives
				// "2分" because zero seconds are left out.
				int minute = timeRemaining / 60;
				int second = timeRemaining % 60;
				StringBuilder sb = new StringBuilder();
				sb.append( ResManager.loadKDString("共耗时：", "HREntryExportPlugin_4", "hrmp-hies-entry",new Object[]{}));
				if (minute > 0) {
					sb.append(minute).append(
							ResManager.loadKDString("分", "HREntryExportPlugin_3", "hrmp-hies-entry",new Object[]{}));
				}
				if (second > 0) {
					sb.append(second).append(
							ResManager.loadKDString("秒", "HREntryExportPlugin_5", "hrmp-hies-entry",new Object[]{}));
				}
				Label remainingTime = getView().getControl("remainingtime");
				remainingTime.setText(sb.toString());
				evt.setProgress(100);
				ProgressBar bar = getView().getControl(KEY_PROGRESSBAR);
				bar.stop();
			}

			Label mainTitle = this.getView().getControl("maintitle");
			mainTitle.setText(msg);

			this.getView().setVisible(true, "close");
			this.getView().setVisible(false, "btncancel");

			String url = String.valueOf(result.get("url"));
            /**
             * 生成的路径无法直接下载
             * 需要使用一次url，才能直接下载
             * */
			DisposableUrlParam param = new DisposableUrlParam();
			param.setEntityNum(this.getView().getEntityId());
			param.setPath(url);
			param.setPermItem("4730fc9f000004ae");
			param.setPkId(0L);
			url = AttachmentServiceHelper.genCustomAttachUrl(param);


			//设置导出文件按钮的文本链接
			initDownLoadFileText();
			// Keeps the one-time URL in the model so a later click on the file name downloads it
			// again.
			this.getModel().setValue("exportfilenameurl", url);
			// Removing both entries makes later ticks fall into the last branch, find no progress
			// data and do nothing, so the download is not repeated.
			cache.remove(MethodUtil.getTaskCachePath(getExpTaskId(), ImportCacheKeyType.EXPORT, "processing"));
			cache.remove(MethodUtil.getTaskCachePath(getExpTaskId(), ImportCacheKeyType.EXPORT, "result"));

			if (HRStringUtils.isNotEmpty(url)) {
				this.getView().download(url);
				this.getView().updateView();
			}
			Label progressLab = this.getView().getControl("progress");
			progressLab.setText("100%");
		}else{
			Map<String, Object> data = cache.get(MethodUtil.getTaskCachePath(getExpTaskId(), ImportCacheKeyType.EXPORT, "processing"), Map.class);
			if (null != data) {
				// The cast expects the progress value to be stored as an Integer.
				int progress = (int) data.get("progress");
				Label progressLab = this.getView().getControl("progress");
				progressLab.setText(progress + "%");
				evt.setProgress(progress);
			}
		}
	}

	/**
	 * Enables the file-name label and gives it a colour through control metadata, so it can be
	 * clicked for a download.
	 */
	private void initDownLoadFileText() {
		this.getView().setEnable(true, "exportfilename");
		Map<String, Object> map = new HashMap<>();
		map.put("fc", "#5582F3");
		this.getView().updateControlMetadata("exportfilename", map);
	}


	@Override
	public void registerListener(EventObject eventObject) {
		super.registerListener(eventObject);
		// Without this listener onProgress never fires, and the dialog never shows progress or
		// completion.
		ProgressBar progressbar = this.getControl(KEY_PROGRESSBAR);
		progressbar.addProgressListener(this);
		this.addClickListeners("btncancel", "close","exportfilename");
	}

	private void startBar() {

		ProgressBar bar = this.getView().getControl(KEY_PROGRESSBAR);
		bar.start();

	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		String key = ((Control) evt.getSource()).getKey();
		// Only sets the flag; the dialog closes on the next progress tick in dealOnProgress.
		if ("btncancel".equals(key)) {
			IHRAppCache cache = HRAppCache.get("hies");
			cache.put(MethodUtil.getTaskCachePath(getExpTaskId(), ImportCacheKeyType.EXPORT, "status"), "stop");
			String msg = ResManager.loadKDString("终止成功", "HREntryExportPlugin_2", "hrmp-hies-entry",new Object[]{});
			this.getView().showSuccessNotification(msg);
		}else if ("exportfilename".equals(key)){
			// The URL is set only after completion, so before then this downloads whatever the
			// field holds.
			String url = (String)this.getModel().getValue("exportfilenameurl");
			this.getView().download(url);
		}
	}


	@Override
	public void afterCreateNewData(EventObject e) {
		// 初始化 taskId
		setExpTaskId();
		// Until the export ends, only cancel is shown and the file name cannot be clicked.
		this.getView().setVisible(false, "close");
		this.getView().setVisible(true,"btncancel");
		this.getView().setEnable(false, "exportfilename");
		startBar();

		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		String entryKey = ExportEntryDataHelper.getEntryKey(customParams);
		EntryGrid grid = this.getView().getParentView().getControl(entryKey);
		// The parent view is fetched without its plugins and is used only to read its model.
		IFormView parentView = MethodUtil.getViewNoPlugin(this.getView().getFormShowParameter().getParentPageId());
        //总数先定为页面的entry总行数
		int totalRow = parentView.getModel().getEntryRowCount(entryKey);

		// 存在选中的分录行时，总数取选中行数
		if(grid.getEntryState().getSelectedRows().length > 0){
			totalRow = grid.getEntryState().getSelectedRows().length;
		}
		// 设置导出文件名称
		Label exportFileName = this.getView().getControl("exportfilename");
		String sheetName = ExportEntryDataHelper.getEntryName(ExportEntryDataHelper.getEntryKey(customParams),parentView.getModel());
		// The file name is the parent entity's display name, "_" and the entry name, e.g.
		// "Staff_Education" becomes "Staff_Education.xlsx".
		String downLoadFileName = parentView.getModel().getDataEntityType().getDisplayName().getLocaleValue() + "_" + sheetName;
		exportFileName.setText(downLoadFileName + ".xlsx");


		final Map<String, Object> params = Maps.newHashMapWithExpectedSize(16);
		// The service gets the same task id that dealOnProgress uses to build its cache paths.
		params.put("taskPkId", getExpTaskId());
		params.put("totalRow", totalRow);
		params.put("sheetName", sheetName);
		params.put("downLoadFileName",downLoadFileName);
		params.put("customParams",JSONObject.toJSONString(customParams));
		params.put("pageId", this.getView().getFormShowParameter().getParentPageId());
		params.put("requestContext",SerializationUtils.toJsonString(RequestContext.get()));
		LOGGER.info("startExportExcel_");

		// The live context is captured here for trace syncing on the worker thread, apart from its
		// serialized copy in params.
		final RequestContext requestContext = RequestContext.get();
		String routeAppId = MethodUtil.getRouteAppId(getView().getFormShowParameter().getServiceAppId());
		// The timestamp suffix gives each run its own task name.
		ThreadPools.executeOnce("startExportExcel_"+ System.currentTimeMillis(), new Runnable() {

			@Override
			public void run() {
				MethodUtil.syncRequestTraceId(requestContext);
				try {
					// Waits one second before the call; an interrupt is only logged and the
					// service is still invoked.
					TimeUnit.MILLISECONDS.sleep(1000L);
				} catch (InterruptedException interruptedException) {
					HREntryExportPlugin.LOGGER.warn(interruptedException.getMessage());
				}
				LOGGER.info("before_invokeService_startExportExcel");
				DispatchServiceHelper.invokeService(
						"kd.hrmp.hies.entry.servicehelper",
						routeAppId,
						IEntryService.class.getSimpleName(),
						"startExportExcel",
						new Object[]{params});
			}
		});

	}

	private String getExpTaskId() {
		// Returns null until setExpTaskId has run in afterCreateNewData.
		return this.getView().getPageCache().get(HR_EXP_ENTRY_TASKID);
	}

	private void setExpTaskId() {
		this.getView().getPageCache().put(HR_EXP_ENTRY_TASKID, this.getView().getPageId());
	}
}
