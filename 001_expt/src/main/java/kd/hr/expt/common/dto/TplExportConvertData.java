/*
 * Carries one converted batch of template-export rows to the sheet writer, with its bill data
 * count and, for MEMS, the target entity and sheet name.
 */
package kd.hr.expt.common.dto;

import java.util.List;
import java.util.Map;

/**
 * 模板引出转换后的一批行（列 -> {col, style, val}），entityId / sheetName 为 MEMS 时所写的实体及工作表
 */
public class TplExportConvertData {

    /**
     * Each row maps a column index to that cell's attribute map, so the columns present need not
     * be contiguous.
     */
    private List<Map<Integer, Map<String, Object>>> dataRows;

    private int billDataCount;

    private String entityId;

    /**
     * Stays null unless set, as only MEMS writes each entity to its own sheet.
     */
    private String sheetName;

    public List<Map<Integer, Map<String, Object>>> getDataRows() {
        return dataRows;
    }

    public void setDataRows(List<Map<Integer, Map<String, Object>>> dataRows) {
        this.dataRows = dataRows;
    }

    public int getBillDataCount() {
        return billDataCount;
    }

    public void setBillDataCount(int billDataCount) {
        this.billDataCount = billDataCount;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public String getSheetName() {
        return sheetName;
    }

    public void setSheetName(String sheetName) {
        this.sheetName = sheetName;
    }
}
