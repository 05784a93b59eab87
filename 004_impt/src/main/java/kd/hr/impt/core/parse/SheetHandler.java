package kd.hr.impt.core.parse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.poi.ss.usermodel.BuiltinFormats;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.ClientAnchor;
import org.apache.poi.ss.usermodel.Comment;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.DataValidation;
import org.apache.poi.ss.usermodel.DataValidationHelper;
import org.apache.poi.ss.usermodel.Drawing;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.util.CellAddress;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.util.CellRangeAddressList;
import org.apache.poi.ss.util.CellReference;
import org.apache.poi.xssf.model.CommentsTable;
import org.apache.poi.xssf.model.SharedStrings;
import org.apache.poi.xssf.model.StylesTable;
import org.apache.poi.xssf.streaming.SXSSFCell;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFComment;
import org.apache.poi.xssf.usermodel.XSSFRichTextString;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler over the XML of one worksheet at a time. A reader calls initSheet before parsing each
 * sheet and stops once isInterrupt() is true. Each row is handed to handleRow as a ParsedRow
 * (0-based row number, 0-based column → cell text as Excel shows it). At the end of a sheet the
 * sheet's list validations go to handleDataValidation and its comments to handleSheetComments.
 * The helpers copy parsed rows into a streaming workbook (e.g. an error report with a result
 * column in front: when the upload has none, data cells are shifted one column right).
 */
public abstract class SheetHandler extends DefaultHandler {

    /**
     * Whether the uploaded sheets already have the result column (column 0).
     */
    protected boolean hasErrorRow;

    private String currentSheetName;
    private List<String> allSheetNames = new ArrayList<>();
    private SharedStrings sharedStrings;
    private StylesTable stylesTable;
    private CommentsTable comments;
    private final DataFormatter formatter = new DataFormatter();

    private ParsedRow rowHolder = new ParsedRow(-1, false);
    private int rowCount;
    private int colCount;
    private volatile boolean interrupt;

    private int cellCol;
    private String cellType;
    private String cellStyle;
    private final StringBuilder text = new StringBuilder();
    private boolean collecting;
    private CellValidation validation;
    private final Set<CellValidation> validations = new HashSet<>();

    /**
     * Called by the reader before the sheet's XML is parsed; resets the per-sheet state.
     */
    public void initSheet(String sheetName, List<String> sheetNames, SharedStrings sharedStrings, StylesTable stylesTable,
                          CommentsTable comments) {
        this.currentSheetName = sheetName;
        this.allSheetNames = sheetNames;
        this.sharedStrings = sharedStrings;
        this.stylesTable = stylesTable;
        this.comments = comments;
        this.rowHolder = new ParsedRow(-1, false);
        this.rowCount = 0;
        this.colCount = 0;
        this.validations.clear();
    }

    public abstract void handleRow(ParsedRow row);

    public void handleSheet(ParsedRow parsedRow, SXSSFWorkbook workbook, SXSSFSheet sxssfSheet, Map<Integer, CellStyle> stylesMap,
                            boolean isAllData) {
    }

    public void handleDataValidation(Set<CellValidation> cellValidations) {
    }

    public void handleSheetComments(Map<String, CommentsTable> comments) {
    }

    /**
     * Rows without any cell text are not handed on when true.
     */
    protected boolean isSkipEmptyRow() {
        return false;
    }

    public boolean isInterrupt() {
        return interrupt;
    }

    public void setInterrupt(boolean interrupt) {
        this.interrupt = interrupt;
    }

    protected ParsedRow getRowHolder() {
        return rowHolder;
    }

    public String getCurrentSheetName() {
        return currentSheetName;
    }

    public List<String> getAllSheetNames() {
        return allSheetNames;
    }

    /**
     * Columns of the widest row parsed in the current sheet.
     */
    public int getColCount() {
        return colCount;
    }

    /**
     * 1-based number of the last row parsed in the current sheet.
     */
    public int getRowCount() {
        return rowCount;
    }

