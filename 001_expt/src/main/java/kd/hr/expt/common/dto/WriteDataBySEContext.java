/*
 * Writing context for SE template exports; it adds no state of its own, so the writer formats list
 * alone describes its entities.
 */
package kd.hr.expt.common.dto;

import java.util.List;

import kd.hr.expt.core.init.ExportStart;
import kd.hr.hies.business.export.ExportDataWriterFormat;

/**
 * SE 模板写数据上下文：各实体的数据写入格式（第一个为主实体）
 */
public class WriteDataBySEContext extends WriteDataByTplContext {

    public WriteDataBySEContext(ExportStart exportStart, List<ExportDataWriterFormat> dataWriterFormats) {
        super(exportStart, dataWriterFormats);
    }
}
