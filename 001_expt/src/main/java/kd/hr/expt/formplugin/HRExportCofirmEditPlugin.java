/*
 * Form plugin behind an export confirmation dialog. On creation it sends the caller's custom
 * parameters to the export service's runConfirmPlugin, caches the returned extParam and formId,
 * and renders the returned message. On the OK button it rejects revoked function or data rights
 * and checks operation permission against values the parent page cached. It then either opens a
 * template selection list on the parent view (exportModle "Tpl") or starts the export through a
 * password or progress form, and closes itself. The page cache keys extParam, formId and
 * isCurrentList carry state from creation to the click.
 */
package kd.hr.expt.formplugin;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormConfig;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Html;
import kd.bos.form.dto.ImportPermissionParam;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.mservice.ImportPermissionService;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.svc.util.permission.datarule.DataRulePermissionUtil;
import kd.hr.expt.common.dto.TplInfo;
import kd.hr.expt.common.enu.HiesExportRes;
import kd.hr.expt.common.util.ExportUtil;
import kd.hr.expt.mservice.api.IExportService;
import kd.hr.hbp.common.util.HRQFilterHelper;
import kd.hr.hies.business.TemplateApplyScopeServiceHelper;
import kd.hr.hies.business.TemplateServiceHelper;
import kd.hr.hies.business.upgrade.UpdateTplDataService;
import kd.hr.hies.common.dto.Result;
import kd.hr.hies.common.enu.OprCategory;
import kd.hr.hies.common.util.MethodUtil;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.tuple.Pair;

public class HRExportCofirmEditPlugin extends AbstractFormPlugin {

    /**
     * Used by checkPermission both to validate the operation right and to report a failure on this
     * view.
     */
    private final ImportPermissionService importPermissionService = new ImportPermissionService();
    // 控件标识
    private static final String BTN_OK = "btnok";
    private static final String CONTENT = "content";
    private static final String DISPLAY_NAME = "displayName";

