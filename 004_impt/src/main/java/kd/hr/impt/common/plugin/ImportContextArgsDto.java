package kd.hr.impt.common.plugin;

import kd.hr.hies.common.dto.AbstractEventArgs;
import kd.hr.impt.common.dto.ImportContext;

/**
 * Carries the import context to the engine for afterInitContext and afterImportComplete; the
 * engine builds each plug-in's own args from it.
 */
public class ImportContextArgsDto extends AbstractEventArgs {

    private static final long serialVersionUID = -7090357127356196787L;

    private final transient ImportContext importContext;

    public ImportContextArgsDto(ImportContext importContext) {
        this.importContext = importContext;
    }

    public ImportContext getImportContext() {
        return importContext;
    }
}
