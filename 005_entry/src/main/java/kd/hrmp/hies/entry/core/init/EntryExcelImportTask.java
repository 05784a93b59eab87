/*
 * Runs an entry Excel import as a scheduled background task. execute builds an EntryImportContext,
 * fills it from the task parameter map, then hands control to EntryImportStarter.start. Setup
 * loads the system parameter, restores the caller's RequestContext, then fills in file, sheet,
 * entry-field and plugin data and fires the afterInitContext plugin event last. On any failure the
 * starter is ended with the error and a KDException is rethrown; in every case the end time is
 * recorded and progress is reported as 100.
 */
package kd.hrmp.hies.entry.core.init;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.form.IFormController;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.MessageHandler;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hr.hies.common.util.HIESUtil;
import kd.hr.hies.common.util.MethodUtil;
import kd.hr.impt.common.dto.ImportLog;
import kd.hrmp.hies.entry.business.ExportEntryDataHelper;
import kd.hrmp.hies.entry.common.plugin.impt.AfterInitContextDto;
import kd.hrmp.hies.entry.common.plugin.impt.HREntryImpPluginEngine;
import kd.hrmp.hies.entry.common.plugin.impt.HREntryImportPlugin;
import kd.hrmp.hies.entry.common.plugin.impt.UserEntryImportPluginUtil;

public class EntryExcelImportTask extends AbstractTask {
    private static final Log LOGGER = LogFactory.getLog(EntryExcelImportTask.class);

    public EntryExcelImportTask() {

    }

