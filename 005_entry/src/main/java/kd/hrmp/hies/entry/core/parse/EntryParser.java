/*
 * call runs on its own thread: it fetches the workbook, streams it through EntryExcelReader into
 * the inner SAX handler, and in finally marks the starter ended and notifies it. The handler reads
 * each sheet's header rows into column maps held on the handler and the context, parses each data
 * row into the shared batch, and flushes the batch when it reaches the handler batch size and
 * again at the end of each sheet. A stop, seen on the starter or in the task's cache status, ends
 * parsing; the rest of that sheet is then only counted and no further sheet is read.
 */
package kd.hrmp.hies.entry.core.parse;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.math.BigDecimal;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.time.LocalTime;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.TimeProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hies.common.constant.ImportCacheKeyType;
import kd.hr.hies.common.util.ImportFileUtil;
import kd.hr.hies.common.util.MethodUtil;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.core.parse.ExcelImportSheetHandler;
import kd.hr.impt.core.parse.SheetHandler;
import kd.hr.impt.core.validate.helper.DataValidateServiceHelper;
import kd.hrmp.hies.entry.common.plugin.impt.AfterParseBillDataEventArgs;
import kd.hrmp.hies.entry.common.plugin.impt.HREntryImpPluginEngine;
import kd.hrmp.hies.entry.common.util.EntryImportUtil;
import kd.hrmp.hies.entry.core.init.EntryImportContext;
import kd.hrmp.hies.entry.core.init.EntryImportStarter;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.util.CellReference;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Parser thread of an entry import. It reads the effective sheets of the uploaded workbook, maps
 * the columns by the field keys of row 3, turns each filled data row into an ImportBillData
 * {entryKey: {field: value}} and hands the rows, in batches, to the validator queue. Values that
 * cannot be converted to their field type are logged as format errors (code 3) on their row.
 */
public class EntryParser implements Callable<String> {

