/*
 * Tests two template helpers: getColumnLabel, which turns 1-based column numbers into Excel
 * letters, and ExportByTplDataWriter, which writes data rows below a start row and returns the
 * last row it used.
 */
package kd.hr.impt.business.template;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.junit.jupiter.api.Test;

class ExcelTemplateGenerateTest {

    @Test
    void columnLabelsFollowExcelLettering() {
        // Letters count in bijective base 26: 27 = 1·26 + 1 gives "AA", 702 = 26·26 + 26 gives
        // "ZZ", and 703 rolls over to "AAA".
        assertEquals("A", ExcelTemplateGenerate.getColumnLabel(1));
        assertEquals("Z", ExcelTemplateGenerate.getColumnLabel(26));
        assertEquals("AA", ExcelTemplateGenerate.getColumnLabel(27));
        assertEquals("AZ", ExcelTemplateGenerate.getColumnLabel(52));
        assertEquals("BA", ExcelTemplateGenerate.getColumnLabel(53));
        assertEquals("ZZ", ExcelTemplateGenerate.getColumnLabel(702));
        assertEquals("AAA", ExcelTemplateGenerate.getColumnLabel(703));
    }

    @Test
    void dataRowsAreWrittenAfterTheGivenRow() throws Exception {
        try (SXSSFWorkbook wb = new SXSSFWorkbook(100)) {
            SXSSFSheet sheet = wb.createSheet("s");
            List<Map<Integer, Map<String, Object>>> rows = List.of(row(0, "a"), row(2, "c"));
            // Starting after row 5, the two rows land on rows 6 and 7 and write returns 7; each
            // cell's "col" picks its cell index.
            int last = new ExportByTplDataWriter(sheet, rows).write(5);
            assertEquals(7, last);
            assertEquals("a", sheet.getRow(6).getCell(0).getStringCellValue());
            assertEquals("c", sheet.getRow(7).getCell(2).getStringCellValue());
            assertEquals(5, new ExportByTplDataWriter(sheet, Collections.emptyList()).write(5));
            // Removes the temporary files that back the streaming sheet.
            wb.dispose();
        }
    }

    /**
     * Builds a one-cell row keyed by its column, holding "col", "val" and a null "style" in a
     * HashMap.
     */
    private static Map<Integer, Map<String, Object>> row(int col, String val) {
        Map<String, Object> cell = new HashMap<>();
        cell.put("col", col);
        cell.put("val", val);
        cell.put("style", null);
        return Map.of(col, cell);
    }
}
