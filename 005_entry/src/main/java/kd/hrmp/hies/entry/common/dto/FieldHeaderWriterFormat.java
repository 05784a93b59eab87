/*
 * Holds how one field's header column is written: the column width, the comment text and whether
 * input is required.
 */
package kd.hrmp.hies.entry.common.dto;

public class FieldHeaderWriterFormat {

    /**
     * 单元格宽度
     */
    private int colWidth;
    /**
     * 批注
     */
    private String comment;
    /**
     * 是否必填
     */
    private boolean isMustInput;

    public int getColWidth() {
        return colWidth;
    }

    public void setColWidth(int colWidth) {
        this.colWidth = colWidth;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    /**
     * Bean-style getter, so the property is exposed as mustInput, matching setMustInput.
     */
    public boolean isMustInput() {
        return isMustInput;
    }

    public void setMustInput(boolean mustInput) {
        isMustInput = mustInput;
    }
}
