/*
 * Writing context for MEMS template exports, adding a mutable entity-to-sheet map on top of the
 * template writer formats.
 */
package kd.hr.expt.common.dto;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.hr.expt.core.init.ExportStart;
import kd.hr.hies.business.export.ExportDataWriterFormat;

/**
 * MEMS 模板写数据上下文：各实体的数据写入格式及所写的工作表（实体 -> 工作表名）
 */
public class WriteDataByMEMSContext extends WriteDataByTplContext {

    /**
     * Starts empty and is filled through the getter; a second put for the same entity replaces its
     * sheet name.
     */
    private final Map<String, String> entitySheetMap = new HashMap<>(4);

    public WriteDataByMEMSContext(ExportStart exportStart, List<ExportDataWriterFormat> dataWriterFormats) {
        super(exportStart, dataWriterFormats);
    }

    public Map<String, String> getEntitySheetMap() {
        return entitySheetMap;
    }
}
