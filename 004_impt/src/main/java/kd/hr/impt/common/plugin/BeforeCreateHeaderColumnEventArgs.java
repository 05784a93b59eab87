/*
 * Event arguments for plug-ins before the template's header columns are written; a plug-in can
 * read or replace the list of per-entity header formats.
 */
package kd.hr.impt.common.plugin;

import java.util.List;

import kd.hr.hies.business.export.ExportHeaderWriterFormat;
import kd.sdk.annotation.SdkPublic;

/**
 * 模板创建字段列前事件参数：插件可调整各实体的表头格式
 */
@SdkPublic(scriptName = "模板创建字段列前事件参数")
public class BeforeCreateHeaderColumnEventArgs extends ImportBaseEventArgs {

    private static final long serialVersionUID = 1469392817180424915L;

    /**
     * Null until setHeaderWriterFormats is called; the getter returns this same list, not a copy.
     */
    private List<ExportHeaderWriterFormat> headerWriterFormats;

    public BeforeCreateHeaderColumnEventArgs(String extParams) {
        super(extParams);
    }

    public List<ExportHeaderWriterFormat> getHeaderWriterFormats() {
        return headerWriterFormats;
    }

    public void setHeaderWriterFormats(List<ExportHeaderWriterFormat> headerWriterFormats) {
        this.headerWriterFormats = headerWriterFormats;
    }
}
