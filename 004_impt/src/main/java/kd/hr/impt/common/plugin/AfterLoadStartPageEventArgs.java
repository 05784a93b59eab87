/*
 * Passes start-page information to afterLoadStartPage handlers: a form id, a page id and two
 * switches for choosing models. It is built only from the extParams string. Primitive flags start
 * as false and the ids start as null until set. HRImpPluginEngine hands the same instance to every
 * plugin, so later plugins see changes made by earlier ones.
 */
package kd.hr.impt.common.plugin;

import kd.sdk.annotation.SdkPublic;

/**
 * 导入引导起始页加载完成后事件参数
 */
@SdkPublic(scriptName = "导入引导起始页加载完成后事件参数")
public class AfterLoadStartPageEventArgs extends ImportBaseEventArgs {
    private static final long serialVersionUID = 8418257698272259499L;

    private String formId;

    private String pageId;

    private boolean enableSelectModelView;

    private boolean enableSelectModelItem;

    public AfterLoadStartPageEventArgs(String extParams) {
        super(extParams);
    }

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public String getPageId() {
        return pageId;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    public boolean isEnableSelectModelView() {
        return enableSelectModelView;
    }

    public void setEnableSelectModelView(boolean enableSelectModelView) {
        this.enableSelectModelView = enableSelectModelView;
    }

    public boolean isEnableSelectModelItem() {
        return enableSelectModelItem;
    }

    public void setEnableSelectModelItem(boolean enableSelectModelItem) {
        this.enableSelectModelItem = enableSelectModelItem;
    }
}
