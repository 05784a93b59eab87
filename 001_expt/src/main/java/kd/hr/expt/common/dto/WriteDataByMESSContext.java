/*
 * Writing context for MESS template exports; it adds no state of its own, so the layout is known
 * only from its type.
 */
package kd.hr.expt.common.dto;

import java.util.List;

import kd.hr.expt.core.init.ExportStart;
import kd.hr.hies.business.export.ExportDataWriterFormat;

/**
 * MESS 模板写数据上下文：主实体及关联子实体的数据写入格式（主实体在前），写在同一工作表
 */
public class WriteDataByMESSContext extends WriteDataByTplContext {

    public WriteDataByMESSContext(ExportStart exportStart, List<ExportDataWriterFormat> dataWriterFormats) {
        super(exportStart, dataWriterFormats);
    }
}
