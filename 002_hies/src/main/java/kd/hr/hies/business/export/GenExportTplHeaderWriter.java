package kd.hr.hies.business.export;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hies.business.impt.GenImportTplHeaderWriter;

import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

/**
 * Writes the header of an export template: the same owner, key and title rows as an import
 * template (see GenImportTplHeaderWriter), without descriptions, dropdowns or the column-count row.
 */
public final class GenExportTplHeaderWriter {

    private GenExportTplHeaderWriter() {
    }

    /**
     * @return the column after the last one written
     */
    public static int writeHeader(SXSSFWorkbook wb, SXSSFSheet sheet, ExportSheetStyle styles, ExportHeaderWriterFormat format,
                                  int offset, DynamicObject tpl, ExportDataWriterFormat dataWriterFormat, boolean existMergeCol) {
        return GenImportTplHeaderWriter.writeColumns(sheet, null, styles, format, offset, dataWriterFormat, existMergeCol,
                format.getDropDownStartIndex(), false);
    }
}