    private static final Log LOGGER = LogFactory.getLog(EntryParser.class);
    /**
     * Sheet row indexes, 0-based: row 3 holds each column's field key and row 4 the captions; a
     * second caption row 5 is read only when it comes before the first data row.
     */
    private static final int KEY_ROW = 3;
    private static final int TITLE_ROW = 4;
    /**
     * Tried in order with strict parsing; a pattern is taken only if it consumes the whole text,
     * so "yyyy-MM-dd" does not match a text that also carries a time.
     */
    private static final String[] DATE_PATTERNS = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd",
        "yyyy/MM/dd HH:mm:ss", "yyyy/MM/dd HH:mm", "yyyy/MM/dd", "yyyy.MM.dd", "yyyyMMdd"};

    private final EntryImportStarter importStarter;
    private final EntryImportContext importContext;
    private final String entryKey;
    /**
     * Column key of the existing entry row id, such as "entry_id" for entry key "entry"; its value
     * is kept as text.
     */
    private final String entryIdKey;
    private final int firstDataRow;
    /**
     * Rows parsed but not yet queued; only this parser thread touches it, through the handler and
     * flush.
     */
    private final List<ImportBillData> batch = new ArrayList<>();

    public EntryParser(EntryImportStarter importStarter) {
        this.importStarter = importStarter;
        this.importContext = importStarter.getImportContext();
        this.entryKey = importContext.getEntryKey();
        this.entryIdKey = entryKey + "_id";
        this.firstDataRow = EntryImportUtil.getFirstDataRowNumber(importContext.isHasMergeColumn());
    }

    /**
     * The validator leaves its loop only after setEnd(true), and the starter waits for
     * notifyWhenEnd, so both run whatever happens. A failure ends the import as a system error.
     */
    @Override
    public String call() {
        try {
            // Carries the request's trace id onto this thread, so its log lines belong to the
            // request.
            MethodUtil.syncRequestTraceId(importContext.getRc());
            new EntryExcelReader(importContext).read(getImportFile(importContext), new EntryParseSheetHandler());
        } catch (Throwable e) {
            LOGGER.error("EntryParser-call() error:", e);
            importStarter.end(true, true, e);
        } finally {
            importStarter.setEnd(true);
            importStarter.notifyWhenEnd();
        }
        return null;
    }

    /**
     * The dialog deletes its local copy right after uploading it, so the file is normally fetched
     * again from the file service. The fetched copy becomes the context's local path, which the
     * starter or the reporter deletes at the end.
     */
    static File getImportFile(EntryImportContext importContext) throws Exception {
        String localPath = importContext.getFileLocalPath();
        // A path that is empty, missing or not a regular file falls back to a download.
        if (StringUtils.isNotEmpty(localPath) && new File(localPath).isFile()) {
            return new File(localPath);
        }
        String path = ImportFileUtil.downloadFile(importContext.getFilePath());
        importContext.setFileLocalPath(path);
        return new File(path);
    }

    private boolean isStopRequested() {
        // The starter's own flag is checked first, so the cache is read only while that flag is
        // not set.
        if (importStarter.isStoped()) {
            return true;
        }
        // The task's cache status is read on every call, so a "stop" written there by another
        // thread or node is seen.
        String status = HRAppCache.get("hies").get(MethodUtil.getTaskCachePath(importContext.getTaskid(),
            ImportCacheKeyType.IMPORT, "status"), String.class);
        return HRStringUtils.equals("stop", status);
    }

    /**
     * Fires afterParseBillData for the batch, then queues its rows, waiting while the queue is
     * full. Returns false when the import stopped meanwhile.
     */
    private boolean flush() throws InterruptedException {
        // An empty batch, as at the end of a sheet without data rows, fires no event.
        if (batch.isEmpty()) {
            return true;
        }
        AfterParseBillDataEventArgs args = new AfterParseBillDataEventArgs(importContext);
        // The batch list itself is passed and iterated after the event, so the rows a plug-in
        // edits, adds or removes are the ones queued.
        args.setBillDatas(batch);
        HREntryImpPluginEngine.fireImptPluginEvent(importStarter, "afterParseBillData", args);
        for (ImportBillData billData : batch) {
            // Each offer waits at most 500 ms and the loop retries, checking the stop flag between
            // tries; returning false here leaves the batch uncleared, but a stopped handler never
            // flushes again.
            while (!importStarter.getParserQueue().offer(billData, 500L, TimeUnit.MILLISECONDS)) {
                if (importStarter.isStoped()) {
                    return false;
                }
            }
        }
        batch.clear();
        // Also reports a stop after a fully queued batch when the cache asks for one.
        return !isStopRequested();
    }

    private class EntryParseSheetHandler extends ExcelImportSheetHandler {
        /**
         * Column index to field key, taken from row 3; columns without a key are ignored in data
         * rows.
         */
        private final Map<Integer, String> colKeys = new HashMap<>();
        private final Map<Integer, String> titles = new HashMap<>();
        /**
         * Set by stop() and never reset; one handler instance serves every sheet of the workbook.
         */
        private boolean stopped = false;

        @Override
        public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException {
            // Merged header ranges are kept so the error report can merge the same cells.
            if ("mergeCell".equals(name)) {
                importContext.getMergeCellList().computeIfAbsent(getCurrentSheetName(), k -> new ArrayList<>())
                    .add(attributes.getValue("ref"));
            }
            super.startElement(uri, localName, name, attributes);
        }

        @Override
        public void handleRow(SheetHandler.ParsedRow row) {
            int rowNum = row.getRowNum();
            Map<Integer, String> data = row.getData();
            if (stopped) {
                // After a stop the rest of the sheet is only counted, so the result tells how many
                // rows were left unprocessed.
                if (rowNum >= firstDataRow && data.entrySet().stream()
                        .anyMatch(cell -> colKeys.containsKey(cell.getKey()) && StringUtils.isNotBlank(cell.getValue()))) {
                    importContext.addTotalBillCount(1);
                }
                return;
            }
            // Row 0 starts a new sheet, so the previous sheet's keys and captions are dropped.
            if (rowNum == 0) {
                colKeys.clear();
                titles.clear();
            } else if (rowNum == KEY_ROW) {
                data.forEach((col, key) -> {
                    if (StringUtils.isNotBlank(key)) {
                        colKeys.put(col, key.trim());
                    }
                });
            } else if (rowNum == TITLE_ROW || (rowNum == TITLE_ROW + 1 && rowNum < firstDataRow)) {
                readTitles(rowNum, data);
            } else if (rowNum >= firstDataRow) {
                parseDataRow(rowNum, data);
                // Checked only when the finished row count is a multiple of 100, 0 included, which
                // limits the cache reads.
                if (importContext.getFinishedRowCount() % 100 == 0 && isStopRequested()) {
                    stop();
                }
            }
        }

        private void readTitles(int rowNum, Map<Integer, String> data) {
            // A report uploaded again carries its own result column in column 0.
            if (rowNum == TITLE_ROW && HRStringUtils.equals(data.get(0),
                    ResManager.loadKDString("引入结果", "ExcelImportFailedSheetHandler_0", "hrmp-hies-import"))) {
                importContext.setHasErrorRow(true);
            }
            // Grouped columns have their own title in the second title row.
            data.forEach((col, title) -> {
                // Only keyed columns get a caption, with a leading "*" removed.
                if (StringUtils.isNotBlank(title) && colKeys.containsKey(col)) {
                    titles.put(col, StringUtils.removeStart(title.trim(), "*"));
                }
            });
            // Rebuilt after each caption row, so second-row captions replace first-row ones. Each
            // key maps to its column letter and each letter to its caption, or to the key when the
            // column has none; column index 27, for example, becomes "AB".
            Map<String, String> cellIndex = new HashMap<>();
            Map<String, String> cellName = new HashMap<>();
            colKeys.forEach((col, key) -> {
                String letter = CellReference.convertNumToColString(col);
                cellIndex.put(key, letter);
                cellName.put(letter, titles.getOrDefault(col, key));
            });
            importContext.setCellIndexOfEntities(cellIndex);
            importContext.setCellNameIndexOfEntities(cellName);
        }

        private void parseDataRow(int rowNum, Map<Integer, String> data) {
            JSONObject rowJson = new JSONObject();
            // 1-based Excel row, used in error logs and as the row's start and end index.
            int excelRow = rowNum + 1;
            String sheetName = getCurrentSheetName();
            // Becomes true for any keyed non-blank cell, even one holding the null mark or a value
            // that fails conversion.
            boolean filled = false;
            for (Map.Entry<Integer, String> cell : data.entrySet()) {
                String key = colKeys.get(cell.getKey());
                String text = cell.getValue();
                if (key == null || StringUtils.isBlank(text)) {
                    continue;
                }
                filled = true;
                text = text.trim();
                // The configured null mark clears the field: the key is kept with a null value.
                if (StringUtils.isNotEmpty(importContext.getSetNullIdentify()) && text.equals(importContext.getSetNullIdentify())) {
                    // Stored under the level-one key, so marking a suffixed column such as
                    // "dept.number" clears the whole dept field.
                    rowJson.put(MethodUtil.getLevelOneKey(key), null);
                    continue;
                }
                putValue(rowJson, key, text, sheetName, excelRow);
            }
            // A row whose only values failed conversion still counts; its errors drop it later.
            if (!filled) {
                return;
            }
            JSONObject billJson = new JSONObject();
            billJson.put(entryKey, rowJson);
            ImportBillData billData = new ImportBillData();
            billData.setData(billJson);
            billData.setSheetName(sheetName);
            billData.setStartIndex(excelRow);
            billData.setEndIndex(excelRow);
            // billIndex is the finished row count at the moment this row is parsed.
            billData.setBillIndex(importContext.getFinishedRowCount());
            billData.setMainEntityId(importContext.getMainFormId());
            importContext.addParserCount();
            importContext.addTotalBillCount(1);
            batch.add(billData);
            // Full batches are flushed here; the remainder is flushed at the end of the sheet.
            if (batch.size() >= importContext.getHandlerBatchSize()) {
                flushOrStop();
            }
        }

        private void putValue(JSONObject rowJson, String key, String text, String sheetName, int excelRow) {
            if (entryIdKey.equals(key)) {
                // A numeric cell read as "123.0" is stored as "123".
                rowJson.put(key, StringUtils.removeEnd(text, ".0"));
                return;
            }
            String fieldKey = MethodUtil.getLevelOneKey(key);
            IDataEntityProperty prop = importContext.getCurrentEntryFields().get(fieldKey);
            // A dotted key carries a suffix naming the property or language that the column fills.
            String suffix = key.contains(".") ? MethodUtil.getLastKey(key) : null;
            if (prop instanceof MuliLangTextProp) {
                JSONObject langJson = rowJson.getJSONObject(fieldKey);
                if (langJson == null) {
                    langJson = new JSONObject();
                    rowJson.put(fieldKey, langJson);
                }
                // Without a suffix the text goes under the request's language.
                langJson.put(suffix != null ? suffix : importContext.getRc().getLang().toString(), text);
            } else if (prop instanceof MulBasedataProp) {
                JSONArray items = rowJson.getJSONArray(fieldKey);
                if (items == null) {
                    items = new JSONArray();
                    rowJson.put(fieldKey, items);
                }
                // Values are comma separated; separate number and name columns are joined by position.
                String[] parts = text.split("[,，]");
                for (int i = 0; i < parts.length; i++) {
                    if (items.size() <= i) {
                        items.add(new JSONObject());
                    }
                    fillBaseData(items.getJSONObject(i), fieldKey, suffix, parts[i].trim());
                }
            } else if (prop instanceof BasedataProp) {
                JSONObject bdJson = rowJson.getJSONObject(fieldKey);
                if (bdJson == null) {
                    bdJson = new JSONObject();
                    rowJson.put(fieldKey, bdJson);
                }
                fillBaseData(bdJson, fieldKey, suffix, text);
            } else if (prop == null || prop instanceof ComboProp || suffix != null) {
                // Combo values stay as captions; the validator and the back-fill map them to values.
                rowJson.put(key, text);
            } else {
                // On failure the key is left out of the row and a code 3 error is logged with the
                // column letter and caption.
                Object value = convert(prop, text);
                if (value == null) {
                    String cellIndex = importContext.getCellIndexOfEntities().get(key);
                    DataValidateServiceHelper.writeRowErrorLog(3, importContext.getImportLog(), sheetName, excelRow, excelRow,
                        excelRow, cellIndex, importContext.getCellNameIndexOfEntities().get(cellIndex), text);
                } else {
                    rowJson.put(key, value);
                }
            }
        }

        /**
         * A "number##name" cell (format number_name) fills both main properties; a column with a
         * property suffix, or another format, fills that one property.
         */
        private void fillBaseData(JSONObject bdJson, String fieldKey, String suffix, String text) {
            Map<String, Object> mainProp = importContext.getBdFieldMainPropName() == null ? null
                : importContext.getBdFieldMainPropName().get(fieldKey);
            // The main property names default to number and name unless the context maps others
            // for this field.
            String numberProp = mainProp == null ? "number" : (String) mainProp.get("number");
            String nameProp = mainProp == null ? "name" : (String) mainProp.get("name");
            if (suffix != null) {
                bdJson.put(suffix, text);
                return;
            }
            // The field's own format wins over the default format.
            String format = importContext.getF7formatCfg().getOrDefault(fieldKey, importContext.getDefaultBaseinfoformat());
            if ("number_name".equalsIgnoreCase(format)) {
                // "A01##Sales" gives number A01 and name Sales; text without "##" goes wholly to
                // the number, and $bdSplit records the separator in both cases.
                int split = text.indexOf("##");
                bdJson.put(numberProp, split < 0 ? text : text.substring(0, split).trim());
                if (split >= 0) {
                    bdJson.put(nameProp, text.substring(split + 2).trim());
                }
                bdJson.put("$bdSplit", "##");
            } else if ("name".equalsIgnoreCase(format)) {
                bdJson.put(nameProp, text);
            } else if ("id".equalsIgnoreCase(format)) {
                bdJson.put("id", text);
            } else {
                // Any other format, or none, fills the number.
                bdJson.put(numberProp, text);
            }
        }

        private void flushOrStop() {
            try {
                if (!flush()) {
                    stop();
                }
            } catch (InterruptedException e) {
                // The interrupt flag is restored before stopping, so the thread still reports it.
                Thread.currentThread().interrupt();
                stop();
            }
        }

        private void stop() {
            stopped = true;
        }

        @Override
        public void endDocument() throws SAXException {
            super.endDocument();
            // The last partial batch of each sheet is flushed here unless parsing has stopped.
            if (!stopped) {
                flushOrStop();
            }
            // No further sheet is read once the import stopped.
            setInterrupt(stopped);
        }
    }

    /**
     * Returns null when the text does not fit the field type.
     */
    private Object convert(IDataEntityProperty prop, String text) {
        try {
            if (prop instanceof TimeProp) {
                return parseTime(text);
            } else if (prop instanceof DateProp || prop instanceof DateTimeProp) {
                return parseDate(text);
            } else if (prop instanceof BooleanProp) {
                if ("true".equalsIgnoreCase(text) || "1".equals(text)
                        || text.equals(ResManager.loadKDString("是", "EntryExcelTemplateGenerator_5", "hrmp-hies-entry"))) {
                    return Boolean.TRUE;
                }
                if ("false".equalsIgnoreCase(text) || "0".equals(text)
                        || text.equals(ResManager.loadKDString("否", "EntryExcelTemplateGenerator_4", "hrmp-hies-entry"))) {
                    return Boolean.FALSE;
                }
                return null;
            } else if (prop instanceof IntegerProp) {
                // Thousands commas are removed, so "1,200" gives 1200, while "1.5" or a value
                // beyond int range throws ArithmeticException and yields null.
                return new BigDecimal(text.replace(",", "")).intValueExact();
            } else if (prop instanceof LongProp) {
                return new BigDecimal(text.replace(",", "")).longValueExact();
            } else if (prop instanceof DecimalProp) {
                return new BigDecimal(text.replace(",", ""));
            }
        } catch (ArithmeticException | NumberFormatException | DateTimeParseException e) {
            return null;
        }
        // Types without a conversion keep the text.
        return text;
    }

    /**
     * Accepts the usual date texts, or the serial number Excel keeps for a date cell.
     */
    private static Date parseDate(String text) {
        for (String pattern : DATE_PATTERNS) {
            SimpleDateFormat format = new SimpleDateFormat(pattern);
            format.setLenient(false);
            ParsePosition pos = new ParsePosition(0);
            Date date = format.parse(text, pos);
            if (date != null && pos.getIndex() == text.length()) {
                return date;
            }
        }
        // Text matching no pattern is read as a serial number; text that is not numeric throws
        // NumberFormatException, which convert turns into null.
        double serial = Double.parseDouble(text);
        return DateUtil.isValidExcelDate(serial) ? DateUtil.getJavaDate(serial) : null;
    }

    /**
     * Accepts "HH:mm", "HH:mm:ss", or a fraction of a day as Excel keeps a time cell.
     */
    private static LocalTime parseTime(String text) {
        if (text.contains(":")) {
            // A one-digit hour gets a leading zero: "9:30" (length 4) becomes "09:30" and
            // "9:30:00" (length 7) becomes "09:30:00"; other shapes are parsed as given.
            return LocalTime.parse(text.length() == 4 || text.length() == 7 ? "0" + text : text);
        }
        double day = Double.parseDouble(text);
        // 0.5 gives 43200 seconds, 12:00; the modulo turns a fraction that rounds up to a full day
        // into 00:00, and values outside [0, 1) give null.
        return day >= 0 && day < 1 ? LocalTime.ofSecondOfDay(Math.round(day * 86400) % 86400) : null;
    }
}
