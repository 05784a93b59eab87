// Part of the stand-in for the host platform (not the real host).
package kd.bos.form.control;

public class TreeEntryGrid extends EntryGrid {
    private boolean collapse;

    public void setCollapse(boolean collapse) { this.collapse = collapse; }
}
