/*
 * Turns one batch of queried list rows into plain cell values for a list-style export, one inner
 * list per row in list-column order, then lets user plugins edit the batch before it is written.
 * formatRows drives the loop, and format maps each raw value to its display form using the
 * column's source property.
 */
package kd.hr.expt.business.template;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListField;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.hr.expt.common.dto.ListExportBillData;
import kd.hr.expt.common.dto.WriteDataByListContext;
import kd.hr.expt.common.enu.HiesExportRes;
import kd.hr.expt.common.plugin.BeforeWriteDataEventArgs;
import kd.hr.expt.common.plugin.UserExportPluginEngine;

/**
 * 列表引出：把一批列表行转为单元格值（按列表列顺序，值同列表显示：下拉为其标题，布尔为是/否，日期为文本），
 * 写入前触发 beforeWriteData
 */
public class ExportByListConvertWriteData {

    private final ListExportBillData data;

    private final WriteDataByListContext context;

    public ExportByListConvertWriteData(ListExportBillData data, WriteDataByListContext context) {
        this.data = data;
        this.context = context;
    }

    /**
     * Before the event each row has exactly listFields.size() cells, read by field name, so cell i
     * belongs to column i. Plugins run after formatting and so see display text, for example combo
     * captions rather than stored values. The returned list is the one held by the event args,
     * with any in-place plugin edits.
     */
    public List<List<Object>> formatRows() {
        List<ListField> listFields = context.getListFields();
        List<List<Object>> rows = new ArrayList<>(data.getRows().getCollection().size());
        for (DynamicObject row : data.getRows().getCollection()) {
            List<Object> cells = new ArrayList<>(listFields.size());
            for (ListField field : listFields) {
                cells.add(format(field.getSrcFieldProp(), row.get(field.getFieldName())));
            }
            rows.add(cells);
        }
        BeforeWriteDataEventArgs args = new BeforeWriteDataEventArgs(context.getExportStart().getExportContext(), rows);
        UserExportPluginEngine.fireUserPluginEvent(context.getExportStart(), "beforeWriteData", args);
        return args.getListDataRows();
    }

    /**
     * Checks run in a fixed order: null becomes an empty string, a combo column maps the value to
     * its item caption and keeps the raw value when nothing matches, then booleans, dates,
     * localized strings and referenced objects (their name field) are handled; anything else is
     * returned unchanged.
     */
    private static Object format(IDataEntityProperty prop, Object value) {
        if (value == null) {
            return "";
        }
        if (prop instanceof ComboProp) {
            String caption = ((ComboProp) prop).getItemByName(String.valueOf(value));
            return caption == null ? value : caption;
        }
        if (prop instanceof BooleanProp || value instanceof Boolean) {
            // For a non-Boolean value in a boolean column only the text 1 or true counts as yes,
            // so 0, false or TRUE all give no.
            boolean booleanValue = value instanceof Boolean ? (Boolean) value : "1".equals(String.valueOf(value)) || "true".equals(String.valueOf(value));
            return booleanValue ? ResManager.loadKDString("是", HiesExportRes.ExportStart_1.resId(), "hrmp-hies-export")
                    : ResManager.loadKDString("否", HiesExportRes.ExportStart_2.resId(), "hrmp-hies-export");
        }
        if (value instanceof Date) {
            // A DateTimeProp that is not also a DateProp gets the pattern with time; any other
            // property holding a Date gets yyyy-MM-dd. SimpleDateFormat is not thread-safe, so a
            // fresh instance is made per value.
            return new SimpleDateFormat(prop instanceof DateTimeProp && !(prop instanceof DateProp) ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").format((Date) value);
        }
        if (value instanceof ILocaleString) {
            return ((ILocaleString) value).getLocaleValue();
        }
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getString("name");
        }
        return value;
    }
}