    @Override
    public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException {
        switch (name) {
            case "row":
                String r = attributes.getValue("r");
                int rowNum = r == null ? rowHolder.getRowNum() + 1 : Integer.parseInt(r) - 1;
                String hidden = attributes.getValue("hidden");
                rowHolder = new ParsedRow(rowNum, "1".equals(hidden) || "true".equals(hidden));
                rowCount = Math.max(rowCount, rowNum + 1);
                cellCol = -1;
                break;
            case "c":
                String ref = attributes.getValue("r");
                cellCol = ref == null ? cellCol + 1 : new CellReference(ref).getCol();
                cellType = attributes.getValue("t");
                cellStyle = attributes.getValue("s");
                text.setLength(0);
                break;
            case "v":
            case "t":
            case "formula1":
                collecting = true;
                if (!"t".equals(name)) {
                    text.setLength(0);
                }
                break;
            case "dataValidation":
                validation = new CellValidation(currentSheetName, attributes.getValue("type"), attributes.getValue("sqref"));
                break;
            default:
                break;
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        if (collecting) {
            text.append(ch, start, length);
        }
    }

    @Override
    public void endElement(String uri, String localName, String name) throws SAXException {
        switch (name) {
            case "v":
            case "t":
                collecting = false;
                break;
            case "formula1":
                collecting = false;
                if (validation != null) {
                    validation.formula1 = text.toString();
                }
                break;
            case "dataValidation":
                if (validation != null) {
                    validations.add(validation);
                    validation = null;
                }
                break;
            case "c":
                String value = cellValue(text.toString());
                if (value != null && !value.isEmpty()) {
                    rowHolder.getData().put(cellCol, value);
                    colCount = Math.max(colCount, cellCol + 1);
                }
                break;
            case "row":
                if (!interrupt && !(isSkipEmptyRow() && rowHolder.getData().isEmpty())) {
                    handleRow(rowHolder);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void endDocument() throws SAXException {
        handleDataValidation(validations);
        Map<String, CommentsTable> sheetComments = new HashMap<>(2);
        if (comments != null) {
            sheetComments.put(currentSheetName, comments);
        }
        handleSheetComments(sheetComments);
    }

    private String cellValue(String raw) {
        if ("s".equals(cellType)) {
            return raw.isEmpty() || sharedStrings == null ? raw : sharedStrings.getItemAt(Integer.parseInt(raw.trim())).getString();
        }
        if ("b".equals(cellType)) {
            return "1".equals(raw) ? "TRUE" : "FALSE";
        }
        if (cellType == null || "n".equals(cellType)) {
            if (raw.isEmpty()) {
                return raw;
            }
            XSSFCellStyle style = stylesTable == null || cellStyle == null ? null : stylesTable.getStyleAt(Integer.parseInt(cellStyle));
            short formatIndex = style == null ? 0 : style.getDataFormat();
            String formatString = style == null ? BuiltinFormats.getBuiltinFormat(0) : style.getDataFormatString();
            return formatter.formatRawCellContents(Double.parseDouble(raw), formatIndex, formatString == null ? "General" : formatString);
        }
        return raw;
    }

    /**
     * Puts the style of error messages under -1 and a text style under 0.
     */
    protected void initStylesMap(SXSSFWorkbook workbook, Map<Integer, CellStyle> stylesMap) {
        CellStyle errorStyle = workbook.createCellStyle();
        Font font = workbook.createFont();
        font.setColor(IndexedColors.RED.getIndex());
        errorStyle.setFont(font);
        errorStyle.setWrapText(true);
        stylesMap.put(-1, errorStyle);
        CellStyle textStyle = workbook.createCellStyle();
        textStyle.setDataFormat(workbook.createDataFormat().getFormat("@"));
        stylesMap.put(0, textStyle);
    }

    /**
     * Finds or creates the copy of the current sheet and hands the row to handleSheet.
     */
    protected void initBook(SXSSFWorkbook workbook, Map<String, SXSSFSheet> sheetsMap, Map<Integer, CellStyle> stylesMap,
                            ParsedRow parsedRow, boolean isAllData) {
        SXSSFSheet sheet = sheetsMap.computeIfAbsent(currentSheetName, workbook::createSheet);
        handleSheet(parsedRow, workbook, sheet, stylesMap, isAllData);
    }

    /**
     * Merges the ranges (e.g. "A5:A6") again in the copy, one column further right when the
     * upload has no result column. With headerOnly, ranges below the header rows (index 5) are
     * left out, as data rows are repacked.
     */
    protected void handleMergeCells(SXSSFSheet sheet, List<String> ranges, boolean hasErrorRow, boolean headerOnly) {
        if (ranges == null) {
            return;
        }
        int shift = hasErrorRow ? 0 : 1;
        for (String range : ranges) {
            CellRangeAddress address = CellRangeAddress.valueOf(range);
            if (headerOnly && address.getLastRow() > 5) {
                continue;
            }
            sheet.addMergedRegion(new CellRangeAddress(address.getFirstRow(), address.getLastRow(),
                    address.getFirstColumn() + shift, address.getLastColumn() + shift));
        }
    }

    /**
     * Gives the result column the message style and a readable width when this copy adds it.
     */
    protected void handleDataColStyle(SXSSFWorkbook workbook, SXSSFSheet sheet, Map<Integer, CellStyle> stylesMap, boolean hasErrorRow) {
        if (!hasErrorRow) {
            sheet.setDefaultColumnStyle(0, stylesMap.get(-1));
            sheet.setColumnWidth(0, 12800);
        }
    }

    protected SXSSFRow getRow(SXSSFSheet sheet, int rowIndex) {
        SXSSFRow row = sheet.getRow(rowIndex);
        return row == null ? sheet.createRow(rowIndex) : row;
    }

    /**
     * The result cell (column 0) of the row.
     */
    protected SXSSFCell getCell(SXSSFRow row) {
        SXSSFCell cell = row.getCell(0);
        return cell == null ? row.createCell(0) : cell;
    }

    /**
     * Copies the parsed row's cells into targetRow of the copy, one column right when the upload
     * has no result column; an uploaded result cell (column 0) is not copied.
     */
    protected void handleCorrectRow(ParsedRow parsedRow, SXSSFWorkbook workbook, SXSSFSheet sheet, Map<Integer, CellStyle> stylesMap,
                                    int targetRow) {
        SXSSFRow row = getRow(sheet, targetRow);
        row.setZeroHeight(parsedRow.isHideRow());
        int shift = hasErrorRow ? 0 : 1;
        parsedRow.getData().forEach((col, value) -> {
            if (hasErrorRow && col == 0) {
                return;
            }
            SXSSFCell cell = row.createCell(col + shift);
            cell.setCellValue(value);
            CellStyle style = stylesMap.get(0);
            if (style != null) {
                cell.setCellStyle(style);
            }
        });
    }

    /**
     * Adds the list validations of the current sheet to its copy, shifted like the cells.
     */
    protected void handleValidations(Set<CellValidation> cellValidations, Map<String, SXSSFSheet> sheetsMap) {
        int shift = hasErrorRow ? 0 : 1;
        for (CellValidation cv : cellValidations) {
            SXSSFSheet sheet = sheetsMap.get(cv.getSheetName());
            if (sheet == null || !"list".equals(cv.getType()) || cv.getFormula1() == null || cv.getSqref() == null) {
                continue;
            }
            CellRangeAddressList addresses = new CellRangeAddressList();
            for (String ref : cv.getSqref().trim().split("\\s+")) {
                CellRangeAddress address = CellRangeAddress.valueOf(ref);
                addresses.addCellRangeAddress(address.getFirstRow(), address.getFirstColumn() + shift,
                        address.getLastRow(), address.getLastColumn() + shift);
            }
            DataValidationHelper helper = sheet.getDataValidationHelper();
            String formula = cv.getFormula1();
            DataValidation dv = formula.startsWith("\"")
                    ? helper.createValidation(helper.createExplicitListConstraint(formula.substring(1, formula.length() - 1).split(",")), addresses)
                    : helper.createValidation(helper.createFormulaListConstraint(formula), addresses);
            dv.setSuppressDropDownArrow(true);
            dv.setShowErrorBox(true);
            sheet.addValidationData(dv);
        }
    }

    /**
     * Copies the current sheet's comments on row rowIndex (the title row) to that sheet's row in
     * nameRowsMap, shifted like the cells.
     */
    protected void handleSheetComments(SXSSFWorkbook workbook, Map<String, SXSSFRow> nameRowsMap, int rowIndex) {
        SXSSFRow targetRow = nameRowsMap.get(currentSheetName);
        if (comments == null || targetRow == null) {
            return;
        }
        SXSSFSheet sheet = targetRow.getSheet();
        Drawing<?> drawing = sheet.createDrawingPatriarch();
        int shift = hasErrorRow ? 0 : 1;
        Iterator<CellAddress> addresses = comments.getCellAddresses();
        while (addresses.hasNext()) {
            CellAddress address = addresses.next();
            XSSFComment source = comments.findCellComment(address);
            if (address.getRow() != rowIndex || source == null || source.getString() == null) {
                continue;
            }
            int col = address.getColumn() + shift;
            ClientAnchor anchor = workbook.getCreationHelper().createClientAnchor();
            anchor.setRow1(rowIndex);
            anchor.setRow2(rowIndex + 3);
            anchor.setCol1(col);
            anchor.setCol2(col + 3);
            Comment comment = drawing.createCellComment(anchor);
            comment.setString(new XSSFRichTextString(source.getString().getString()));
            SXSSFCell cell = targetRow.getCell(col);
            (cell == null ? targetRow.createCell(col) : cell).setCellComment(comment);
        }
    }

    /**
     * Hides the dropdown list sheets ("...DDM") of the copy.
     */
    protected void ignoreSheet(SXSSFWorkbook workbook) {
        for (int i = 0; i < workbook.getNumberOfSheets(); i++) {
            if (workbook.getSheetName(i).endsWith("DDM")) {
                workbook.setSheetHidden(i, true);
            }
        }
    }

    /**
     * One parsed row: 0-based number, hidden flag and cell texts by 0-based column.
     */
    public static class ParsedRow {
        private final int rowNum;
        private final boolean hideRow;
        private final Map<Integer, String> data = new TreeMap<>();

        public ParsedRow(int rowNum, boolean hideRow) {
            this.rowNum = rowNum;
            this.hideRow = hideRow;
        }

        public int getRowNum() {
            return rowNum;
        }

        public boolean isHideRow() {
            return hideRow;
        }

        public Map<Integer, String> getData() {
            return data;
        }
    }

    /**
     * A data validation of a sheet: type ("list" ...), cell ranges ("B7:B100 C7:C100") and formula.
     */
    public static class CellValidation {
        private final String sheetName;
        private final String type;
        private final String sqref;
        private String formula1;

        public CellValidation(String sheetName, String type, String sqref) {
            this.sheetName = sheetName;
            this.type = type;
            this.sqref = sqref;
        }

        public String getSheetName() {
            return sheetName;
        }

        public String getType() {
            return type;
        }

        public String getSqref() {
            return sqref;
        }

        public String getFormula1() {
            return formula1;
        }
    }
}
