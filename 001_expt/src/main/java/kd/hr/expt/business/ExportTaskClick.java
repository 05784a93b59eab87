/*
 * Handles a click on a background export job: if the job's cached result names a generated file,
 * downloads it on the page that started the export, otherwise shows a still-generating tip there.
 */
package kd.hr.expt.business;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IFormView;
import kd.bos.mvc.SessionManager;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.url.UrlService;
import kd.hr.expt.common.enu.HiesExportRes;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hies.common.constant.ImportCacheKeyType;
import kd.hr.hies.common.util.MethodUtil;

/**
 * 点击后台引出任务：任务已完成时在发起页面下载引出文件，否则提示仍在生成
 */
public class ExportTaskClick {

    public void click(String formId, JobFormInfo jobFormInfo) {
        IFormView parentView = SessionManager.getCurrent().getView(jobFormInfo.getParentPageId());
        // If the initiating page is no longer in the session, the click does nothing.
        if (parentView == null) {
            return;
        }
        String taskPkId = (String) jobFormInfo.getParams().get("taskPkId");
        Map<String, String> result = HRAppCache.get("hies")
                .get(MethodUtil.getTaskCachePath(taskPkId, ImportCacheKeyType.EXPORT, "result"), Map.class);
        // The file counts as ready only when the cached result exists and holds a non-blank
        // filePatch.
        if (result != null && StringUtils.isNotBlank(result.get("filePatch"))) {
            parentView.download(UrlService.getAttachmentFullUrl(result.get("filePatch")));
        } else {
            parentView.showTipNotification(ResManager.loadKDString("文件在努力生成中，请稍等片刻再操作。",
                    HiesExportRes.ExportTaskClick_0.resId(), "hrmp-hies-export"));
        }
    }
}
