// Part of the stand-in for the host platform (not the real host).
package kd.bos.form.plugin;

public interface IExportEntryPlugin {
    void afterExportEntry(AfterExportEntryEvent e);
}
