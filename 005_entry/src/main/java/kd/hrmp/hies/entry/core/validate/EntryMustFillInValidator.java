/*
 * Checks each imported entry row for required fields and for paired start and end date and time
 * fields, writing row errors to the import log. validate looks up the required-field list for each
 * entity key in the bill data and passes that entity's JSON row to getErrCollect. getErrCollect
 * reports missing values and, for multi-language fields, a blank current-language value. It then
 * runs the date-range and time-range checks from the shared validate params. Those checks report a
 * half-filled pair first and compare the two values only when both keys are present.
 */
package kd.hrmp.hies.entry.core.validate;

import com.alibaba.fastjson.JSONObject;

import java.time.LocalTime;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.CollectionUtils;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportLog;
import kd.hr.impt.core.validate.helper.DataValidateServiceHelper;

import org.apache.commons.lang3.StringUtils;

public final class EntryMustFillInValidator extends InnerEntryValidateHandler {

    private static final Log LOGGER = LogFactory.getLog(EntryMustFillInValidator.class);

    @Override
    public void validate(List<ImportBillData> billDataList, ImportLog importLog) {
        if (billDataList == null || billDataList.size() == 0) {
            return;
        }
        // Keyed by entity; an entity with no entry here gets null and is skipped entirely.
        Map<String, List<IDataEntityProperty>> entityToFields = getDataValidateParams().getEntity2MustFillInFields();

        for (ImportBillData billData : billDataList) {
            JSONObject data = billData.getData();
            //分录行校验
            data.forEach((key, value) -> getErrCollect(importLog, billData,
                    (JSONObject) value, entityToFields.get(key)));
        }
    }


    private void getErrCollect(ImportLog importLog, ImportBillData billData, JSONObject rowJSON,
            Collection<IDataEntityProperty> mustFillFields) {
        // Returning here also skips the date and time range checks for this row.
        if (mustFillFields == null) {
            return;
        }
        // 去掉为空的字段属性
        mustFillFields.remove(null);
        // The list comes from the validate params, so the null removal above changes it for every
        // later row too; the ignore list here is matched on the full field name.
        mustFillFields.forEach(fieldProp -> {
            String fieldKey = fieldProp.getName();
            List<String> ignoreValidateField = getDataValidateParams().getIgnoreValidateField();
            if (CollectionUtils.isNotEmpty(ignoreValidateField) && ignoreValidateField.contains(fieldKey)) {
                return;
            }
            // A key present with a null value counts as missing, just like an absent key, and both
            // are reported as error type 0.
            if (!rowJSON.containsKey(fieldKey) || Objects.isNull(rowJSON.get(fieldKey))) {
                String cellIndex = getCellIndex(fieldKey);
                DataValidateServiceHelper.writeRowErrorLog(0,
                        importLog,
                        billData.getSheetName(),
                        billData.getStartIndex(),
                        billData.getEndIndex(),
                        billData.getStartIndex(),
                        new Object[]{cellIndex, getCellName(cellIndex)});
            } else if (fieldProp instanceof MuliLangTextProp) {
                //多语言类型判断多语言对应的当前语言下的值是否填写
                if (StringUtils.isBlank(
                        rowJSON.getJSONObject(fieldProp.getName()).getString(Lang.get().toString()))) {
                    // The cell index is resolved from "field.language", so the error points at the
                    // current language's column.
                    fieldKey = fieldKey.concat(".").concat(Lang.get().toString());
                    String cellIndex = this.getCellIndex(fieldKey);
                    DataValidateServiceHelper.writeRowErrorLog(0, importLog,
                            billData.getSheetName(), billData.getStartIndex(), billData.getEndIndex(),
                            billData.getStartIndex(), new Object[]{cellIndex, getCellName(cellIndex)});
                }
            }
        });
        // Date pairs use types 12, 13 and 14 and time pairs use 15, 16 and 17, derived by adding 1
        // or 2 in the helpers below.
        checkRangeFields(billData, importLog, 12,
                getDataValidateParams().getDateRangeFields(), rowJSON);
        checkRangeFields(billData, importLog, 15,
                getDataValidateParams().getTimeRangeFields(), rowJSON);
    }

    /**
     * 起止日期填写校验
     */
    private void checkRangeFields(ImportBillData billData, ImportLog importLog, int errType,
            Map<String, String> rangeFields, JSONObject dataJson) {
        if (rangeFields == null) {
            return;
        }
        // Each entry maps a start field to its end field; presence is tested by key only, so a
        // null value still counts as filled here.
        rangeFields.forEach((key, value) -> {
            // A start without an end reports the base type at the end cell; an end without a start
            // reports base+1 at the start cell.
            if (dataJson.containsKey(key) && !dataJson.containsKey(value)) {
                int rowIndex = billData.getStartIndex();
                String cellIndex = getCellIndex(value);
                DataValidateServiceHelper.writeRowErrorLog(errType, importLog, billData.getSheetName(),
                        rowIndex, billData.getEndIndex(), rowIndex, new Object[]{cellIndex, getCellName(cellIndex)});
            } else if (!dataJson.containsKey(key) && dataJson.containsKey(value)) {
                int rowIndex = billData.getStartIndex();
                String cellIndex = getCellIndex(key);
                DataValidateServiceHelper.writeRowErrorLog(errType + 1, importLog, billData.getSheetName(),
                        rowIndex, billData.getEndIndex(), rowIndex, new Object[]{cellIndex, getCellName(cellIndex)});
            } else {
                // Also reached when neither key is present, in which case compareDateOrTime finds
                // nothing to compare.
                compareDateOrTime(billData, importLog, errType, dataJson, key, value);
            }
        });
    }

    /**
     * 比较起止日期
     */
    private void compareDateOrTime(ImportBillData billData, ImportLog importLog, int errType,
            JSONObject dataJson, String key, String value) {
        try {
            if (dataJson.containsKey(key) && dataJson.containsKey(value)) {
                // Uses a strict after, so equal start and end pass; only a start later than its
                // end gives type 14 or 17, listing both cells.
                if (errType == 12
                        && dataJson.getTimestamp(key).after(dataJson.getTimestamp(value))) {
                    DataValidateServiceHelper.writeRowErrorLog(errType + 2, importLog, billData.getSheetName(),
                            billData.getStartIndex(), billData.getEndIndex(), billData.getStartIndex(),
                            new Object[]{getCellIndex(key), getCellIndex(value)});
                } else if (errType == 15 &&
                        LocalTime.parse(dataJson.getString(key)).isAfter(
                                LocalTime.parse(dataJson.getString(value)))) {
                    // E.g. start "09:00" and end "08:30" parse as times, the start is after the
                    // end, and type 17 is written.
                    DataValidateServiceHelper.writeRowErrorLog(errType + 2, importLog, billData.getSheetName(),
                            billData.getStartIndex(), billData.getEndIndex(), billData.getStartIndex(),
                            new Object[]{getCellIndex(key), getCellIndex(value)});
                }
            }
        } catch (Exception exception) {
            // Any failure while reading or parsing the values, such as a time string LocalTime
            // cannot parse, is only logged at info level and produces no row error.
            LOGGER.info("EntryMustFillInValidator.compareDateOrTime(),error:{}",
                    exception.getMessage());
        }
    }
}
