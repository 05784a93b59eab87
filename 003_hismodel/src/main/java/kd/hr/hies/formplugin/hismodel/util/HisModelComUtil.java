package kd.hr.hies.formplugin.hismodel.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.orm.query.QFilter;
import kd.hr.impt.common.dto.ImportBillData;

/**
 * Shared helpers of the history-model F7 filters, which pick versions by effective date. A version is in effect
 * from bsed (effective date) to bsled (end date); data under base data control is referenced by its master version
 * (id = masterid).
 */
public final class HisModelComUtil {

    private static final String BSED = "bsed";

    private static final String BSLED = "bsled";

    private HisModelComUtil() {
    }

    /**
     * The effective date the page's model holds in bsedField; null when it holds none.
     */
    public static Date getEffDate(IDataModel dataModel, String bsedField) {
        return toDate(dataModel.getValue(bsedField));
    }

    /**
     * ANDs into filter, in place: master versions (id = masterid) in force on one of the dates. Null dates are
     * skipped; with no date the filter is left as it is.
     */
    public static void addDataCtrlDateFilter(Set<Date> dates, QFilter filter) {
        QFilter range = dateRange(dates);
        if (range != null) {
            filter.and(new QFilter("id", "=", "masterid", true).and(range));
        }
    }

    /**
     * ANDs into filter, in place: versions in force on one of the dates. Null dates are skipped; with no date the
     * filter is left as it is.
     */
    public static void addDateFilter(Set<Date> dates, QFilter filter) {
        QFilter range = dateRange(dates);
        if (range != null) {
            filter.and(range);
        }
    }

    /**
     * The filter of a bill import on base data under control: for each looked-up value, the master version that
     * matches it and is in force on the effective date of the bill the value comes from. Null when there is nothing
     * to look up.
     */
    public static QFilter buildDataCtrlBasicQFilter(String entityId, String fieldId, String bsedField, List<ImportBillData> billDataList,
                                                    List<Map<String, Object>> sourceCondition, Map<String, String> fieldMappingEntry) {
        return buildQFilter(entityId, fieldId, bsedField, billDataList, sourceCondition, fieldMappingEntry, true);
    }

    /**
     * The filter of a bill import: for each looked-up value, the versions that match it and are in force on the
     * effective date of the bill the value comes from. Null when there is nothing to look up.
     */
    public static QFilter buildBasicQFilter(String entityId, String fieldId, String bsedField, List<ImportBillData> billDataList,
                                            List<Map<String, Object>> sourceCondition, Map<String, String> fieldMappingEntry) {
        return buildQFilter(entityId, fieldId, bsedField, billDataList, sourceCondition, fieldMappingEntry, false);
    }

    /**
     * sourceCondition holds one {"data": the bill, "val": {base data field: value}} per looked-up value; only bills
     * of billDataList count. The bill's date is read from its rows of entityId, in the field fieldMappingEntry maps
     * fieldId to, else in bsedField. A value whose bill has no date is matched on its value alone.
     */
    @SuppressWarnings("unchecked")
    private static QFilter buildQFilter(String entityId, String fieldId, String bsedField, List<ImportBillData> billDataList,
                                        List<Map<String, Object>> sourceCondition, Map<String, String> fieldMappingEntry, boolean dataCtrl) {
        if (sourceCondition == null || billDataList == null) {
            return null;
        }
        String dateField = fieldMappingEntry == null ? null : fieldMappingEntry.get(fieldId);
        if (StringUtils.isBlank(dateField)) {
            dateField = bsedField;
        }
        QFilter result = null;
        for (Map<String, Object> condition : sourceCondition) {
            ImportBillData billData = (ImportBillData) condition.get("data");
            Map<String, Object> val = (Map<String, Object>) condition.get("val");
            if (!billDataList.contains(billData) || val == null || val.isEmpty()) {
                continue;
            }
            QFilter valueFilter = null;
            for (Map.Entry<String, Object> entry : val.entrySet()) {
                QFilter one = new QFilter(entry.getKey(), "=", entry.getValue());
                valueFilter = valueFilter == null ? one : valueFilter.and(one);
            }
            Set<Date> dates = billDates(billData, entityId, dateField);
            if (dataCtrl) {
                addDataCtrlDateFilter(dates, valueFilter);
            } else {
                addDateFilter(dates, valueFilter);
            }
            result = result == null ? valueFilter : result.or(valueFilter);
        }
        return result;
    }

    private static Set<Date> billDates(ImportBillData billData, String entityId, String dateField) {
        Set<Date> dates = new HashSet<>();
        Object rows = billData.getData() == null ? null : billData.getData().get(entityId);
        if (rows instanceof JSONObject) {
            dates.add(toDate(((JSONObject) rows).get(dateField)));
        } else if (rows instanceof JSONArray) {
            for (Object row : (JSONArray) rows) {
                if (row instanceof JSONObject) {
                    dates.add(toDate(((JSONObject) row).get(dateField)));
                }
            }
        }
        return dates;
    }

    /** (bsed <= d and bsled >= d) or ... for each non-null date; null when there is none. */
    private static QFilter dateRange(Set<Date> dates) {
        QFilter range = null;
        if (dates == null) {
            return null;
        }
        for (Date date : dates) {
            if (date == null) {
                continue;
            }
            QFilter one = new QFilter(BSED, "<=", date).and(new QFilter(BSLED, ">=", date));
            range = range == null ? one : range.or(one);
        }
        return range;
    }

    private static Date toDate(Object value) {
        if (value instanceof Date) {
            return (Date) value;
        }
        if (value instanceof Number) {
            return new Date(((Number) value).longValue());
        }
        if (value instanceof String && ((String) value).trim().length() >= 10) {
            try {
                return new SimpleDateFormat("yyyy-MM-dd").parse(((String) value).trim().substring(0, 10));
            } catch (ParseException e) {
                return null;
            }
        }
        return null;
    }
}
