package kd.hr.hies.common.util;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.TimeProp;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.commonfield.DateField;
import kd.bos.metadata.entity.commonfield.DateTimeField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.commonfield.TimeField;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.FieldAp;
import kd.hr.hies.business.export.ExportSheetStyle;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.apache.poi.xssf.usermodel.XSSFFont;

/**
 * Cell styles of generated workbooks: the date masks of the entities' fields, taken from their
 * controls on the forms, and the field styles and merge columns of a preview.
 */
public class ExcelStyleUtil {

    /**
     * Controls of the entity's form by key; empty when the entity has no form.
     */
    public static Map<String, ControlAp<?>> getFieldControlApMap(String entityNumber) {
        Map<String, ControlAp<?>> apMap = new HashMap<>(64);
        String formId = MetadataDao.getIdByNumber(entityNumber, MetaCategory.Form);
        if (StringUtils.isBlank(formId)) {
            return apMap;
        }
        FormMetadata formMetadata = (FormMetadata) MetadataDao.readMeta(formId, MetaCategory.Form);
        for (ControlAp<?> ap : formMetadata.getItems()) {
            if (ap.getKey() != null) {
                apMap.put(ap.getKey(), ap);
            }
        }
        return apMap;
    }

    /**
     * Display mask of a date, date-time or time field: by the kind of its control on the form (a
     * date-time property shown in a date control shows the date only), else by its property;
     * "" for other fields.
     */
    public static String getMask(Map<String, ControlAp<?>> fieldApMap, IDataEntityProperty prop) {
        ControlAp<?> ap = fieldApMap == null ? null : fieldApMap.get(prop.getName());
        Field<?> field = ap instanceof FieldAp ? ((FieldAp) ap).getField() : null;
        if (field instanceof TimeField || (field == null && prop instanceof TimeProp)) {
            return ExportSheetStyle.TIME_FORMAT;
        }
        if (field instanceof DateField || (field == null && prop instanceof DateProp)) {
            return ExportSheetStyle.DATE_FORMAT;
        }
        if (field instanceof DateTimeField || (field == null && prop instanceof DateTimeProp)) {
            return ExportSheetStyle.DATETIME_FORMAT;
        }
        return "";
    }

    /**
     * Styles of a template's workbook, with the date masks of the fields of all its entities.
     */
    public static ExportSheetStyle getExportSheetStyle(DynamicObject tpl, SXSSFWorkbook wb) {
        ExportSheetStyle style = new ExportSheetStyle(wb);
        for (String entity : MethodUtil.getTplAllEntitys(tpl)) {
            putDateFormats(style, entity);
        }
        return style;
    }

    /**
     * Styles of a template's preview. {@code fieldstyle} is a JSON object entity → field → font
     * colour ("#RRGGBB") of the field's cells; {@code fieldmerge} a comma list of the entities whose
     * header has a merge row.
     */
    public static ExportSheetStyle getPreViewExportSheetStyle(DynamicObject tpl, SXSSFWorkbook wb, String fieldstyle,
            String fieldmerge) {
        ExportSheetStyle style = getExportSheetStyle(tpl, wb);
        if (StringUtils.isNotBlank(fieldmerge)) {
            for (String entity : fieldmerge.split(",")) {
                if (StringUtils.isNotBlank(entity)) {
                    style.addMergeColEntity(entity.trim());
                }
            }
        }
        if (StringUtils.isNotBlank(fieldstyle)) {
            JSONObject entities = JSON.parseObject(fieldstyle);
            for (String entity : entities.keySet()) {
                JSONObject fields = entities.getJSONObject(entity);
                for (String field : fields.keySet()) {
                    style.putContentStyle(entity, field, createColorStyle(wb, fields.getString(field)));
                }
            }
        }
        return style;
    }

    /**
     * Styles of the workbook of an entry export or entry import template, with the date masks of
     * the fields of the given entities.
     */
    public static ExportSheetStyle getGlobalSheetStyle(Set<String> entityIds, SXSSFWorkbook wb) {
        ExportSheetStyle style = new ExportSheetStyle(wb);
        for (String entity : entityIds) {
            putDateFormats(style, entity);
        }
        return style;
    }

    private static void putDateFormats(ExportSheetStyle style, String entity) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        Map<String, ControlAp<?>> apMap = getFieldControlApMap(entity);
        for (IDataEntityProperty prop : type.getAllFields().values()) {
            if (prop instanceof TimeProp || prop instanceof DateProp || prop instanceof DateTimeProp) {
                style.putDateFormat(entity, prop.getName(), getMask(apMap, prop));
            }
        }
    }

    private static CellStyle createColorStyle(SXSSFWorkbook wb, String color) {
        CellStyle cellStyle = wb.createCellStyle();
        cellStyle.setDataFormat(wb.createDataFormat().getFormat("@"));
        Font font = wb.createFont();
        if (StringUtils.isNotBlank(color) && font instanceof XSSFFont) {
            String hex = color.startsWith("#") ? color.substring(1) : color;
            byte[] rgb = new byte[] {(byte) Integer.parseInt(hex.substring(0, 2), 16),
                    (byte) Integer.parseInt(hex.substring(2, 4), 16), (byte) Integer.parseInt(hex.substring(4, 6), 16)};
            ((XSSFFont) font).setColor(new XSSFColor(rgb, null));
        }
        cellStyle.setFont(font);
        return cellStyle;
    }
}
