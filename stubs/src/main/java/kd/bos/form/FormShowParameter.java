// Part of the stand-in for the host platform (not the real host).
package kd.bos.form;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.bill.OperationStatus;

/** What opens a form: form id, custom params, parent page, open style and the close call-back. */
public class FormShowParameter {
    private String formId;
    private String caption;
    private String pageId;
    private String parentPageId;
    private String rootPageId;
    private String appId;
    private String serviceAppId;
    private String settingKey;
    private Map<String, Object> customParams = new LinkedHashMap<>();
    private final OpenStyle openStyle = new OpenStyle();
    private CloseCallBack closeCallBack;
    private OperationStatus status = OperationStatus.ADDNEW;
    private int cancelRight;
    private boolean cancelDataRight;

    /** Builds a parameter from a map: "formId", "caption", "pageId", "parentPageId", "appId", "customParams"; other keys become custom params. */
    @SuppressWarnings("unchecked")
    public static FormShowParameter createFormShowParameter(Map<String, Object> map) {
        FormShowParameter p = new FormShowParameter();
        if (map == null) {
            return p;
        }
        for (Map.Entry<String, Object> e : map.entrySet()) {
            Object v = e.getValue();
            switch (e.getKey()) {
                case "formId": p.setFormId((String) v); break;
                case "caption": p.setCaption((String) v); break;
                case "pageId": p.setPageId((String) v); break;
                case "parentPageId": p.setParentPageId((String) v); break;
                case "appId": p.setAppId((String) v); break;
                case "customParams": if (v instanceof Map) p.getCustomParams().putAll((Map<String, Object>) v); break;
                default: p.setCustomParam(e.getKey(), v);
            }
        }
        return p;
    }

    public FormShowParameter getShowParameter() { return this; }

    public String getSettingKey() { return settingKey; }

    public void setSettingKey(String settingKey) { this.settingKey = settingKey; }

    public String getFormId() { return formId; }

    public void setFormId(String formId) { this.formId = formId; }

    public String getCaption() { return caption; }

    public void setCaption(String caption) { this.caption = caption; }

    public String getPageId() { return pageId; }

    public void setPageId(String pageId) { this.pageId = pageId; }

    public String getParentPageId() { return parentPageId; }

    public void setParentPageId(String parentPageId) { this.parentPageId = parentPageId; }

    public String getRootPageId() { return rootPageId; }

    public void setRootPageId(String rootPageId) { this.rootPageId = rootPageId; }

    public String getAppId() { return appId; }

    public void setAppId(String appId) { this.appId = appId; }

    public String getServiceAppId() { return serviceAppId; }

    public void setServiceAppId(String serviceAppId) { this.serviceAppId = serviceAppId; }

    public Map<String, Object> getCustomParams() { return customParams; }

    public void setCustomParams(Map<String, Object> customParams) {
        this.customParams = customParams == null ? new LinkedHashMap<>() : customParams;
    }

    @SuppressWarnings("unchecked")
    public <T> T getCustomParam(String key) { return (T) customParams.get(key); }

    public void setCustomParam(String key, Object value) { customParams.put(key, value); }

    public OpenStyle getOpenStyle() { return openStyle; }

    public CloseCallBack getCloseCallBack() { return closeCallBack; }

    public void setCloseCallBack(CloseCallBack closeCallBack) { this.closeCallBack = closeCallBack; }

    public OperationStatus getStatus() { return status; }

    public void setStatus(OperationStatus status) { this.status = status; }

    /** Not 0 when the user's function right on the form changed after it opened. */
    public int getCancelRight() { return cancelRight; }

    public void setCancelRight(int cancelRight) { this.cancelRight = cancelRight; }

    /** True when the user's data right changed after the form opened. */
    public boolean isCancelDataRight() { return cancelDataRight; }

    public void setCancelDataRight(boolean cancelDataRight) { this.cancelDataRight = cancelDataRight; }

    /** The form's settings from its metadata: the caption is the form's name. */
    public FormConfig getFormConfig() {
        com.alibaba.fastjson.JSONObject meta = kd.bos.entity.MetadataLoader.readFile(formId);
        Object name = meta == null ? null : meta.get("name");
        kd.bos.dataentity.entity.LocaleString caption = name instanceof java.util.Map
            ? kd.bos.dataentity.entity.LocaleString.fromMap((Map<String, String>) name) : new kd.bos.dataentity.entity.LocaleString(name == null ? formId : name.toString());
        return new FormConfig(caption);
    }
}
