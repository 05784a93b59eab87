/*
 * Event arguments for beforeWriteData, passing the export context and one batch of formatted list
 * rows to user plugins.
 */
package kd.hr.expt.common.plugin;

import java.util.List;

import kd.hr.expt.common.dto.ExportContext;
import kd.hr.hies.common.dto.AbstractEventArgs;

/**
 * 列表引出写入数据前事件参数：本批行数据（按列表列顺序），插件可就地修改
 */
public class BeforeWriteDataEventArgs extends AbstractEventArgs {

    private static final long serialVersionUID = 1L;

    private final transient ExportContext context;

    /**
     * Not transient and not copied: the caller's list is stored as is, so plugin edits are what
     * the caller reads back through getListDataRows.
     */
    private final List<List<Object>> listDataRows;

    public BeforeWriteDataEventArgs(ExportContext context, List<List<Object>> listDataRows) {
        super(context.getExtParam());
        this.context = context;
        this.listDataRows = listDataRows;
    }

    public ExportContext getContext() {
        return context;
    }

    public List<List<Object>> getListDataRows() {
        return listDataRows;
    }
}
