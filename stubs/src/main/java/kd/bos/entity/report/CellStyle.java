// Part of the stand-in for the host platform (not the real host).
package kd.bos.entity.report;

public class CellStyle {
    private int row;
    private String fieldKey;
    private String foreColor;

    public void setRow(int row) { this.row = row; }

    public void setFieldKey(String fieldKey) { this.fieldKey = fieldKey; }

    public void setForeColor(String foreColor) { this.foreColor = foreColor; }
}
