/*
 * Argument object for the event fired before the template's header columns are created. The
 * constructor fills the inherited view, model, entity id and entry key from its parameters.
 * Plugins read or replace two lists: one of header write formats and one of base-data write
 * formats for the entry's fields.
 */
package kd.hrmp.hies.entry.common.plugin.impt;

import java.util.List;

import kd.bos.entity.datamodel.KeyValue;
import kd.bos.form.IFormView;
import kd.hr.hies.business.export.F7BdWriteFormat;
import kd.sdk.annotation.SdkPublic;

/**
 *
 * @Description  创建模板字段列前事件参数
 *
 */
@SdkPublic(scriptName = "创建模板字段列前事件参数")
public class BeforeCreateHeaderColumnEventArgs extends EntryImportBaseEventArgs {
    private static final long serialVersionUID = -1067078639900239058L;
    // 字段格式信息
    private List<KeyValue> headerWriterFormats;
    /*
     * 当前分录字段的基础资料格式配置
     */
    private List<F7BdWriteFormat> f7BdWriteFormats;

    public BeforeCreateHeaderColumnEventArgs(String extParams,String entityId,String entryKey,
                                             IFormView parentView){
        super(extParams);
        setFormView(parentView);
        // The model is read from parentView, so a null view throws a NullPointerException here,
        // before the entity id and entry key are set.
        setDataModel(parentView.getModel());
        setEntityId(entityId);
        setEntryKey(entryKey);
    }

    public List<KeyValue> getHeaderWriterFormats() {
        return headerWriterFormats;
    }

    public void setHeaderWriterFormats(List<KeyValue> headerWriterFormats) {
        this.headerWriterFormats = headerWriterFormats;
    }

    public List<F7BdWriteFormat> getF7BdWriteFormats() {
        return f7BdWriteFormats;
    }

    public void setF7BdWriteFormats(List<F7BdWriteFormat> f7BdWriteFormats) {
        this.f7BdWriteFormats = f7BdWriteFormats;
    }
}
