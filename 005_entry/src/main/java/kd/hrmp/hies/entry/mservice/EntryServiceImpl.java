/*
 * Implements the entry service with three operations: building an import Excel template for one
 * entry of a form and returning its URL, checking an uploaded template's header data, and starting
 * an entry export. Each starts with a successful Result and catches every exception, logging it
 * and turning the Result into success=false, code "999" and the exception message, so callers read
 * errors from the Result rather than catching them. Import plugins named in the parameters are
 * fired at fixed event names before the core generator or validator runs, so they can change F7
 * format settings, header columns and ignored fields.
 */
package kd.hrmp.hies.entry.mservice;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.kingdee.bos.qing.util.StringUtils;

import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.KeyValue;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.api.HasPermOrgResult;
import kd.hr.hies.common.dto.Result;
import kd.hr.hies.common.enu.OprType;
import kd.hr.hies.common.util.ExcelStyleUtil;
import kd.hr.hies.common.util.MethodUtil;
import kd.hr.impt.business.ImportServiceHelper;
import kd.hrmp.hies.entry.business.ExportEntryDataHelper;
import kd.hrmp.hies.entry.business.template.EntryExcelTemplateGenerator;
import kd.hrmp.hies.entry.common.plugin.expt.HREntryExportPlugin;
import kd.hrmp.hies.entry.common.plugin.expt.UserEntryExportPluginUtil;
import kd.hrmp.hies.entry.common.plugin.impt.BeforeCreateHeaderColumnEventArgs;
import kd.hrmp.hies.entry.common.plugin.impt.BeforeCreateTemplateEventArgs;
import kd.hrmp.hies.entry.common.plugin.impt.BeforeTemplateValidateEventArgs;
import kd.hrmp.hies.entry.common.plugin.impt.HREntryImpPluginEngine;
import kd.hrmp.hies.entry.common.plugin.impt.HREntryImportPlugin;
import kd.hrmp.hies.entry.common.plugin.impt.UserEntryImportPluginUtil;
import kd.hrmp.hies.entry.core.init.EntryExpStarter;
import kd.hrmp.hies.entry.core.validate.EntryTemplateValidator;
import kd.hrmp.hies.entry.mservice.api.IEntryService;

