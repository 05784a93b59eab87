/*
 * Writes prepared cell data into a streaming POI sheet, one row per element of dataRows, starting
 * below a row number the caller gives. In each element, the "col", "style" and "val" entries of
 * every cell description set the column, style and text. The integer key of each entry does not
 * affect where the cell goes.
 */
package kd.hr.impt.business.template;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.xssf.streaming.SXSSFCell;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;

/**
 * 导出模板数据写出
 *
 */
public class ExportByTplDataWriter {
    private static Log log = LogFactory.getLog(ExportByTplDataWriter.class);
    /**
     * sheet对象
     */
    private SXSSFSheet sheet;
    /**
     * 需要写出的数据,key为索引,value为数据map
     */
    private List<Map<Integer, Map<String, Object>>> dataRows;
    /**
     * 构造器
     * @param sheet sheet对象
     * @param dataRows 需要写出的数据
     */
    public ExportByTplDataWriter(SXSSFSheet sheet, List<Map<Integer, Map<String, Object>>> dataRows) {
        this.sheet = sheet;
        this.dataRows = dataRows;
    }

    /**
     * 写出数据
     * @param rowNumber 当前数据写出行号
     * @return 下次行起始行号
     */
    public int write(int rowNumber) {
        for (Map<Integer, Map<String, Object>> row : dataRows) {
            // Pre-increment puts the first row one below the given number. With rowNumber 3 and
            // two elements, rows 4 and 5 are filled and 5 is returned. An empty list returns
            // rowNumber unchanged.
            SXSSFRow dataRow = getRow(sheet, ++rowNumber);
            Iterator<Map.Entry<Integer, Map<String, Object>>> iterator = row.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<Integer, Map<String, Object>> next = iterator.next();
                Map<String, Object> map = next.getValue();
                // A null row skips this element's cells, but rowNumber has already advanced, so
                // that row stays empty.
                if (dataRow != null) {
                    // The description must hold an Integer under "col", and "val" is cast to
                    // String.
                    SXSSFCell cell = createCell(dataRow, (Integer)map.get("col"), (CellStyle)map.get("style"));
                    cell.setCellValue((String)map.get("val"));
                }
            }
        }
        return rowNumber;
    }

    private static SXSSFCell createCell(SXSSFRow row, int column, CellStyle style) {
        SXSSFCell cell = row.createCell(column);
        cell.setCellStyle(style);
        return cell;
    }

    private static SXSSFRow getRow(SXSSFSheet sheet, int r) {
         try {
            SXSSFRow row = sheet.getRow(r);
            if (row == null) {
                row = sheet.createRow(r);
            }
            return row;
        }catch (Exception e){
            log.error(e);
            return null;
        }
    }
}
