/*
 * Carries one converted batch of list rows to the writer: the cell values per row, the entity they
 * came from and the batch's bill data count.
 */
package kd.hr.expt.common.dto;

import java.util.List;

/**
 * 列表引出转换后的一批行，交给写表
 */
public class ListExportConvertData {

    private List<List<Object>> dataRows;

    private String entityId;

    /**
     * Set by whoever builds the batch; nothing here ties it to the size of dataRows.
     */
    private int billDataCount;

    public List<List<Object>> getDataRows() {
        return dataRows;
    }

    public void setDataRows(List<List<Object>> dataRows) {
        this.dataRows = dataRows;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public int getBillDataCount() {
        return billDataCount;
    }

    public void setBillDataCount(int billDataCount) {
        this.billDataCount = billDataCount;
    }
}
