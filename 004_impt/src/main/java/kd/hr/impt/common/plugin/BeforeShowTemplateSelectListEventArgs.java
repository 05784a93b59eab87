/*
 * Event arguments fired before the template selection list opens, carrying the list's filter.
 */
package kd.hr.impt.common.plugin;

import kd.bos.orm.query.QFilter;
import kd.sdk.annotation.SdkPublic;

/**
 * 显示模板选择列表前事件参数：插件可追加模板过滤条件
 */
@SdkPublic(scriptName = "显示模板选择列表前事件参数")
public class BeforeShowTemplateSelectListEventArgs extends ImportBaseEventArgs {

    private static final long serialVersionUID = 3968093360874447285L;

    /**
     * 模板（hies_diaetplconf）列表的过滤条件
     */
    private QFilter filter;

    /**
     * Starts with the caller's filter; setFilter replaces it as a whole rather than combining with
     * it.
     */
    public BeforeShowTemplateSelectListEventArgs(String extParams, QFilter filter) {
        super(extParams);
        this.filter = filter;
    }

    public QFilter getFilter() {
        return filter;
    }

    public void setFilter(QFilter filter) {
        this.filter = filter;
    }
}
