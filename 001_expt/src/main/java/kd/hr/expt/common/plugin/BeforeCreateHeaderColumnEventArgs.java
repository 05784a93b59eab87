/*
 * Event arguments for beforeCreateHeaderColumn, giving plugins the export context and the list of
 * column key and caption pairs.
 */
package kd.hr.expt.common.plugin;

import java.util.List;

import kd.bos.entity.datamodel.KeyValue;
import kd.hr.expt.common.dto.ExportContext;
import kd.hr.hies.common.dto.AbstractEventArgs;

/**
 * 创建引出表头列前事件参数：列表列（key 为列标识，value 为列标题）
 */
public class BeforeCreateHeaderColumnEventArgs extends AbstractEventArgs {

    private static final long serialVersionUID = 1L;

    private final transient ExportContext context;

    /**
     * The constructor leaves it null until the caller fills it; a plugin may edit the list or
     * replace it through setFieldCaptions.
     */
    private List<KeyValue> fieldCaptions;

    public BeforeCreateHeaderColumnEventArgs(ExportContext context) {
        super(context.getExtParam());
        this.context = context;
    }

    public ExportContext getContext() {
        return context;
    }

    public List<KeyValue> getFieldCaptions() {
        return fieldCaptions;
    }

    public void setFieldCaptions(List<KeyValue> fieldCaptions) {
        this.fieldCaptions = fieldCaptions;
    }
}
