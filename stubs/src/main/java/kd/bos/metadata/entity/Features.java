// Part of the stand-in for the host platform (not the real host).
package kd.bos.metadata.entity;

/** What a field allows: import, export, must input. */
public class Features {
    private boolean importable = true;
    private boolean exportable = true;

    public boolean isImportable() {
        return importable;
    }

    public void setImportable(boolean importable) {
        this.importable = importable;
    }

    public boolean isExportable() {
        return exportable;
    }

    public void setExportable(boolean exportable) {
        this.exportable = exportable;
    }
}
