package kd.hr.expt.common.dto;

import java.util.List;

import kd.bos.entity.plugin.args.SensitiveArgs;
import kd.hr.expt.core.init.ExportStart;
import kd.hr.hies.business.export.ExportDataWriterFormat;

/**
 * MESS 模板写数据上下文：主实体及关联子实体的数据写入格式（主实体在前），写在同一工作表
 */
public class WriteDataByMESSContext extends WriteDataContext {

    private final List<ExportDataWriterFormat> dataWriterFormats;

    private SensitiveArgs sensitiveArgs;

    public WriteDataByMESSContext(ExportStart exportStart, List<ExportDataWriterFormat> dataWriterFormats) {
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
