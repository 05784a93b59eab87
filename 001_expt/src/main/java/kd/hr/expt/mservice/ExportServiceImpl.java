/*
 * Backs the two export service calls: one runs user plugins before the export confirm message is
 * shown, the other records an export task and hands it to the scheduler. runConfirmPlugin works
 * out the list's form id, the default text and the entity display name. It then lets the plugins
 * named in the params change these through a beforeShowConfirmMessage event, and returns the
 * changed values. submitNewTask saves a hies_taskinfo record, then dispatches a realtime job that
 * runs ExportStart with a copy of the caller's params plus the saved record. Both methods catch
 * any exception and report it in the Result with code 999 instead of throwing.
 */
package kd.hr.expt.mservice;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.hr.expt.common.enu.HiesExportRes;
import kd.hr.expt.common.plugin.BeforeShowConfirmMessageEventArgs;
import kd.hr.expt.common.plugin.HRExportPlugin;
import kd.hr.expt.common.plugin.UserExportPluginEngine;
import kd.hr.expt.core.init.ExportStart;
import kd.hr.expt.mservice.api.IExportService;
import kd.hr.hies.common.dto.Result;
import kd.hr.hies.common.enu.OprType;
import kd.hr.hies.common.util.MethodUtil;

public class ExportServiceImpl implements IExportService {

    private static final Log log = LogFactory.getLog(ExportServiceImpl.class);

    @Override
    public Result runConfirmPlugin(Map<String, Object> params) {
        Result result = new Result();
        result.setSuccess(true);
        try {
            // The view is fetched without its plugins. Only a ListView yields a form id; any other
            // view leaves formId null and skips the metadata lookup below.
            IFormView listView = MethodUtil.getViewNoPlugin((String) params.get("pageId"));
            String formId = listView instanceof ListView ? ((ListView) listView).getListEntity() : null;
            String content = (String) params.get("content");
            if (StringUtils.isBlank(content)) {
                // Blank content falls back to the localized confirm text; its %s placeholder is
                // not filled here and goes back unformatted.
                content = ResManager.loadKDString("确定引出“%s”的数据吗？", HiesExportRes.ExportServiceImpl_0.resId(), "hrmp-hies-export");
            }
            String displayName = (String) params.get("displayName");
            // The display name falls back to the entity's localized name, then to the form id
            // itself when the metadata has no display name. With no form id, a blank name stays
            // blank.
            if (StringUtils.isBlank(displayName) && formId != null) {
                MainEntityType type = EntityMetadataCache.getDataEntityType(formId);
                displayName = type.getDisplayName() == null ? formId : type.getDisplayName().getLocaleValue();
            }
            // Plugins are gathered from both the operation plugin list and the list plugin list
            // carried in the params.
            List<HRExportPlugin> plugins = UserExportPluginEngine.getUserPlugins((String) params.get("opPlugins"),
                    (String) params.get("listPlugins"));
            BeforeShowConfirmMessageEventArgs args = new BeforeShowConfirmMessageEventArgs(null);
            args.setTips(content);
            args.setEntityNameDesc(displayName);
            args.setFormId(formId);
            // Plugins may rewrite the tips, display name and form id and set an extParam. The
            // returned data is read back from the args after the event, so their changes win over
            // the values set above.
            UserExportPluginEngine.fireUserPluginEvent(plugins, "beforeShowConfirmMessage", args);
            Map<String, String> data = new HashMap<>(4);
            data.put("extParam", args.getExtParam());
            data.put("formId", args.getFormId());
            data.put("content", args.getTips());
            data.put("displayName", args.getEntityNameDesc());
            result.setData(data);
        } catch (Exception e) {
            log.error(e);
            result.setSuccess(false);
            result.setCode("999");
            result.setMsg(e.getMessage());
        }
        return result;
    }

    @Override
    public Result submitNewTask(Map<String, Object> params) {
        Result result = new Result();
        result.setSuccess(true);
        try {
            String fileName = (String) params.get("exportFileName");
            // The task record starts as a running export owned by the current user, with its
            // entity taken from the formId param.
            DynamicObject taskInfo = BusinessDataServiceHelper.newDynamicObject("hies_taskinfo");
            taskInfo.set("name", fileName);
            taskInfo.set("oprtype", OprType.EXPORT.getValue());
            taskInfo.set("entity", params.get("formId"));
            taskInfo.set("status", "running");
            taskInfo.set("creator", RequestContext.get().getCurrUserId());
            taskInfo.set("starttime", new Date());
            // The first element of the save result is what the job later receives under
            // taskInfoId.
            Object taskInfoId = SaveServiceHelper.save(new DynamicObject[]{taskInfo})[0];

            // The params are copied, so adding taskInfoId leaves the caller's map unchanged; the
            // job still receives every original param.
            Map<String, Object> jobParams = new HashMap<>(params);
            jobParams.put("taskInfoId", taskInfoId);
            JobInfo job = new JobInfo();
            job.setAppId((String) params.get("routeAppId"));
            job.setName(fileName);
            // A realtime job runs as the current user and executes ExportStart. The id returned by
            // dispatch, not the task record's, goes back as the Result data.
            job.setJobType(JobType.REALTIME);
            job.setRunByUserId(RequestContext.get().getCurrUserId());
            job.setTaskClassname(ExportStart.class.getName());
            job.setParams(jobParams);
            String taskId = ScheduleServiceHelper.dispatch(job);
            result.setData(taskId);
        } catch (Exception e) {
            log.error(e);
            result.setSuccess(false);
            result.setCode("999");
            result.setMsg(e.getMessage());
        }
        return result;
    }
}
