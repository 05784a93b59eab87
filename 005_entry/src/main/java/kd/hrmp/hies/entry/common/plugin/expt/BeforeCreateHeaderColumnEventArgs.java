/*
 * Arguments for the event raised before template header columns are created; the engine hands the
 * same instance to each plugin in turn, so field captions set by one plugin are what the next one
 * sees.
 */
package kd.hrmp.hies.entry.common.plugin.expt;

import java.util.List;

import kd.bos.entity.datamodel.KeyValue;
import kd.hrmp.hies.entry.core.init.EntryExpStarter;
import kd.sdk.annotation.SdkPublic;

/**
 * @description 创建模板字段列前事件参数
 */
@SdkPublic(scriptName = "\u521b\u5efa\u6a21\u677f\u5b57\u6bb5\u5217\u524d\u4e8b\u4ef6\u53c2\u6570")
public class BeforeCreateHeaderColumnEventArgs extends EntryExportBaseEventArgs {

    private static final long serialVersionUID = -1122498328874442082L;

    /**
     * 字段名称的集合
     */
    private List<KeyValue> fieldCaptions;

    /**
     * 构造方法
     *
     * @param context 导出参数
     */
    public BeforeCreateHeaderColumnEventArgs(EntryExpStarter context) {
        super(context);
    }

    /**
     * 获取字段集合
     *
     * @return
     */
    public List<KeyValue> getFieldCaptions() {
        return fieldCaptions;
    }

    /**
     * 设置字段集合
     *
     * @param fieldCaptions 字段集合
     */
    public void setFieldCaptions(List<KeyValue> fieldCaptions) {
        // Replaces the reference outright; the next plugin in the loop reads whatever list is set
        // here.
        this.fieldCaptions = fieldCaptions;
    }
}
