// Part of the stand-in for the host platform (not the real host).
package kd.bos.entity.datamodel;

public class ListSelectedRow {
    private Object primaryKeyValue;
    private int rowKey;
    private String number;

    public ListSelectedRow(Object primaryKeyValue, int rowKey) {
        this.primaryKeyValue = primaryKeyValue;
        this.rowKey = rowKey;
    }

    public Object getPrimaryKeyValue() { return primaryKeyValue; }

    public int getRowKey() { return rowKey; }

    public void setNumber(String number) { this.number = number; }
}
