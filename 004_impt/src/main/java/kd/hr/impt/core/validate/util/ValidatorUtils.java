package kd.hr.impt.core.validate.util;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.TimeProp;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.DateRangeEdit;
import kd.bos.form.field.DateTimeEdit;
import kd.bos.form.field.EmailEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.TelephoneEdit;
import kd.bos.form.field.TimeEdit;
import kd.bos.form.field.TimeRangeEdit;
import kd.bos.metadata.form.ControlAp;
import kd.hr.hies.common.util.ExcelStyleUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * Format checks of imported cell values and the collection of the form controls they depend on.
 */
public final class ValidatorUtils {

    /**
     * An optional "+area code" (with a space or '-' after it), then 5 to 20 digits, spaces or '-'.
     */
    private static final Pattern TEL_PATTERN = Pattern.compile("^(?:\\+(\\d{1,4})[ -]?)?(\\d[\\d -]{3,18}\\d)$");

    private static final Pattern EMAIL_PATTERN = Pattern.compile("^[\\w.+-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)+$");

    private ValidatorUtils() {
    }

    /**
     * Walks the controls and their containers: telephone and email edits go to tel and email,
     * date and time range edits to their maps (start field → end field), and date, datetime and
     * time edits with a display mask to marks (field → mask).
     */
    public static void getControlsFromContains(List<Control> items, List<String> tel, List<String> email,
                                               Map<String, String> dateRange, Map<String, String> timeRange,
                                               Map<String, ControlAp<?>> fieldApMap, Map<String, String> marks) {
        if (items == null) {
            return;
        }
        for (Control control : items) {
            if (control instanceof Container) {
                getControlsFromContains(((Container) control).getItems(), tel, email, dateRange, timeRange, fieldApMap, marks);
            } else if (control instanceof TelephoneEdit) {
                tel.add(control.getKey());
            } else if (control instanceof EmailEdit) {
                email.add(control.getKey());
            } else if (control instanceof DateRangeEdit) {
                DateRangeEdit edit = (DateRangeEdit) control;
                dateRange.put(edit.getStartDateFieldKey(), edit.getEndDateFieldKey());
            } else if (control instanceof TimeRangeEdit) {
                TimeRangeEdit edit = (TimeRangeEdit) control;
                timeRange.put(edit.getStartDateFieldKey(), edit.getEndDateFieldKey());
            } else if (control instanceof DateEdit || control instanceof DateTimeEdit || control instanceof TimeEdit) {
                IDataEntityProperty prop = ((FieldEdit) control).getProperty();
                String mask = prop == null ? null : ExcelStyleUtil.getMask(fieldApMap, prop);
                if (StringUtils.isNotBlank(mask)) {
                    marks.put(control.getKey(), mask);
                }
            }
        }
    }

    /**
     * Adds a message when value is not a telephone number, or its "+area code" is not the area
     * code of a country in countryToAreaCode (keys with or without '+').
     */
    public static void checkTelFormat(String value, List<String> errs, Map<String, String> countryToAreaCode) {
        Matcher matcher = TEL_PATTERN.matcher(StringUtils.trimToEmpty(value));
        if (!matcher.matches()) {
            errs.add(String.format(ResManager.loadKDString("“%s”不是正确的电话号码格式。", "ValidatorUtils_0", "hrmp-hies-import"), value));
            return;
        }
        String areaCode = matcher.group(1);
        if (areaCode != null && countryToAreaCode != null
                && !countryToAreaCode.containsKey(areaCode) && !countryToAreaCode.containsKey("+" + areaCode)) {
            errs.add(String.format(ResManager.loadKDString("电话号码“%s”的国家或地区代码不存在。", "ValidatorUtils_1", "hrmp-hies-import"), value));
        }
    }

    public static void checkEmailFormat(String value, List<String> errs) {
        if (!EMAIL_PATTERN.matcher(StringUtils.trimToEmpty(value)).matches()) {
            errs.add(String.format(ResManager.loadKDString("“%s”不是正确的邮箱格式。", "ValidatorUtils_2", "hrmp-hies-import"), value));
        }
    }

    /**
     * Checks a text value of the row against the property's type: numbers must parse, booleans be
     * 是/否/true/false, dates and times match the field's mask in marks or the default pattern.
     * Values that are not text (already converted) pass.
     */
    public static void formatValidate(JSONObject row, List<String> errs, IDataEntityProperty property, Map<String, String> marks) {
        Object value = row.get(property.getName());
        if (!(value instanceof String) || StringUtils.isBlank((String) value)) {
            return;
        }
        String text = ((String) value).trim();
        String mask = marks == null ? null : marks.get(property.getName());
        boolean valid = true;
        if (property instanceof DecimalProp || property instanceof IntegerProp) {
            try {
                new BigDecimal(text);
            } catch (NumberFormatException e) {
                valid = false;
            }
        } else if (property instanceof BooleanProp) {
            valid = "是".equals(text) || "否".equals(text) || "true".equalsIgnoreCase(text) || "false".equalsIgnoreCase(text);
        } else if (property instanceof TimeProp) {
            valid = isDate(text, StringUtils.defaultIfBlank(mask, "HH:mm:ss"));
        } else if (property instanceof DateTimeProp) {
            valid = isDate(text, StringUtils.defaultIfBlank(mask, "yyyy-MM-dd HH:mm:ss"));
        } else if (property instanceof DateProp) {
            valid = isDate(text, StringUtils.defaultIfBlank(mask, "yyyy-MM-dd"));
        }
        if (!valid) {
            errs.add(String.format(ResManager.loadKDString("“%s”的格式不正确。", "ValidatorUtils_3", "hrmp-hies-import"), text));
        }
    }

    private static boolean isDate(String text, String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        format.setLenient(false);
        try {
            Date date = format.parse(text);
            return date != null;
        } catch (ParseException e) {
            return false;
        }
    }
}
