package kd.hr.hies.business.impt;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.hr.hies.business.export.ExportDataWriterFormat;
import kd.hr.hies.business.export.ExportHeaderWriterFormat;
import kd.hr.hies.business.export.ExportSheetStyle;
import kd.hr.hies.business.export.F7BdWriteFormat;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.DataValidation;
import org.apache.poi.ss.usermodel.DataValidationHelper;
import org.apache.poi.ss.util.CellRangeAddressList;
import org.apache.poi.ss.util.CellReference;
import org.apache.poi.ss.util.WorkbookUtil;
import org.apache.poi.xssf.streaming.SXSSFCell;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

/**
 * Writes the header of an import template, one entity (with its entries) per call.
 * Rows of a sheet: 0 the column's owner "display#entity or entry key", 1 the template code and the
 * must-input tip (first entity of a sheet only), 2 the column descriptions, 3 the column keys,
 * 4 the column titles. The main entity's sheet has one more header row (5) whose first cell holds
 * the sheet's column count; a merge column adds one title row. Data starts at the format's
 * dropDownStartIndex, which is also where dropdown validations begin.
 */
public final class GenImportTplHeaderWriter {

    private static final int ROW_OWNER = 0;
    private static final int ROW_TPL_CODE = 1;
    private static final int ROW_DESC = 2;
    private static final int ROW_KEY = 3;
    private static final int ROW_TITLE = 4;
    private static final int ROW_COL_COUNT = 5;

    private static final int DROPDOWN_LAST_ROW = 10000;

    private GenImportTplHeaderWriter() {
    }

    /**
     * @return the column after the last one written, the offset for the next entity on the sheet
     */
    public static int writeHeader(SXSSFWorkbook wb, SXSSFSheet sheet, SXSSFSheet dropdownSheet, ExportSheetStyle styles,
                                  ExportHeaderWriterFormat format, int offset, DynamicObject tpl,
                                  ExportDataWriterFormat dataWriterFormat, boolean existMergeCol) {
        if (offset == 0 && tpl != null) {
            SXSSFRow codeRow = getRow(sheet, ROW_TPL_CODE);
            setCell(codeRow, 0, tpl.getString("name") + "#" + tpl.getString("number"), styles.getTplCodeRowTextStyle());
            setCell(codeRow, 1, ResManager.loadKDString("带星号（*）的字段为必录字段", "GenImportTplHeaderWriter_0",
                    "hrmp-hies-import"), styles.getTextHighLightStyle());
        }
        int dataStartRow = format.getDropDownStartIndex();
        int end = writeColumns(sheet, dropdownSheet, styles, format, offset, dataWriterFormat, existMergeCol, dataStartRow, true);
        if (dataStartRow - (existMergeCol ? 1 : 0) > ROW_COL_COUNT) {
            SXSSFRow countRow = getRow(sheet, ROW_COL_COUNT);
            setCell(countRow, 0, String.valueOf(end), styles.getTextStyle());
            countRow.setZeroHeight(true);
        }
        return end;
    }