    @Override
    public void initialize() {
        // Without this registration click() never receives events from the OK button.
        addClickListeners(BTN_OK);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Both template data upgrade routines run before any parameters are read or the service is
        // called.
        UpdateTplDataService.updateTplF7FieldFormatConfig();
        UpdateTplDataService.updateTplEntitydescription();

        FormShowParameter parameter = this.getView().getFormShowParameter();
        String content = parameter.getCustomParam(CONTENT);
        String displayName = parameter.getCustomParam(DISPLAY_NAME);

        Map<String, Object> mapParam = new HashMap<>(2);
        mapParam.put(CONTENT, content);
        mapParam.put(DISPLAY_NAME, displayName);
        mapParam.put("pageId", parameter.getParentPageId());
        mapParam.put("opPlugins", parameter.getCustomParam("opPlugins"));
        mapParam.put("listPlugins", parameter.getCustomParam("listPlugins"));

        // The export service is dispatched to the app id routed from this form's service app id,
        // not called locally.
        String routeAppId = MethodUtil.getRouteAppId(this.getView().getFormShowParameter().getServiceAppId());
        Result result = (Result) DispatchServiceHelper.invokeService("kd.hr.expt.servicehelper", routeAppId,
                IExportService.class.getSimpleName(), "runConfirmPlugin", mapParam);
        // The service result is read as a string map; the code later uses its extParam, formId,
        // content and displayName entries.
        Map<String, String> data = (Map<String, String>) result.getData();

        // Cached for doExport and showSelectTemplate, which run later on the button click.
        this.getPageCache().put("extParam", data.get("extParam"));
        this.getPageCache().put("formId", data.get("formId"));
        //查看器场景：标记导出对象是否为当前列表
        this.getPageCache().put("isCurrentList",  "true");
        String formId = data.get("formId");
        // A non-empty formId from the service that differs from the caller's formId custom param
        // means the export target is not the current list.
        if (StringUtils.isNotEmpty(formId) && !parameter.getCustomParam("formId").equals(formId)) {
            this.getPageCache().put("isCurrentList",  "false");
        }
        // The returned content is a format pattern with displayName substituted, e.g. "Export %s?"
        // with "Staff" gives "Export Staff?".
        String showMsg = String.format(data.get(CONTENT), data.get(DISPLAY_NAME));
        // false selects the grey prompt colour rather than the red warning colour.
        showMessage(showMsg, false);
    }

    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        if (BTN_OK.equals(key)) {
            // A failed check has already shown its own notification, so nothing more is done here.
            if (notPassPermission()) {
                return;
            }
            doExport();
        }
    }

    private void doExport() {
        IFormView view = this.getView();
        FormShowParameter parameter = view.getFormShowParameter();
        String entityNumber = getEntityNumber();
        // Only "Tpl" mode asks for a template; otherwise export starts at once with a new TplInfo
        // whose id and name are not set.
        if ("Tpl".equals(parameter.getCustomParam("exportModle"))) {
            showSelectTemplate(entityNumber);
        } else {
            TplInfo tplInfo = new TplInfo();
            // Encrypted entities first go through the password form; others go straight to the
            // progress form.
            boolean isEntityEncrypt = ExportUtil.isEntityEncrypt(entityNumber, null);
            String extParam = this.getPageCache().get("extParam");
            if (isEntityEncrypt) {
                ExportUtil.showEntityPwdForm(tplInfo, view, extParam);
            } else {
                ExportUtil.showProgressForm(tplInfo, view, extParam);
            }
        }

        // Runs on both branches; the template list was shown on the parent view, so it stays open
        // after this dialog closes.
        view.close();
    }

    /**
     * 功能描述 组织文案信息 - content
     *
     * @param msg        文案信息
     * @param warnOrError 是否警告或错误，true：警告或错误，false：提示
     */
    private void showMessage(String msg, boolean warnOrError) {
        Html html = this.getView().getControl(CONTENT);
        // true gives red, false gives grey (#666666).
        String color = warnOrError ? "red" : "#666666";
        // The extra 256 characters leave room for the wrapping div and span markup.
        StringBuilder htmlText = new StringBuilder(msg.length() + 256);
        htmlText.append("<div><span style='text-align:center;vertical-align:middle;font-size:16px;color:").append(color)
                .append("'>");
        htmlText.append(msg);
        htmlText.append("</span></div>");
        html.setConent(htmlText.toString());
    }

    /**
     * 查询当前用户可执行的模板
     *
     * @param entityNumber 实体唯一标识
     */
    private Pair<List<TplInfo>, Boolean> queryTemplates(String entityNumber) {
        // All filters are combined with AND: entity number, template type, the current user's
        // template scope, enabled status and, when one exists, the data rule.
        QFilter currentUserRightTplFilter = TemplateApplyScopeServiceHelper.getCurrentUserTemplateExFullTpl();
        List<QFilter> filters = new ArrayList<>(4);
        filters.add(new QFilter("entity.number", "=", entityNumber));
        filters.add(new QFilter("tmpltype", "=", tplType()));
        filters.add(currentUserRightTplFilter);
        filters.add(HRQFilterHelper.buildEnable());
        IFormView parentView = this.getParentView();
        // The app id for the data rule comes from the parent page's cache, so the parent must have
        // stored CheckRightAppId.
        String appId = parentView.getPageCache().get("CheckRightAppId");
        QFilter dataRule = DataRulePermissionUtil.getDataRule(RequestContext.getOrCreate().getCurrUserId(), appId, "hies_diaetplconf");
        if (dataRule != null) {
            filters.add(dataRule);
        }
        // No sort order is given and -1 places no row limit, so every matching template is
        // returned.
        DynamicObjectCollection queryCollection = QueryServiceHelper.query("HRExportByTpl",
                "hies_diaetplconf", "id, name, importtype", filters.toArray(new QFilter[0]),
                "", -1);

        // Stays true only if every row's importtype is a delete category; it is also true when no
        // row is found.
        boolean isAllDelTpl = true;
        List<TplInfo> templates = new ArrayList<>();
        for (DynamicObject dynamicObject : queryCollection) {
            TplInfo tplInfo = new TplInfo();
            tplInfo.setTplPkId(dynamicObject.getLong("id"));
            tplInfo.setTplName(dynamicObject.getString("name"));

            templates.add(tplInfo);
            if (!OprCategory.isDelete(dynamicObject.getString("importtype"))) {
                isAllDelTpl = false;
            }
        }
        return Pair.of(templates, isAllDelTpl);
    }

    /**
     * 获取附属插件所在的前端View
     */
    private IFormView getParentView() {
        // The parent is looked up by the parent page id of this form's show parameter and is
        // fetched without its plugins.
        return this.getView().getViewNoPlugin(this.getView().getFormShowParameter().getParentPageId());
    }

    private String tplType() {
        return this.getView().getFormShowParameter().getCustomParam("tmpltype");
    }

    /**
     * 若当前用户没有可用模板，则只显示全量模板；若可用模板均为删除类模板，则同时显示全量模板
     */
    private void showSelectTemplate(String entityNumber) {
        Pair<List<TplInfo>, Boolean> tplListBooleanPair = this.queryTemplates(entityNumber);
        List<TplInfo> templates = tplListBooleanPair.getLeft();
        IFormView view = this.getView();
        //拉起模板选择界面
        ListShowParameter showParameter = new ListShowParameter();
        // The OprCategory custom param decides which of the two selection list forms is used.
        if(OprCategory.isExportByExptpl(this.getView().getFormShowParameter().getCustomParam("OprCategory"))){
            showParameter.setFormId("hies_expttplselectbyexpt");
        }else{
            showParameter.setFormId("hies_expttplselectbyimpt");
        }
        //弹窗
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        //不显示标题栏
         showParameter.setShowTitle(false);
        //有权限
        showParameter.setHasRight(true);
        //引入态
        showParameter.setLookUp(true);

        IPageCache parentPageCache = this.getParentView().getPageCache();
        List<QFilter> qFilters = Lists.newArrayListWithExpectedSize(2);
        //当前用户是否有可用模板
        if (CollectionUtils.isNotEmpty(templates)) {
            showParameter.setMultiSelect(false);
            List<Long> templateIds = templates.stream().map(TplInfo::getTplPkId).collect(Collectors.toList());
            // When all of the user's templates are delete types, the full template is added as
            // well, e.g. delete templates 11 and 12 give id in [11, 12, fullId].
            if (Boolean.TRUE.equals(tplListBooleanPair.getRight())) {
                DynamicObject fullTemplate = TemplateServiceHelper.getFullTemplate(parentPageCache.get("BillFormId"), "", tplType());
                if (!ObjectUtils.isEmpty(fullTemplate)) {
                    templateIds.add(fullTemplate.getLong("id"));
                }
            }
            qFilters.add(new QFilter("id", "in", templateIds));
            qFilters.add(new QFilter("tmpltype", "=", tplType()));
        } else {
            showParameter.setMultiSelect(false);
            //取全量模板
            DynamicObject fullTemplate = TemplateServiceHelper.getFullTemplate(parentPageCache.get("BillFormId"), "", tplType());
            if (!ObjectUtils.isEmpty(fullTemplate)) {
                qFilters.add(new QFilter("id", "=", fullTemplate.get("id")));
                qFilters.add(new QFilter("source", "=", "full"));
            } else {
                // The always-false filter leaves the list empty when the user has no templates and
                // no full template exists.
                qFilters.add(QFilter.of("1 != 1"));
            }
        }
        showParameter.setListFilterParameter(new ListFilterParameter(qFilters, null));
        showParameter.setCustomParam("tmpltype", tplType());
        ExportUtil.putPermissionInfo(showParameter, parentPageCache);
        // Copies every custom param of this dialog onto the list; the puts below then override
        // extParam, formId and isCurrentList.
        showParameter.getCustomParams().putAll(this.getView().getFormShowParameter().getCustomParams());
        showParameter.setCustomParam("extParam", this.getPageCache().get("extParam"));
        showParameter.setCustomParam("formId", getEntityNumber());
        //查看器场景：标记导出对象是否为当前列表
        showParameter.setCustomParam("isCurrentList",  !"false".equals(this.getPageCache().get("isCurrentList")));

        IFormView parentView = this.getParentView();
        // The list is shown from the parent view so it stays open after this dialog closes in
        // doExport.
        parentView.showForm(showParameter);
        // The parent's show-form action is sent out through this view, since the click request
        // came from this dialog.
        view.sendFormAction(parentView);
    }

    @Override
    public void beforeClosed(BeforeClosedEvent beforeClosedEvent) {
        // Only delegates to the base class.
        super.beforeClosed(beforeClosedEvent);
    }

    /**
     * 校验当前用户操作权限
     */
    private boolean checkPermission() {
        // Collects the failure detail that doFailCheckRight reports when validation fails.
        OperationResult result = new OperationResult();
        IFormView view = this.getView();
        IPageCache pageCache = getParentView().getPageCache();
        // MainOrgIds is cached as a JSON array of longs; blank gives an empty org list.
        String orgIdsStr = pageCache.get("MainOrgIds");

        ImportPermissionParam.Buidler importPermissionParamBuidler = new ImportPermissionParam.Buidler()
                .setBizAppId(pageCache.get("CheckRightAppId"))
                .setMainOrgIds(StringUtils.isNotBlank(orgIdsStr)
                        ? JSONObject.parseArray(orgIdsStr, Long.class) : new ArrayList<>(0))
                .setRealEntityId(pageCache.get("RealPermissionEntityId"))
                .setCurrentEntityId(pageCache.get("BillFormId"))
                .setOperateName(pageCache.get("OperateName"))
                .setPermissionItemId(pageCache.get("PermissionItemId"))
                .setResult(result);
        // All inputs come from the parent page cache, so the parent must have cached these keys
        // before this dialog opens.
        if (!importPermissionService.validatePermission(importPermissionParamBuidler.build())) {
            importPermissionService.doFailCheckRight(view, result);
            return false;
        }
        return true;
    }

    /**
     * 处理数据权限：
     * 1.取消权限；抛异常
     * 2.相关权限；做相关处理
     */
    private boolean notPassPermission() {
        // The data right check runs before the function right check; either one throws, which is
        // turned into an error notification.
        try {
            handleCancelDataRight();
            handleCancelRight();
        } catch (KDBizException e) {
            this.getView().showErrorNotification(e.getMessage());
            // true means blocked, so click() returns without exporting.
            return true;
        }

        //如果存在数据权限的相关状态的处理，都要在checkPermission校验前完成
        return !checkPermission();
    }

    private void handleCancelRight() {
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        // Zero means the function right was not revoked; any other value stops the operation.
        if (formShowParameter.getCancelRight() == 0) {
            return;
        }

        FormConfig config = formShowParameter.getFormConfig();
        // The form's localized caption fills the %1$s placeholder of the message.
        String formName = config.getCaption().getLocaleValue();

        throw new KDBizException(String.format(ResManager.loadKDString("对不起，您的%1$s功能权限已发生变更，无法继续操作，请重新打开页面。",
                HiesExportRes.HRExportPlugin_1.resId(), "hrmp-hies-export"), formName));
    }

    private void handleCancelDataRight() {
        // Throws only when the show parameter marks the data right as revoked.
        if (!getView().getFormShowParameter().isCancelDataRight()) {
            return;
        }

        throw new KDBizException(ResManager.loadKDString("对不起，您的数据权限已发生变更，无法继续操作，请重新打开页面。",
                HiesExportRes.HRExportPlugin_2.resId(), "hrmp-hies-export"));
    }

    /**
     * 应对导出与查看器的场景，兼容两者
     */
    private String getEntityNumber() {
        // A formId returned by the service takes precedence over the caller's custom param.
        String formId = this.getPageCache().get("formId");
        if (StringUtils.isEmpty(formId)) {
            formId = this.getView().getFormShowParameter().getCustomParam("formId");
        }
        return formId;
    }

}
