package kd.hr.hies.common.util;

import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;

/**
 * Small helpers on streaming workbooks.
 */
public class ExcelUtil {

    /**
     * The row of the sheet, created when it does not exist yet.
     */
    public static SXSSFRow getRow(SXSSFSheet sheet, int rowNum) {
        SXSSFRow row = sheet.getRow(rowNum);
        return row != null ? row : sheet.createRow(rowNum);
    }
}
