// Part of the stand-in for the host platform (not the real host).
package kd.bos.entity.list.option;

/** A user's options of a list. */
public class ListUserOption {
    private boolean defaultExportListAll;

    public boolean isDefaultExportListAll() { return defaultExportListAll; }
}
