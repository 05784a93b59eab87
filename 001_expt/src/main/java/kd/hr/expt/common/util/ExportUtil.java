/*
 * Helpers for the export pages: reads per-entity export passwords from the public parameters,
 * opens the password or progress page as a modal over the initiating page's parent list, and
 * copies permission parameters to the template list. Both show methods share buildParameter, which
 * passes the settings ExportContext.build later reads: formId, isCurrentList, tplInfo, pageId,
 * extParam and exportFileName.
 */
package kd.hr.expt.common.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.param.ParameterReader;
import kd.hr.expt.common.dto.TplInfo;
import kd.hr.expt.common.enu.HiesExportRes;

/**
 * 引出界面工具：实体是否加密、打开密码界面或进度界面、传递权限参数
 */
public final class ExportUtil {

    /**
     * 引出进度界面
     */
    public static final String FORM_PROGRESS = "hies_exportprogress";

    /**
     * 加密实体的引出密码界面
     */
    public static final String FORM_PWD = "hies_exportpwd";

    /**
     * 公共参数：加密实体的引出密码（实体标识 -> 密码）
     */
    public static final String PARAM_ENTITY_PWD = "entityexportpwd";

    private static final String[] PERMISSION_KEYS = {"CheckRightAppId", "MainOrgIds", "RealPermissionEntityId",
        "BillFormId", "OperateName", "PermissionItemId"};

    private ExportUtil() {
    }

    /**
     * 实体的引出是否加密（公共参数中登记了该实体的引出密码）
     */
    public static boolean isEntityEncrypt(String entityNumber, String appId) {
        return getEntityPwd(entityNumber) != null;
    }

    /**
     * 实体的引出密码，未加密时为 null
     */
    public static String getEntityPwd(String entityNumber) {
        // The entityexportpwd public parameter must be a map from entity number to password; any
        // other value, or a null entity number, means no password.
        Object pwds = ParameterReader.loadPublicParameterFromCache().get(PARAM_ENTITY_PWD);
        if (!(pwds instanceof Map) || entityNumber == null) {
            return null;
        }
        Object pwd = ((Map<?, ?>) pwds).get(entityNumber);
        return pwd == null ? null : pwd.toString();
    }

    /**
     * 在发起界面的父界面（列表）上打开引出密码界面，密码正确后再打开进度界面
     */
    public static void showEntityPwdForm(TplInfo tplInfo, IFormView view, String extParam) {
        view.getParentView().showForm(buildParameter(FORM_PWD, tplInfo, view, extParam));
    }

    /**
     * 在发起界面的父界面（列表）上打开引出进度界面
     */
    public static void showProgressForm(TplInfo tplInfo, IFormView view, String extParam) {
        view.getParentView().showForm(buildParameter(FORM_PROGRESS, tplInfo, view, extParam));
    }

    /**
     * 把父界面（列表）的权限参数传给模板选择列表
     */
    public static void putPermissionInfo(ListShowParameter showParameter, IPageCache parentPageCache) {
        for (String key : PERMISSION_KEYS) {
            showParameter.setCustomParam(key, parentPageCache.get(key));
        }
    }

    /**
     * 发起界面的参数，加上模板、扩展参数、引出对象（formId）、是否当前列表、列表页面 id 及引出文件名
     */
    private static FormShowParameter buildParameter(String formId, TplInfo tplInfo, IFormView view, String extParam) {
        FormShowParameter source = view.getFormShowParameter();
        IPageCache pageCache = view.getPageCache();
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        // All custom parameters of the current page are copied first, so an existing
        // exportFileName and other settings carry over unless overwritten below.
        parameter.getCustomParams().putAll(source.getCustomParams());
        // The page cache formId wins over the show parameter when it is not blank.
        String entityNumber = StringUtils.isNotBlank(pageCache.get("formId")) ? pageCache.get("formId")
                : source.getCustomParam("formId");
        Object isCurrentList = source.getCustomParam("isCurrentList");
        if (isCurrentList == null) {
            // Without a show parameter the cache decides: only the text false gives false, and a
            // missing entry gives true.
            isCurrentList = !"false".equals(pageCache.get("isCurrentList"));
        }
        parameter.setCustomParam("formId", entityNumber);
        parameter.setCustomParam("isCurrentList", String.valueOf(isCurrentList));
        parameter.setCustomParam("extParam", extParam);
        parameter.setCustomParam("tplInfo", JSONObject.toJSONString(tplInfo));
        // The parent list's page id, which ExportContext.build uses to find the view and its bill
        // list.
        parameter.setCustomParam("pageId", view.getParentView().getPageId());
        if (source.getCustomParam("exportFileName") == null) {
            parameter.setCustomParam("exportFileName", fileName(entityNumber, tplInfo));
        }
        return parameter;
    }

    private static String fileName(String entityNumber, TplInfo tplInfo) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityNumber);
        // Falls back to the entity number when no metadata or display name is found.
        String name = type == null || type.getDisplayName() == null ? entityNumber : type.getDisplayName().getLocaleValue();
        String time = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
        String tplName = tplInfo == null || StringUtils.isBlank(tplInfo.getTplName()) ? "" : "_" + tplInfo.getTplName();
        // With the default pattern, entity name Employee and template Basic give Employee_Basic_
        // followed by the 14-digit timestamp and .xlsx; without a template name the _Basic part is
        // left out.
        return String.format(ResManager.loadKDString("%1$s%2$s_%3$s.xlsx", HiesExportRes.ExportUtil_0.resId(),
                "hrmp-hies-export"), name, tplName, time);
    }
}