public class EntryServiceImpl implements IEntryService {
    private static final Log log = LogFactory.getLog(EntryServiceImpl.class);
    /**
     * Returns the generated template's URL as Result data; the steps run in a fixed order because
     * later ones read what earlier plugin events set.
     */
    @Override
    public Result downLoadTemplate(Map<String, Object> params) {
        Result result = new Result();
        result.setSuccess(true);
        try {
            log.info("downLoadTemplate_params:" + JSONObject.toJSONString(params));
            String entryKey = ExportEntryDataHelper.getEntryKey(params);
            // The exception is thrown inside the try, so it reaches the caller only as a failed
            // Result carrying the localized hint to configure the operation parameters.
            if (StringUtils.isEmpty(entryKey)) {
                throw new KDBizException(ResManager.loadKDString("请先配置操作参数。", "EntryServiceImpl_0", "hrmp-hies-entry"));
            }
            log.info("HREntryImportStartPlugin entryKey:{}", entryKey);
            String entityId = (String) params.get("formId");
            String baseinfoformat = (String) params.get("defaultBaseinfoFormat");
            String pageId = (String) params.get("pageId");
            IFormView parentView = MethodUtil.initFormView(pageId);
            // Import plugins are resolved from the importPlugin and extParam params and receive
            // the parent view and its model; the same list is fired at both template events and
            // put into the generator's parameters.
            List<HREntryImportPlugin> userPluginInstances = UserEntryImportPluginUtil.getHREntryImportPlugin((String) params.get("importPlugin"), (String) params.get("extParam"), null, entityId, entryKey, parentView, parentView.getModel(), "current");
            BeforeCreateTemplateEventArgs args = new BeforeCreateTemplateEventArgs((String) params.get("extParam"), entityId, entryKey, parentView);
            // The F7 format map must exist before beforeCreateTemplate fires so plugins can fill
            // it; the same map then shapes the header captions and the generated sheets, which is
            // why headers are built only after this event.
            args.setF7formatCfg(Maps.newHashMapWithExpectedSize(6));
            HREntryImpPluginEngine.fireImptPluginEvent(userPluginInstances, "beforeCreateTemplate", args);
            final List<KeyValue> captions = ExportEntryDataHelper.getExpHeader(params, parentView, baseinfoformat, args.getF7formatCfg());
            BeforeCreateHeaderColumnEventArgs headerArgs = new BeforeCreateHeaderColumnEventArgs((String) params.get("extParam"), entityId, entryKey, parentView);
            headerArgs.setHeaderWriterFormats(captions);
            // Fired once captions exist, so plugins see the header columns before the generator
            // receives them.
            HREntryImpPluginEngine.fireImptPluginEvent(userPluginInstances, "beforeCreateHeaderColumn", headerArgs);
            HasPermOrgResult hasPermOrg = ImportServiceHelper.getEntityHasPermOrg(entityId, (String) params.get("ServiceAppId"));
            Map<String, Object> mapParam = Maps.newHashMapWithExpectedSize(3);
            mapParam.put("userPlugins", userPluginInstances);
            mapParam.put("source", OprType.IMPORT.getValue());
            String todayText = new SimpleDateFormat("yyyyMMdd").format(new Date());
            // todayText is yyyyMMdd, so substring(4) drops the year and keeps MMdd; the three
            // positions take the entity display name, the entry name and that MMdd text.
            String fileName = String.format(ResManager.loadKDString("数据模板_%1$s_%2$s_%3$s", "HREntryImportStartPlugin_8", "hrmp-hies-entry"), parentView.getModel().getDataEntityType().getDisplayName().getLocaleValue(), ExportEntryDataHelper.getEntryName(entryKey, parentView.getModel()), todayText.substring(4));
            EntryExcelTemplateGenerator exporter = new EntryExcelTemplateGenerator(ExportEntryDataHelper.getEntryName(entryKey, parentView.getModel()), captions, true, entityId, fileName, parentView);
            // Needs the already constructed exporter because the style is built against its
            // workbook.
            exporter.setExportSheetStyle(ExcelStyleUtil.getGlobalSheetStyle(Sets.newHashSet(entityId), exporter.getWb()));
            exporter.setEntryKey(entryKey);
            exporter.setMapParam(mapParam);
            exporter.setHasPermOrg(hasPermOrg);
            exporter.setEntryExpStarter(new EntryExpStarter());
            // The displayed base-data sheets and the F7 settings come from the
            // beforeCreateTemplate plugins; the returned URL becomes the Result data.
            String url = exporter.generateEntryImportExcelTemplate(entryKey, params, parentView, null, baseinfoformat, args.getDisplayBdSheets(), args.getF7formatCfg());
            result.setData(url);
        } catch (Exception e) {
            log.error(e);
            result.setSuccess(false);
            result.setCode("999");
            result.setMsg(e.getMessage());
        }
        return result;
    }

