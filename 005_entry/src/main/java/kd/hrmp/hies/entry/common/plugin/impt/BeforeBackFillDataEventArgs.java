package kd.hrmp.hies.entry.common.plugin.impt;

import java.util.List;

import kd.hr.impt.common.dto.ImportBillData;
import kd.hrmp.hies.entry.core.init.EntryImportContext;
import kd.sdk.annotation.SdkPublic;

/**
 *
 * @Description  数据回填前事件参数
 *
 */
@SdkPublic(scriptName = "数据回填前事件参数")
public class BeforeBackFillDataEventArgs extends EntryImportBaseEventArgs {
    private static final long serialVersionUID = -1953217793584561347L;
    // 待回填的行数据
    private List<ImportBillData> rowData;

    /**
     * Holds the rows that passed validation, in the order they are written to the entry. In-place edits take effect.
     */
    public BeforeBackFillDataEventArgs(EntryImportContext importContext) {
        super(importContext);
    }

    public List<ImportBillData> getRowData() {
        return rowData;
    }

    public void setRowData(List<ImportBillData> rowData) {
        this.rowData = rowData;
    }
}
