package kd.hr.expt.common.dto;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.plugin.args.SensitiveArgs;
import kd.hr.expt.core.init.ExportStart;
import kd.hr.hies.business.export.ExportDataWriterFormat;

/**
 * MEMS 模板写数据上下文：各实体的数据写入格式及所写的工作表（实体 -> 工作表名）
 */
public class WriteDataByMEMSContext extends WriteDataContext {

    private final List<ExportDataWriterFormat> dataWriterFormats;

    private SensitiveArgs sensitiveArgs;

    private final Map<String, String> entitySheetMap = new HashMap<>(4);

    public Map<String, String> getEntitySheetMap() {
        return entitySheetMap;
    }

    public WriteDataByMEMSContext(ExportStart exportStart, List<ExportDataWriterFormat> dataWriterFormats) {
        super(exportStart);
        this.dataWriterFormats = dataWriterFormats;
    }

    public List<ExportDataWriterFormat> getDataWriterFormats() {
        return dataWriterFormats;
    }

    public SensitiveArgs getSensitiveArgs() {
        return sensitiveArgs;
    }

    public void setSensitiveArgs(SensitiveArgs sensitiveArgs) {
        this.sensitiveArgs = sensitiveArgs;
    }
}
