// Part of the stand-in for the host platform (not the real host).
package kd.bos.form.control;

public class EntryState {
    private final int[] selectedRows;

    public EntryState(int[] selectedRows) {
        this.selectedRows = selectedRows;
    }

    public int[] getSelectedRows() { return selectedRows.clone(); }
}