    /**
     * Succeeds unless the after-validation event returns a non-empty message. Plugins here get no
     * view or model, while the view built from pageId goes only to the validator, and data is
     * passed to the validator unchanged.
     */
    @Override
    public Result entryTemplateValidate(String firstSheetName, String pageMainEntityNum, String entryKey, String pageId, boolean hasMergeRow, String importPlugin, String extParam, String defaultBaseinfoformat, Map<Integer, Collection<String>> data) {
        Result result = new Result();
        result.setSuccess(true);
        try {
            IFormView iFormView = MethodUtil.initFormView(pageId);
            List<HREntryImportPlugin> userPluginInstances = UserEntryImportPluginUtil.getHREntryImportPlugin(importPlugin, extParam, null, pageMainEntityNum, entryKey, null, null, "current");
            // 触发模板校验前事件
            BeforeTemplateValidateEventArgs args = new BeforeTemplateValidateEventArgs(extParam);
            args.setF7formatCfg(Maps.newHashMapWithExpectedSize(6));
            HREntryImpPluginEngine.fireImptPluginEvent(userPluginInstances, "beforeTemplateValidate", args);
            // Starts empty and is handed to both the validator and the after-validation event, so
            // anything the validator adds reaches the after-validation plugins.
            Collection<String> entryFields = new LinkedList<>();
            String msg = new EntryTemplateValidator(firstSheetName, pageMainEntityNum, entryKey, hasMergeRow, defaultBaseinfoformat, args.getF7formatCfg(), iFormView).validate(data, args.getIgnoreValidateField(), entryFields);
            // 触发模板校验后事件
            String pluginErrorMsg = EntryTemplateValidator.fireAfterTemplateValidateEvent(entryFields, msg, extParam, userPluginInstances);
            // The validator's msg affects the outcome only through the after-event's return: an
            // empty return leaves success true, and a non-empty one becomes the 999 failure
            // message.
            if (StringUtils.isNotEmpty(pluginErrorMsg)) {
                result.setCode("999");
                result.setSuccess(false);
                result.setMsg(pluginErrorMsg);
            }
        } catch (Exception e) {
            log.error(e);
            result.setSuccess(false);
            result.setCode("999");
            result.setMsg(e.getMessage());
        }
        return result;
    }

    /**
     * Installs the caller's request context on this thread, fills an EntryExpStarter from params
     * and starts it; success means only that start returned without an exception.
     */
    @Override
    public Result startExportExcel(Map<String, Object> params) {
        Result result = new Result();
        result.setSuccess(true);
        try {
            log.info("startExportExcel_params:" + JSONObject.toJSONString(params));
            EntryExpStarter entryExpStarter = new EntryExpStarter();
            Object sourceRc = params.get("requestContext");
            // requestContext may arrive as the object itself or as a value whose toString is
            // RequestContext JSON; a missing value makes toString throw NullPointerException,
            // ending in the failure Result before any starter setup.
            if(sourceRc instanceof RequestContext){
                RequestContext.set((RequestContext)sourceRc);
            }else{
                RequestContext.set(JSONObject.parseObject(sourceRc.toString(),RequestContext.class));
            }
            // Read back from the thread after setting, so the starter and the trace id sync use
            // the context just installed.
            entryExpStarter.setRc(RequestContext.get());
            MethodUtil.syncRequestTraceId(RequestContext.get());
            entryExpStarter.setStartTime(System.currentTimeMillis());
            // The cast is to Integer, so a totalRow of another type throws ClassCastException and
            // ends in the failure Result.
            entryExpStarter.setTotalRow((Integer) params.get("totalRow"));
            IFormView iFormView = MethodUtil.initFormView((String) params.get("pageId"));
            // customParams is a JSON string; the parsed map supplies formId for the entity and
            // exportPlugin for loading plugins, so the page params must be set before those reads.
            Map<String,Object> pageParams = JSONObject.parseObject((String) params.get("customParams"), Map.class);
            entryExpStarter.setPageParams(pageParams);
            entryExpStarter.setEntityId((String) entryExpStarter.getPageParams().get("formId"));
            entryExpStarter.setFormView(iFormView);
            entryExpStarter.setTaskId((String) params.get("taskPkId"));
            entryExpStarter.setSheetName((String) params.get("sheetName"));
            entryExpStarter.setDownLoadFileName((String) params.get("downLoadFileName"));
            List<HREntryExportPlugin> userPluginInstances = UserEntryExportPluginUtil.getHREntryExportPlugin((String) entryExpStarter.getPageParams().get("exportPlugin"),entryExpStarter);
            entryExpStarter.setUserPluginInstances(userPluginInstances);
            // Called last, once the context, view, identifiers, names and plugins are all set on
            // the starter.
            entryExpStarter.start();
        } catch (Exception e) {
            log.error(e);
            result.setSuccess(false);
            result.setCode("999");
            result.setMsg(e.getMessage());
        }
        return result;
    }
}
