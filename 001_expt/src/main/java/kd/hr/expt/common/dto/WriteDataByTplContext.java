/*
 * Shared base of the template-export writing contexts: the writer formats are fixed at
 * construction, while the masking arguments are set later.
 */
package kd.hr.expt.common.dto;

import java.util.List;

import kd.bos.entity.plugin.args.SensitiveArgs;
import kd.hr.expt.core.init.ExportStart;
import kd.hr.hies.business.export.ExportDataWriterFormat;

/**
 * 按模板引出的写数据上下文：各实体的数据写入格式（主实体在前）及脱敏参数
 */
public abstract class WriteDataByTplContext extends WriteDataContext {

    private final List<ExportDataWriterFormat> dataWriterFormats;

    /**
     * Null until setSensitiveArgs is called, so readers must handle its absence.
     */
    private SensitiveArgs sensitiveArgs;

    protected WriteDataByTplContext(ExportStart exportStart, List<ExportDataWriterFormat> dataWriterFormats) {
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
