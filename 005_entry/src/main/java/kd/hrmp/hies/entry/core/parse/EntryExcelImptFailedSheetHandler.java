/*
 * Builds an xlsx workbook that keeps only the rows that failed import, each labelled with its
 * error message, and uploads it. The inherited sheet parser passes each parsed row to handleRow,
 * which copies it into a streaming workbook through initBook. That path then calls handleSheet,
 * which keeps the header rows, writes error text into column 0 and drops rows with no logged
 * error. When the document of the last sheet ends, the workbook is written to a temp file and
 * uploaded to the attachment file service. The resulting URL is stored in the shared
 * EntryImportContext and in the "hies" app cache under the task's "urls" key.
 */
package kd.hrmp.hies.entry.core.parse;

import com.google.common.collect.Maps;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.FileNameUtils;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.cache.IHRAppCache;
import kd.hr.hies.common.constant.ImportCacheKeyType;
import kd.hr.hies.common.util.HIESUtil;
import kd.hr.hies.common.util.ImportFileUtil;
import kd.hr.hies.common.util.MethodUtil;
import kd.hr.impt.common.dto.ImportLog;
import kd.hr.impt.common.dto.ImportRowErrorLog;
import kd.hr.impt.core.parse.SheetHandler;
import kd.hrmp.hies.entry.core.init.EntryImportContext;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.xssf.model.CommentsTable;
import org.apache.poi.xssf.streaming.SXSSFCell;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTWorksheet;
import org.xml.sax.SAXException;

public class EntryExcelImptFailedSheetHandler extends SheetHandler {

    private static final Log LOGGER = LogFactory.getLog(EntryExcelImptFailedSheetHandler.class);

    // 导入上下文
    private final EntryImportContext importContext;
    private final SXSSFWorkbook sxssfWorkbook;
    private final Map<String, SXSSFSheet> sheetsMap = new HashMap<>();
    private final Map<Integer, CellStyle> stylesMap = new HashMap<>();
    private final Map<String, SXSSFRow> nameRowsMap = new HashMap<>();

    private final boolean hasMergeColumn;
    private int curErrorLineNum;
    /**
     * Index of the field-name row. That row is recorded per sheet in nameRowsMap so
     * handleSheetComments can attach comments to it.
     */
    private int fieldNameIndex = 4;
    /**
     * 构造方法初始化字段
     * @param importContext 导入上下文
     */
    public EntryExcelImptFailedSheetHandler(EntryImportContext importContext) {
        this.importContext = importContext;
        // A streaming workbook with a window of 5000 rows. Older rows are flushed to temporary
        // storage and can no longer be changed.
        this.sxssfWorkbook = new SXSSFWorkbook(5000);
        // Copies the context flag into the inherited field so the base-class helpers use the same
        // setting.
        super.hasErrorRow = this.importContext.isHasErrorRow();
        this.hasMergeColumn = importContext.isHasMergeColumn();
        // Index of the last written output row. The first error row goes one past it: row 6 when a
        // merge row exists, row 5 otherwise.
        this.curErrorLineNum = (this.hasMergeColumn) ? 5 : 4;
        initStylesMap(sxssfWorkbook, stylesMap);
    }
    @Override
    public void handleRow(ParsedRow currentRow) {
        initBook(this.sxssfWorkbook, sheetsMap, stylesMap, currentRow, false);
    }

    @Override
    public void handleSheet(ParsedRow parsedRow, SXSSFWorkbook workbook, SXSSFSheet sxssfSheet, Map<Integer, CellStyle> stylesMap, boolean isAllData) {
        int currRowNum = parsedRow.getRowNum();
        int errStartLine = (hasMergeColumn) ? 5 : 4;
        // Row 0 starts a new sheet, so merged cells and data-column styles are set up once per
        // sheet here.
        if (currRowNum == 0) {
            // Each sheet packs its failed rows under its own header.
            this.curErrorLineNum = errStartLine;
            // 合并列
            handleMergeCells(sxssfSheet, this.importContext.getMergeCellList().get(this.getCurrentSheetName()), hasErrorRow,true);
            handleDataColStyle(workbook, sxssfSheet, stylesMap, hasErrorRow);
        }
        if (currRowNum == fieldNameIndex) {
            SXSSFRow curRow = getRow(sxssfSheet, currRowNum);
            curRow.setHidden(parsedRow.isHideRow());
            nameRowsMap.put(this.getCurrentSheetName(), curRow);
            // When the source sheet has no error column, this handler adds a result header in
            // column 0. The width of 12800 is in 1/256-character units, which is 50 characters.
            if(!hasErrorRow) {
                SXSSFCell cell = curRow.createCell(0);
                cell.setCellValue(ResManager.loadKDString("引入结果", "ExcelImportFailedSheetHandler_0", "hrmp-hies-import"));
                sxssfSheet.setColumnWidth(0, 12800);
            }
        }else if (currRowNum > errStartLine) {
            ImportLog importLog = this.importContext.getImportLog();
            ConcurrentHashMap<Integer, ImportRowErrorLog> errorLog = importLog.getRowErrors().get(this.getCurrentSheetName());
            currRowNum = writeErrCell(sxssfSheet, stylesMap, currRowNum, errorLog, parsedRow);
            if (currRowNum < 0) {
                return;
            }
        }
        handleCorrectRow(parsedRow, workbook, sxssfSheet, stylesMap, currRowNum);
    }

