/*
 * Event arguments for beforeQueryPrimaryKeys, carrying the export context plus the filters and
 * sort order a plugin may replace before primary keys are queried.
 */
package kd.hr.expt.common.plugin;

import kd.bos.orm.query.QFilter;
import kd.hr.expt.common.dto.ExportContext;
import kd.hr.hies.common.dto.AbstractEventArgs;

/**
 * 查询引出单据主键前事件参数：过滤条件与排序，插件可替换
 */
public class BeforeQueryPrimaryKeysEventArgs extends AbstractEventArgs {

    private static final long serialVersionUID = 1L;

    private final transient ExportContext context;

    /**
     * Neither the sort order nor the filters are set by the constructor, so both stay null until
     * filled through the setters.
     */
    private String orderby;

    private QFilter[] qFilters;

    public BeforeQueryPrimaryKeysEventArgs(ExportContext context) {
        super(context.getExtParam());
        this.context = context;
    }

    public ExportContext getContext() {
        return context;
    }

    public String getOrderby() {
        return orderby;
    }

    public void setOrderby(String orderby) {
        this.orderby = orderby;
    }

    public QFilter[] getqFilters() {
        return qFilters;
    }

    public void setqFilters(QFilter[] qFilters) {
        this.qFilters = qFilters;
    }
}
