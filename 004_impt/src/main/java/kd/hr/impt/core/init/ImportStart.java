package kd.hr.impt.core.init;

import kd.hr.impt.common.dto.ImportContext;

/**
 * One import run: its context (template, plug-ins, log, counters) and its monitor.
 */
public class ImportStart {

    private final ImportContext importContext;

    private final ImportMonitor monitor = new ImportMonitor();

    public ImportStart(ImportContext importContext) {
        this.importContext = importContext;
    }

    public ImportContext getImportContext() {
        return importContext;
    }

    public ImportMonitor getMonitor() {
        return monitor;
    }
}
