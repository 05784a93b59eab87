/*
 * Event arguments for afterQueryData, passing the export context and the list of queried records
 * to user plugins.
 */
package kd.hr.expt.common.plugin;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.expt.common.dto.ExportContext;
import kd.hr.hies.common.dto.AbstractEventArgs;

/**
 * 按模板引出查询单据数据后事件参数：本批单据，插件可就地修改
 */
public class AfterQueryDataEventArgs extends AbstractEventArgs {

    private static final long serialVersionUID = 1L;

    private final transient ExportContext context;

    /**
     * Transient, so context and records are dropped if the arguments are serialized; the caller's
     * list is stored as is, so in-place edits reach the export.
     */
    private final transient List<DynamicObject> dataList;

    public AfterQueryDataEventArgs(ExportContext context, List<DynamicObject> dataList) {
        super(context.getExtParam());
        this.context = context;
        this.dataList = dataList;
    }

    public ExportContext getContext() {
        return context;
    }

    public List<DynamicObject> getDataList() {
        return dataList;
    }
}