    /**
     * Writes the columns of format and of its entries from column offset on and fills
     * dataWriterFormat with one field per column (its "ColumnSeq" is the column index). For import
     * templates a field's basedata format is stored under "imptattr", with descriptions and
     * dropdown lists; for export templates under "baseDataFormat" ("number_name" for a column
     * holding the whole basedata, blank for a column holding one of its attributes).
     */
    public static int writeColumns(SXSSFSheet sheet, SXSSFSheet dropdownSheet, ExportSheetStyle styles,
                                   ExportHeaderWriterFormat format, int offset, ExportDataWriterFormat dataWriterFormat,
                                   boolean existMergeCol, int dataStartRow, boolean forImport) {
        int col = offset;
        String owner = format.getDisplayName() + "#" + format.getEnityName();
        String styleEntity = format.getBelongEntityName();
        for (String propName : format.getFields()) {
            Map<String, Object> property = format.getProperties().get(propName);
            List<String> keys = format.getFlexColumn().get(propName);
            List<String> titles;
            List<String> descs;
            if (keys == null) {
                keys = Collections.singletonList(propName);
                titles = Collections.singletonList((String) property.get("DisplayName"));
                descs = Collections.singletonList((String) property.get("InputDesc"));
            } else {
                titles = format.getFlexColumnDisplay().get(propName);
                descs = format.getFlexColumnDesc().get(propName);
            }
            boolean mustInput = Boolean.TRUE.equals(property.get("MustInput"));
            String inputType = (String) property.get("InputType");
            for (int i = 0; i < keys.size(); i++) {
                String key = keys.get(i);
                String title = (mustInput ? "*" : "") + (i < titles.size() && titles.get(i) != null ? titles.get(i) : "");
                setCell(getRow(sheet, ROW_OWNER), col, owner, styles.getTextStyle());
                setCell(getRow(sheet, ROW_KEY), col, key, styles.getTextStyle());
                CellStyle titleStyle = mustInput && styles.isTitleRowDefaultStyle() ? styles.getTitleMustInputStyle()
                        : styles.getGlobalHeadCellStyle();
                setCell(getRow(sheet, ROW_TITLE), col, title, titleStyle);
                if (existMergeCol) {
                    setCell(getRow(sheet, dataStartRow - 1), col, title, titleStyle);
                }
                sheet.setColumnWidth(col, Math.min(256 * Math.max(title.length(), 8) * 2, 30720));
                String desc = i < descs.size() ? descs.get(i) : null;
                if (forImport && StringUtils.isNotBlank(desc)) {
                    setCell(getRow(sheet, ROW_DESC), col, desc, styles.getTextHighLightStyle());
                }
                setColumnStyle(sheet, styles, styleEntity, propName, inputType, col);
                if (forImport && dropdownSheet != null) {
                    List<String> values = getDropdownValues(property, propName, key);
                    addDropdown(sheet, dropdownSheet, values, col, dataStartRow);
                }
                Map<String, Object> field = new HashMap<>(8);
                field.put("Prop", property.get("Prop"));
                field.put("PropType", property.get("PropType"));
                field.put("InputType", inputType);
                field.put("ColumnSeq", col);
                if (forImport) {
                    field.put("imptattr", property.get("imptattr"));
                } else if ("basedata".equals(property.get("PropType")) || "MulBasedataProp".equals(property.get("PropType"))) {
                    field.put("baseDataFormat", key.equals(propName) ? "number_name" : "");
                }
                dataWriterFormat.getFields().put(key, field);
                col++;
            }
        }
        for (ExportHeaderWriterFormat sub : format.getNext()) {
            ExportDataWriterFormat subData = new ExportDataWriterFormat();
            subData.setEnityName(sub.getEnityName());
            subData.setMainEntity(sub.isMainEntity());
            subData.setEntryentity(sub.isEntryentity());
            dataWriterFormat.getNext().add(subData);
            col = writeColumns(sheet, dropdownSheet, styles, sub, col, subData, existMergeCol, dataStartRow, forImport);
        }
        return col;
    }

    private static void setColumnStyle(SXSSFSheet sheet, ExportSheetStyle styles, String entity, String propName,
                                       String inputType, int col) {
        if ("date".equals(inputType) || "datetime".equals(inputType) || "time".equals(inputType)) {
            sheet.setDefaultColumnStyle(col, styles.getDateCusStyle(inputType, entity, propName));
        } else {
            sheet.setDefaultColumnStyle(col, styles.getContentTextStyle(entity, propName));
        }
    }

    /**
     * Boolean and single combo fields list their captions. A basedata field lists, per column, the
     * values of the attribute named by the column key's suffix; a column holding the whole basedata
     * (number_name) lists the first non-empty list, the "number##name" values.
     */
    @SuppressWarnings("unchecked")
    private static List<String> getDropdownValues(Map<String, Object> property, String propName, String key) {
        Object values = property.get("DropdownValues");
        if (values instanceof List) {
            return "MulComboProp".equals(property.get("PropType")) ? null : (List<String>) values;
        }
        if (!(values instanceof Map) || !"basedata".equals(property.get("PropType"))) {
            return null;
        }
        Map<String, List<String>> bdValues = (Map<String, List<String>>) values;
        if (key.equals(propName)) {
            return bdValues.values().stream().filter(l -> l != null && !l.isEmpty()).findFirst().orElse(null);
        }
        return bdValues.get(key.substring(propName.length() + 1));
    }