    /**
     * Returning null means the task supplies no message handler.
     */
    public MessageHandler getMessageHandle() {
        return null;
    }

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        EntryImportContext importContext = new EntryImportContext();
        // The task id is set before the try, so the context carries it even when initialization
        // fails and end() is called from the catch.
        importContext.setTaskid(taskId);
        EntryImportStarter importStart = new EntryImportStarter(importContext);
        try {
            LOGGER.info("EntryExcelImportTask_execute(),map:{}", map);
            //上下文初始化
            this.initImportContext(importStart,map);
            //开始执行导入
            importStart.start();
        } catch (Throwable e) {
            LOGGER.error("EntryExcelImportTask_recievered_Exception", e);
            try {
                // The starter is closed with the caught throwable; an exception from end itself is
                // only logged, so the original error is the one wrapped and rethrown below.
                importStart.end(true, true, e);
            } catch (Exception ee) {
                LOGGER.error(ee);
            }
            // Wraps any throwable, Errors included, as a KDException with code "001", keeping the
            // original as the cause.
            throw new KDException(new ErrorCode("001", "BigExcelImportTask_start failed."), "", e);
        } finally {
            // This runs on success and failure alike: userEndTime is recorded in the context's ext
            // option map and progress is always set to 100.
            importContext.getExtOption().put("userEndTime", System.currentTimeMillis());
            this.feedbackProgress(100);
        }
    }

    /**
     * 初始化导入上下文
     *
     * @param map
     */
    private void initImportContext(EntryImportStarter importStart,Map<String, Object> map) {
        EntryImportContext importContext = importStart.getImportContext();

        QFilter[] qFilters= null;
        // A null filter array loads one hies_diaesysparam record without conditions; if none
        // exists the set-null identifier is left unset.
        DynamicObject sysparam = BusinessDataServiceHelper.loadSingle("hies_diaesysparam", qFilters);
        if (sysparam != null) {
            importContext.setSetNullIdentify(sysparam.getString("setnullparam"));
        }

        //初始化会话
        Object sourceRc = map.get("requestContext");
        // The request context arrives either as an object or as JSON text. Anything else is
        // converted via toString and parsed, so a missing "requestContext" entry fails here with a
        // NullPointerException.
        if (sourceRc instanceof RequestContext) {
            RequestContext.set((RequestContext) sourceRc);
        } else {
            RequestContext.set(JSONObject.parseObject(sourceRc.toString(), RequestContext.class));
        }
        //同步traceID
        MethodUtil.syncRequestTraceId(RequestContext.get());
        LOGGER.info("BigExcelImportTask_started!" + "trace_id=" + RequestContext.get().getTraceId() + ",map=".concat(JSONObject.toJSONString(map)));
        //设置上下文信息
        importContext.setRc(RequestContext.get());
        importContext.setImportLog(new ImportLog());
        importContext.setExtOption(this.initExtOption(map));
        importContext.setTaskid(this.taskId);
        importContext.setOrgMap((Map) map.get("orgMap"));
        importContext.setEntryKey((String)map.get("entryKey"));
        importContext.setAppId((String) map.get("ServiceAppId"));
        importContext.setMainFormId((String) map.get("formId"));
        importContext.setPageId((String) map.get("pageId"));
        Object fileSize = map.get("fileSize");
        // Going through String.valueOf lets any number type or text be parsed. For example,
        // Integer 2048 becomes "2048" and then 2048L, while a missing value becomes "null" and
        // throws NumberFormatException.
        importContext.setFileSize(Long.valueOf(String.valueOf(fileSize)));
        importContext.setFilePath((String) map.get("fileUrl"));
        importContext.setFileLocalPath((String) map.get("fileLocalUrl"));
        importContext.setFileName((String)map.get("fileName"));
        // totalRow is cast, not converted, so it must arrive as an Integer.
        importContext.setTotalRowCount((Integer) map.get("totalRow"));
        importContext.setDefaultBaseinfoformat((String)map.get("defaultBaseinfoFormat"));
        // File type is the suffix from the last dot, dot included: ".../data.xlsx" gives ".xlsx".
        // A path without a dot makes lastIndexOf return -1, and substring throws.
        importContext.setFileType(importContext.getFilePath().substring(importContext.getFilePath().lastIndexOf(".")));
        // The entity type and the form view set here are needed later by initUserPlugin and the
        // entry helpers, so these lines must stay before them.
        importContext.setEntityType(MetadataServiceHelper.getDataEntityType(importContext.getMainFormId()));
        importContext.setTask(this);
        importContext.setFormView(initFormView((String) map.get("pageId"),(String) map.get("formId")));
        //获取多表头导入配置
        importContext.setHasMergeColumn(Boolean.parseBoolean(String.valueOf(map.get("hasMergeColumn"))));
        importContext.setCaptions((List) map.get("entryHeader"));
        importContext.setEntryName((String)map.get("entryName"));
        // effectSheetNames is a JSON array string and only its first name becomes the sheet, so an
        // empty array throws IndexOutOfBoundsException.
        importContext.setEffectSheetNames(JSONObject.parseArray((String) map.get("effectSheetNames"), String.class));
        importContext.setSheetName(importContext.getEffectSheetNames().get(0));
        importContext.getUniqueFields().add("id");
        // 设置单据体：主数据主属性名称
        importContext.setBdFieldMainPropName(ExportEntryDataHelper.getEntryBdMainProp(importContext.getFormView(), importContext.getEntryKey()));
        LOGGER.info("BigExcelImportTask_BdFieldMainPropName:{}", importContext.getBdFieldMainPropName());
        importContext.setCurrentEntryFields(ExportEntryDataHelper.getCurrentEntryField(importContext.getFormView(), importContext.getEntryKey()));
        //初始化二开插件实例
        initUserPlugin(importContext, (String) map.get("importPlugin"));
        AfterInitContextDto dto = new AfterInitContextDto(importContext);
        // Fired last so plugins receive a fully populated context.
        HREntryImpPluginEngine.fireImptPluginEvent(importStart, "afterInitContext", dto);
    }

    //初始化单据视图
    private IFormView initFormView(String pageId, String mainFormId) {
        // Reuses the page's view when the current session holds it; otherwise, as in a background
        // run, a new view is created for the form id.
        IFormView view = SessionManager.getCurrent().getView(pageId);
        if (view == null) {//后台任务创建视图对象
            view = HIESUtil.createEntityFormView(mainFormId);
        }
        // Listeners are registered on the controller for both reused and newly created views.
        IFormController formController = view.getService(IFormController.class);
        formController.registerListener();
        return view;
    }

    /**
     * userStartTime and extParam are copied as-is (null when absent); submitOP is always "save".
     */
    private Map<String, Object> initExtOption(Map<String, Object> map) {
        //导入选项
        Map<String, Object> option = new HashMap<>();
        option.put("userStartTime", map.get("userStartTime"));
        option.put("extParam", map.get("extParam"));
        //提交操作：save
        option.put("submitOP", "save");
        return option;
    }

    /**
     * 初始化二开插件
     *
     * @param entryImportContext 导入上下文
     * @param importPlugins      二开插件参数字符串
     */
    private void initUserPlugin(EntryImportContext entryImportContext, String importPlugins) {
        List<HREntryImportPlugin> userPluginInstances = UserEntryImportPluginUtil.getHREntryImportPlugin(importPlugins, (String) entryImportContext.getExtOption().get("extParam"), entryImportContext.getCustomParams(), entryImportContext.getEntityType().getName(), entryImportContext.getEntryKey(),
                entryImportContext.getFormView(), entryImportContext.getFormView().getModel(), entryImportContext.getTplType());
        entryImportContext.setUserPluginInstances(userPluginInstances);
    }

}