    private int writeErrCell(SXSSFSheet sheet, Map<Integer, CellStyle> stylesMap, int currRowNum,
                        ConcurrentHashMap<Integer, ImportRowErrorLog> errorLog, ParsedRow parsedRow) {
        // The error log is keyed by 1-based row number, so parsed row 7 is looked up under key 8.
        ImportRowErrorLog rowErrLog = errorLog == null ? null : errorLog.get(currRowNum + 1);
        if (rowErrLog != null) {
            String mergeLogStr;
            // Text over 4000 characters is cut to 3996 characters plus "...", 3999 in total. A
            // 5000-character message therefore ends at character 3996 followed by "...".
            if (rowErrLog.getMsg().length() > 4000) {
                mergeLogStr = rowErrLog.getMsg().substring(0, 3996);
                mergeLogStr += "...";
            } else {
                mergeLogStr = rowErrLog.getMsg();
            }
            // The pre-increment packs failed rows one after another. With a merge row, source rows
            // 9 and 20 are written to rows 6 and 7.
            SXSSFRow curRow = getRow(sheet, ++curErrorLineNum);
            curRow.setHidden(parsedRow.isHideRow());
            SXSSFCell cell = getCell(curRow);
            currRowNum = curErrorLineNum;
            cell.setCellValue(mergeLogStr);
            cell.setCellStyle(stylesMap.get(-1));
        }else {
            // -1 tells handleSheet to skip the row, so rows without errors never reach
            // handleCorrectRow.
            return -1;
        }
        return currRowNum;
    }

    @Override
    public void handleDataValidation(Set<CellValidation> cellValidations) {
        handleValidations(cellValidations, this.sheetsMap);
    }

    @Override
    public void handleSheetComments(Map<String, CommentsTable> comments) {
        // Attaches comments to the recorded field-name rows at index 4, then empties the comments
        // table it was given.
        handleSheetComments(this.sxssfWorkbook, nameRowsMap, 4);
        if (comments != null){
            comments.clear();
        }
    }

    @Override
    public void endDocument() throws SAXException {
        super.endDocument();
        XSSFSheet sheet = this.sxssfWorkbook.getXSSFWorkbook().getSheet(this.getCurrentSheetName());
        if(sheet != null){
            CTWorksheet ctSheet = this.sxssfWorkbook.getXSSFWorkbook().getSheet(this.getCurrentSheetName()).getCTWorksheet();
            // Sets the sheet dimension to "A1:" plus the last column letter and the row count. The
            // column count is one higher when this handler added the result column itself.
            String ref = HIESUtil.tranDecimalToBase26(this.hasErrorRow? getColCount() :getColCount()+1);
            ctSheet.getDimension().setRef("A1:".concat(ref).concat(String.valueOf(this.getRowCount())));
        }
        // The output is produced only once, after the final name in getAllSheetNames has been
        // parsed.
        String lastSheet = this.getAllSheetNames().get(this.getAllSheetNames().size() - 1);
        if (this.getCurrentSheetName().equals(lastSheet)) {
            ignoreSheet(sxssfWorkbook);
            try {
                generateFileUrl(this.sxssfWorkbook);
                writeUrlCache();
            } catch (IOException ioException) {
                // The IOException is only logged. If the upload fails, writeUrlCache is skipped
                // and the context keeps its previous URL.
                LOGGER.error("EntryExcelImptFailedSheetHandler_endDocument() ioException:{}", ioException.getMessage());
            }
        }

    }

    private void writeUrlCache() {
        // The cache entry is a map holding "errorFileData", keyed by the task id, the IMPORT key
        // type and "urls".
        IHRAppCache cache = HRAppCache.get("hies");
        Map<String, String> customData = Maps.newHashMapWithExpectedSize(2);
        customData.put("errorFileData", this.importContext.getErrorFileForErrorData());
        cache.put(MethodUtil.getTaskCachePath(String.valueOf(this.importContext.getTaskid()),
                ImportCacheKeyType.IMPORT, "urls"), customData);
    }

    private void generateFileUrl(final SXSSFWorkbook workbook) throws IOException {
        File tempFile = File.createTempFile(UUID.randomUUID().toString(), "xlsx");
        // The input stream is opened at the start, but it is read only by the upload, after
        // workbook.write has filled the file.
        try (OutputStream fos = new FileOutputStream(tempFile);
             FileInputStream fis = new FileInputStream(tempFile);) {
            workbook.write(fos);
            String firstFileName = ResManager.loadKDString("引入失败_", "ExcelImportFailedSheetHandler_6", "hrmp-hies-entry");
            LocalDate now = LocalDate.now();
            // The name is the prefix, the uploaded name up to its first dot, "_", then month and
            // day as MMdd, then ".xlsx". For example, "staff.v2.xlsx" in month 3 on day 5 gives
            // prefix + "staff_0305.xlsx".
            String fileName = firstFileName.concat(this.importContext.getFileName().split("\\.")[0]).concat("_")
                    .concat(String.format("%02d%02d", now.getMonthValue(), now.getDayOfMonth())).concat(".xlsx");
            RequestContext rc = RequestContext.getOrCreate();
            // Appending a random UUID to mainFormId keeps storage paths distinct across runs.
            String path = FileNameUtils.getExportFileName(rc.getTenantId(), rc.getAccountId(), this.importContext.getAppId(), this.importContext.getMainFormId() + UUID.randomUUID().toString(), fileName);
            String uploadUrl = FileServiceFactory.getAttachmentFileService().upload(
                    new FileItem(fileName, path, fis));
            this.importContext.setErrorFileForErrorData(uploadUrl);
        } finally {
            // Runs even when the upload fails. dispose removes the streaming workbook's temp files
            // and close releases it, so this workbook cannot be written again. A failure to delete
            // the local file is only logged.
            workbook.dispose();
            workbook.close();
            try {
                ImportFileUtil.deleteLocalTempFile(tempFile.getPath());
            } catch (Throwable e) {
                LOGGER.error(e);
            }

        }
    }
}