    private static void addDropdown(SXSSFSheet sheet, SXSSFSheet dropdownSheet, List<String> values, int col, int dataStartRow) {
        if (values == null || values.isEmpty()) {
            return;
        }
        for (int i = 0; i < values.size(); i++) {
            getRow(dropdownSheet, i).createCell(col).setCellValue(values.get(i));
        }
        String colLabel = getColumnLabel(col + 1);
        String formula = "'" + dropdownSheet.getSheetName().replace("'", "''") + "'!$" + colLabel + "$1:$" + colLabel + "$" + values.size();
        DataValidationHelper helper = sheet.getDataValidationHelper();
        DataValidation validation = helper.createValidation(helper.createFormulaListConstraint(formula),
                new CellRangeAddressList(dataStartRow, DROPDOWN_LAST_ROW, col, col));
        validation.setSuppressDropDownArrow(true);
        validation.setShowErrorBox(true);
        sheet.addValidationData(validation);
    }

    /**
     * Writes one data sheet per basedata field (number and name columns).
     */
    public static void toWriteHeaderForBaseDataF7(SXSSFWorkbook wb, String entityDisplayName, List<F7BdWriteFormat> f7BdWriteFormats,
                                                  ExportSheetStyle styles) {
        if (f7BdWriteFormats == null) {
            return;
        }
        for (F7BdWriteFormat f7BdWriteFormat : f7BdWriteFormats) {
            writeHeaderForBaseDataF7(wb, entityDisplayName, f7BdWriteFormat, styles);
        }
    }

    /**
     * The sheet is named after the field, prefixed by the entity's display name when one is
     * given, and made legal and unique in the workbook. Row 0 holds the headings, the rows below
     * one record each.
     */
    public static void writeHeaderForBaseDataF7(SXSSFWorkbook wb, String entityDisplayName, F7BdWriteFormat f7BdWriteFormat,
                                                ExportSheetStyle styles) {
        String baseName = StringUtils.isBlank(entityDisplayName) ? f7BdWriteFormat.getSheetName()
                : entityDisplayName + "-" + f7BdWriteFormat.getSheetName();
        String name = WorkbookUtil.createSafeSheetName(baseName);
        for (int i = 1; wb.getSheet(name) != null; i++) {
            String suffix = String.valueOf(i);
            name = WorkbookUtil.createSafeSheetName(StringUtils.left(name, 31 - suffix.length()) + suffix);
        }
        SXSSFSheet sheet = wb.createSheet(name);
        SXSSFRow head = getRow(sheet, 0);
        setCell(head, 0, StringUtils.defaultString(f7BdWriteFormat.getHeadNumberText()), styles.getGlobalHeadCellStyle());
        setCell(head, 1, StringUtils.defaultString(f7BdWriteFormat.getHeadNameText()), styles.getGlobalHeadCellStyle());
        sheet.setColumnWidth(0, 256 * 30);
        sheet.setColumnWidth(1, 256 * 30);
        List<String> numbers = f7BdWriteFormat.getNumberValList() == null ? new ArrayList<>() : f7BdWriteFormat.getNumberValList();
        List<String> names = f7BdWriteFormat.getNameValList() == null ? new ArrayList<>() : f7BdWriteFormat.getNameValList();
        int rows = Math.max(numbers.size(), names.size());
        for (int i = 0; i < rows; i++) {
            SXSSFRow row = getRow(sheet, i + 1);
            setCell(row, 0, i < numbers.size() ? numbers.get(i) : "", styles.getTextStyle());
            setCell(row, 1, i < names.size() ? names.get(i) : "", styles.getTextStyle());
        }
    }

    /**
     * Column letters of a 1-based column number: 1 gives "A", 27 gives "AA".
     */
    public static String getColumnLabel(int columnNo) {
        return CellReference.convertNumToColString(columnNo - 1);
    }

    private static SXSSFRow getRow(SXSSFSheet sheet, int rowIndex) {
        SXSSFRow row = sheet.getRow(rowIndex);
        return row == null ? sheet.createRow(rowIndex) : row;
    }

    private static void setCell(SXSSFRow row, int col, String value, CellStyle style) {
        SXSSFCell cell = row.createCell(col);
        cell.setCellValue(value);
        if (style != null) {
            cell.setCellStyle(style);
        }
    }
}
