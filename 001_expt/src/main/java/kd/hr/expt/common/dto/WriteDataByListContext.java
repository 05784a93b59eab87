/*
 * Writing context for list exports, adding the list columns whose order fixes the cell order of
 * every row built by ExportByListConvertWriteData.
 */
package kd.hr.expt.common.dto;

import java.util.List;

import kd.bos.entity.datamodel.ListField;
import kd.hr.expt.core.init.ExportStart;

/**
 * 列表引出写数据上下文：列表列（列顺序即单元格顺序）
 */
public class WriteDataByListContext extends WriteDataContext {

    private final List<ListField> listFields;

    public WriteDataByListContext(ExportStart exportStart, List<ListField> listFields) {
        super(exportStart);
        this.listFields = listFields;
    }

    public List<ListField> getListFields() {
        return listFields;
    }
}
