/*
 * Holds what one export task needs, built once by build from the parameters the task was submitted
 * with and afterwards read through getters. build resolves the request context, the initiating
 * view and its bill list, the main entity's metadata, the optional template record and the user
 * plugin instances, so later export steps and plugin events share one state.
 */
package kd.hr.expt.common.dto;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.form.IFormView;
import kd.bos.list.BillList;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.expt.common.plugin.HRExportPlugin;
import kd.hr.expt.common.plugin.UserExportPluginEngine;
import kd.hr.hies.common.util.MethodUtil;

/**
 * 一次引出的状态，由提交任务的参数构造：发起引出的列表（pageId）、引出类型（Filter/Select）、引出方式
 * （exportModle，Tpl 为按模板）、扩展参数、请求上下文、用户插件及模板
 */
public class ExportContext {

    private String taskId;

    private Map<String, Object> params;

    private RequestContext rc;

    private IFormView formView;

    private BillList billList;

    private String mainFormId;

    private MainEntityType mainEntityType;

    private String exportType;

    private String exportModle;

    private String extParam;

    private String fileName;

    private boolean currentList = true;

    private boolean serialModel = true;

    private boolean fillParent;

    private TplInfo tplInfo;

    private DynamicObject tpl;

    /**
     * Starts empty so getUserPlugins does not return null; build replaces it with the list from
     * UserExportPluginEngine.
     */
    private List<HRExportPlugin> userPlugins = new ArrayList<>();

    /**
     * 由 submitNewTask 的参数构造
     */
    public static ExportContext build(String taskId, Map<String, Object> params) {
        ExportContext ctx = new ExportContext();
        ctx.taskId = taskId;
        ctx.params = params;
        Object sourceRc = params.get("requestContext");
        // The request context may arrive as the object itself; any other value is turned into text
        // with String.valueOf and parsed as JSON into a RequestContext.
        ctx.rc = sourceRc instanceof RequestContext ? (RequestContext) sourceRc
                : JSONObject.parseObject(String.valueOf(sourceRc), RequestContext.class);
        MethodUtil.syncRequestTraceId(ctx.rc);
        ctx.formView = MethodUtil.getViewNoPlugin((String) params.get("pageId"));
        // The bill list is kept only when the view found by pageId is a list view; otherwise it
        // stays null.
        if (ctx.formView instanceof ListView) {
            ctx.billList = ((ListView) ctx.formView).getBillList();
        }
        ctx.mainFormId = (String) params.get("formId");
        ctx.mainEntityType = EntityMetadataCache.getDataEntityType(ctx.mainFormId);
        ctx.exportType = (String) params.get("exportType");
        ctx.exportModle = (String) params.get("exportModle");
        ctx.extParam = (String) params.get("extParam");
        ctx.fileName = (String) params.get("exportFileName");
        // Only the text false, in any letter case, turns this off; a missing parameter becomes the
        // text null and leaves it true.
        ctx.currentList = !"false".equalsIgnoreCase(String.valueOf(params.get("isCurrentList")));
        String tplInfo = (String) params.get("tplInfo");
        // A blank tplInfo yields an empty TplInfo whose id is null, which the next check treats as
        // having no template.
        ctx.tplInfo = StringUtils.isBlank(tplInfo) ? new TplInfo() : JSONObject.parseObject(tplInfo, TplInfo.class);
        // The template record is loaded only for a non-null, non-zero id; otherwise tpl stays
        // null.
        if (ctx.tplInfo.getTplPkId() != null && ctx.tplInfo.getTplPkId() != 0L) {
            ctx.tpl = BusinessDataServiceHelper.loadSingle(ctx.tplInfo.getTplPkId(), "hies_diaetplconf");
        }
        // Plugin classes come from the operation plugins, then the list plugins, then the
        // template's plugin field; for example opPlugins a.B with listPlugins a.B,c.D gives one
        // instance each of a.B and c.D.
        ctx.userPlugins = UserExportPluginEngine.getUserPlugins((String) params.get("opPlugins"),
                (String) params.get("listPlugins"), ctx.tpl == null ? null : ctx.tpl.getString("plugin"));
        return ctx;
    }

    public String getTaskId() {
        return taskId;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public RequestContext getRc() {
        return rc;
    }

    public IFormView getFormView() {
        return formView;
    }

    public BillList getBillList() {
        return billList;
    }

    public String getMainFormId() {
        return mainFormId;
    }

    public MainEntityType getMainEntityType() {
        return mainEntityType;
    }

    public String getExportType() {
        return exportType;
    }

    public String getExportModle() {
        return exportModle;
    }

    public String getExtParam() {
        return extParam;
    }

    public String getFileName() {
        return fileName;
    }

    public boolean isCurrentList() {
        return currentList;
    }

    public boolean isSerialModel() {
        return serialModel;
    }

    public boolean isFillParent() {
        return fillParent;
    }

    public DynamicObject getTpl() {
        return tpl;
    }

    public List<HRExportPlugin> getUserPlugins() {
        return userPlugins;
    }
}
