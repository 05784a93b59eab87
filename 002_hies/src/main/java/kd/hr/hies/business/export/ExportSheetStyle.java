/*
 * Creates the cell styles one template workbook uses and hands them out for reuse, building each
 * one from the workbook passed in. Fixed styles for text, the code row, highlighted text and the
 * two header kinds are made in the constructor. Content styles are picked per entity and field
 * from what callers registered, falling back to text or to a format-based style. Format styles are
 * cached by format string, so every field with the same date mask or decimal scale shares one
 * style.
 */
package kd.hr.hies.business.export;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Workbook;

/**
 * 模板工作簿的单元格样式集合。样式在构造时按工作簿创建一次并复用（工作簿的样式数量有上限）。
 * 日期、日期时间、时间样式的数据格式同时用作写出值的日期格式串。
 * 字段级的内容样式、日期格式及合并列由 ExcelStyleUtil 按模板或页面配置登记。
 */
public class ExportSheetStyle {

    public static final String DATE_FORMAT = "yyyy-MM-dd";
    public static final String DATETIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
    public static final String TIME_FORMAT = "HH:mm:ss";

    private final Workbook workbook;
    private final CellStyle textStyle;
    private final CellStyle tplCodeRowTextStyle;
    private final CellStyle textHighLightStyle;
    private final CellStyle titleMustInputStyle;
    private final CellStyle globalHeadCellStyle;

    /**
     * 实体 → 字段 → 内容样式
     */
    private final Map<String, Map<String, CellStyle>> contentStyles = new HashMap<>();

    /**
     * 实体 → 字段 → 日期格式（date/datetime/time 字段的显示掩码）
     */
    private final Map<String, Map<String, String>> dateFormats = new HashMap<>();

    /**
     * 格式串 → 样式，同一格式只建一个样式
     */
    private final Map<String, CellStyle> formatStyles = new HashMap<>();

    /**
     * 存在合并列（多一行表头）的实体
     */
    private final Set<String> mergeColEntities = new HashSet<>();

    public ExportSheetStyle(Workbook workbook) {
        this.workbook = workbook;
        // The text style is built through the format cache. This works here because field
        // initializers, including formatStyles, run before the constructor body. The "@" format is
        // Excel's text format.
        this.textStyle = getFormatStyle("@");
        this.tplCodeRowTextStyle = workbook.createCellStyle();
        Font codeFont = workbook.createFont();
        codeFont.setColor(IndexedColors.GREY_50_PERCENT.getIndex());
        codeFont.setFontHeightInPoints((short) 9);
        this.tplCodeRowTextStyle.setFont(codeFont);
        this.textHighLightStyle = workbook.createCellStyle();
        Font redFont = workbook.createFont();
        redFont.setColor(IndexedColors.RED.getIndex());
        this.textHighLightStyle.setFont(redFont);
        this.textHighLightStyle.setWrapText(true);
        // Both header styles share a grey solid fill, wrapping and a bold font; only the
        // must-input one turns the font red.
        this.globalHeadCellStyle = createHeadStyle(false);
        this.titleMustInputStyle = createHeadStyle(true);
    }

    private CellStyle createHeadStyle(boolean mustInput) {
        CellStyle style = workbook.createCellStyle();
        style.setFillForegroundColor(IndexedColors.GREY_25_PERCENT.getIndex());
        style.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        style.setWrapText(true);
        Font font = workbook.createFont();
        font.setBold(true);
        if (mustInput) {
            font.setColor(IndexedColors.RED.getIndex());
        }
        style.setFont(font);
        return style;
    }

    private CellStyle getFormatStyle(String format) {
        // A style is built only for a format not seen before. Later calls with the same string
        // return that same object, so altering it changes every cell that uses it.
        return formatStyles.computeIfAbsent(format, f -> {
            CellStyle style = workbook.createCellStyle();
            style.setDataFormat(workbook.createDataFormat().getFormat(f));
            return style;
        });
    }

    /**
     * Registering again for the same entity and field replaces the earlier style; the inner map is
     * made on first use.
     */
    public void putContentStyle(String entity, String field, CellStyle style) {
        contentStyles.computeIfAbsent(entity, e -> new HashMap<>()).put(field, style);
    }

    public void putDateFormat(String entity, String field, String format) {
        dateFormats.computeIfAbsent(entity, e -> new HashMap<>()).put(field, format);
    }

    public void addMergeColEntity(String entity) {
        mergeColEntities.add(entity);
    }

    public boolean isExistMergeCol(String entity) {
        return mergeColEntities.contains(entity);
    }

    /** Always true: the title row keeps the default head styles, so must-input titles get their own style. */
    public boolean isTitleRowDefaultStyle() {
        return true;
    }

    public CellStyle getTextStyle() {
        return textStyle;
    }

    public CellStyle getTplCodeRowTextStyle() {
        return tplCodeRowTextStyle;
    }

    public CellStyle getTextHighLightStyle() {
        return textHighLightStyle;
    }

    public CellStyle getTitleMustInputStyle() {
        return titleMustInputStyle;
    }

    public CellStyle getGlobalHeadCellStyle() {
        return globalHeadCellStyle;
    }

    public CellStyle getContentTextStyle(String entity, String field) {
        Map<String, CellStyle> styles = contentStyles.get(entity);
        CellStyle style = styles == null ? null : styles.get(field);
        // Falls back to the text style when either the entity or the field has no registered
        // style.
        return style == null ? textStyle : style;
    }

    public CellStyle getContentDateStyle(String entity, String field) {
        return getDateCusStyle("date", entity, field);
    }

    public CellStyle getContentDatetimeStyle(String entity, String field) {
        return getDateCusStyle("datetime", entity, field);
    }

    public CellStyle getContentTimeStyle(String entity, String field) {
        return getDateCusStyle("time", entity, field);
    }

    /**
     * kind 为 "date"、"datetime" 或 "time"；字段登记了显示掩码时用掩码，否则用该类型的默认格式
     */
    public CellStyle getDateCusStyle(String kind, String entity, String field) {
        Map<String, String> formats = dateFormats.get(entity);
        String format = formats == null ? null : formats.get(field);
        // An empty registered mask counts as none. Example: kind time with no mask gives HH:mm:ss,
        // and any kind other than datetime or time gets the date default.
        if (format == null || format.isEmpty()) {
            format = "datetime".equals(kind) ? DATETIME_FORMAT : "time".equals(kind) ? TIME_FORMAT : DATE_FORMAT;
        }
        return getFormatStyle(format);
    }

    /**
     * 数值样式，小数位数取 map 中的 "scale"（缺省为 0）
     */
    public CellStyle getContentDecimalStyle(Workbook wb, Map<String, Object> map) {
        return getDecimalStyle(wb, map);
    }

    public CellStyle getDecimalStyle(Workbook wb, Map<String, Object> map) {
        Object scaleObj = map == null ? null : map.get("scale");
        // Only a Number scale counts. A missing value, a null map or a non-numeric value such as
        // the String "2" gives 0, and a zero or negative scale gives the integer format 0.
        int scale = scaleObj instanceof Number ? ((Number) scaleObj).intValue() : 0;
        StringBuilder format = new StringBuilder("0");
        if (scale > 0) {
            format.append('.');
            // Example: scale 2 builds 0.00 and scale 3 builds 0.000, and fields with an equal
            // scale share one cached style.
            for (int i = 0; i < scale; i++) {
                format.append('0');
            }
        }
        return getFormatStyle(format.toString());
    }
}
