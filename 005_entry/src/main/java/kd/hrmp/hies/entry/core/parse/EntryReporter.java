package kd.hrmp.hies.entry.core.parse;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hies.common.util.ImportFileUtil;
import kd.hrmp.hies.entry.core.init.EntryImportContext;
import kd.hrmp.hies.entry.core.init.EntryImportStarter;

/**
 * Builds the error report of an entry import: the uploaded workbook is read again and
 * EntryExcelImptFailedSheetHandler keeps its header rows and only the rows with errors, each with
 * its messages in the first column. The handler uploads the report and caches its URL under the
 * task's "urls" key. The local copy of the upload is deleted afterwards.
 */
public class EntryReporter {

    private static final Log LOGGER = LogFactory.getLog(EntryReporter.class);

    private final EntryImportContext importContext;

    public EntryReporter(EntryImportStarter importStarter) {
        this.importContext = importStarter.getImportContext();
    }

    /**
     * Failures are only logged, so the import still finishes; the dialog then keeps telling the
     * user that the report is being generated.
     */
    public void genReport() {
        try {
            new EntryExcelReader(importContext).read(EntryParser.getImportFile(importContext),
                new EntryExcelImptFailedSheetHandler(importContext));
        } catch (Throwable e) {
            LOGGER.error("EntryReporter_genReport() failed.", e);
        } finally {
            try {
                ImportFileUtil.deleteLocalTempFile(importContext.getFileLocalPath());
            } catch (Throwable e) {
                LOGGER.error(e);
            }
        }
    }
}
