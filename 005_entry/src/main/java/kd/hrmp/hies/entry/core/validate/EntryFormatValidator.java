/*
 * Checks the format of each imported entry row, field by field, and writes a row error to the
 * import log for each failure. validate resolves the entity metadata once, from the first bill. It
 * then passes each entity's JSON row in every bill to iterateProp. iterateProp sends each non-null
 * value to one of three format checks (phone, email or general), and general fields then also get
 * text length and combo-item checks. Phone, email, general format and length errors are suppressed
 * for fields on the params' ignore list, and every error is logged against the bill's start row.
 */
package kd.hrmp.hies.entry.core.validate;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.TextProp;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.hr.hies.common.util.MethodUtil;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportLog;
import kd.hr.impt.core.validate.helper.DataValidateServiceHelper;
import kd.hr.impt.core.validate.util.ValidatorUtils;

import org.apache.commons.lang3.ObjectUtils;

public final class EntryFormatValidator extends InnerEntryValidateHandler {


    @Override
    public void validate(List<ImportBillData> billDataList, ImportLog importLog) {
        if (billDataList == null || billDataList.size() == 0) {
            return;
        }
        // Metadata comes from the first bill only, so every bill in the list must share the same
        // main entity id.
        MainEntityType entityType = MetadataServiceHelper.getDataEntityType(billDataList.get(0).getMainEntityId());

        Map<String, EntityType> allEntities = entityType.getAllEntities();
        Map<String, String> marksMap = getDataValidateParams().getMarksMap();
        for (ImportBillData billData : billDataList) {
            // Each top-level key of the bill data must name an entity in allEntities, and its
            // value must be that entity's row as a JSONObject; the entity's whole property list is
            // checked against that row.
            billData.getData().forEach((key, value) -> iterateProp(importLog, billData,
                    allEntities.get(key).getProperties(), (JSONObject) value, marksMap)
            );
        }
    }

    private void iterateProp(ImportLog importLog, ImportBillData billData, DataEntityPropertyCollection properties,
                             JSONObject data, Map<String, String> marksMap) {
        // One list is reused for every property and cleared before each check, so errors never
        // carry over between fields; only the first message is ever used.
        List<String> errorCollect = Lists.newArrayListWithCapacity(16);
        for (IDataEntityProperty property : properties) {
            // Ignore-list lookups use this level-one key, while the phone and email field sets are
            // matched on the full property name.
            String fieldKey = MethodUtil.getLevelOneKey(property.getName());
            Object keyValue = data.get(property.getName());
            // Absent and null values are skipped entirely, so blank cells never produce format,
            // length or combo errors here.
            if (Objects.isNull(keyValue)) {
                continue;
            }
            List<String> ignoreValidateField = getDataValidateParams().getIgnoreValidateField();
            // 电话校验
            if (getDataValidateParams().getNeedFormatTelFields().contains(property.getName())) {

                errorCollect.clear();
                // Error type 1 carries the first message the phone check produced, whereas types 2
                // and 3 carry the cell name and the raw value.
                ValidatorUtils.checkTelFormat((String) keyValue, errorCollect, getDataValidateParams().getCountryToAreaCode());
                if (errorCollect.size() > 0 && !(CollectionUtils.isNotEmpty(ignoreValidateField) && ignoreValidateField.contains(fieldKey))) {
                    String cellIndex = this.getCellIndex(property.getName());
                    DataValidateServiceHelper.writeRowErrorLog(1, importLog, billData.getSheetName(), billData.getStartIndex(), billData.getEndIndex(),
                            billData.getStartIndex(), new Object[]{cellIndex, errorCollect.get(0)});
                }
                // Phone fields stop here, so no length or combo checks run on them; the same holds
                // for email fields below.
                continue;
            }

            // 邮箱校验
            if (getDataValidateParams().getNeedFormatEmailFields().contains(property.getName())) {
                errorCollect.clear();
                ValidatorUtils.checkEmailFormat((String) keyValue, errorCollect);
                if (errorCollect.size() > 0 && !(CollectionUtils.isNotEmpty(ignoreValidateField) && ignoreValidateField.contains(fieldKey))) {
                    String cellIndex = this.getCellIndex(property.getName());
                    DataValidateServiceHelper.writeRowErrorLog(2, importLog, billData.getSheetName(), billData.getStartIndex(), billData.getEndIndex(),
                            billData.getStartIndex(), new Object[]{cellIndex, getCellName(cellIndex), keyValue});
                }
                continue;
            }
            //其它字段格式校验
            errorCollect.clear();
            // marksMap comes from the validate params and is passed unchanged to the general
            // format check.
            ValidatorUtils.formatValidate(data, errorCollect, property, marksMap);
            if (errorCollect.size() > 0) {
                //标注字段格式的字段配置为忽略格式校验
                if (CollectionUtils.isNotEmpty(ignoreValidateField) && ignoreValidateField.contains(fieldKey)) {
                    // Skipping here also skips the length and combo checks for this field, whereas
                    // a field that passes the format check runs both.
                    continue;
                }
                String cellIndex = this.getCellIndex(property.getName());
                DataValidateServiceHelper.writeRowErrorLog(3, importLog, billData.getSheetName(), billData.getStartIndex(), billData.getEndIndex(),
                        billData.getStartIndex(), new Object[]{cellIndex, getCellName(cellIndex), keyValue});
            }
            // 字段长度校验
            checkTextFieldLength(importLog, billData, data, property, keyValue);
            //标准字段多选码表校验
            checkMulComboField(importLog, billData, data, property, keyValue);
        }
    }

    /**
     * 标准字段多选码表校验
     */
    private void checkMulComboField(ImportLog importLog, ImportBillData billData,
                                    JSONObject data, IDataEntityProperty property, Object keyValue) {
        Map<String, Map<String, Object>> comboItems = new HashMap<>(16);
        // Only combo properties are checked; any other property type returns without effect.
        if (property instanceof ComboProp) {
            Map<String, Object> items = new HashMap<>(16);
            comboItems.put(property.getName(), items);
            ComboProp comboProp = (ComboProp) property;
            for (ValueMapItem item : comboProp.getComboItems()) {
                // Items are keyed by their display text in the current locale, so the cell must
                // hold display names, not stored values; e.g. with items A→1 and B→2, "A" is
                // accepted but "1" is rejected.
                items.put(item.getName().getLocaleValue(), item.getValue());
            }
            boolean isValidCombo = true;
            if (!comboItems.isEmpty() && comboItems.containsKey(property.getName())) {
                Map<String, Object> comboItemValues = comboItems.get(property.getName());
                String comboVal = keyValue.toString();
                // The full-width comma is tried first, so a value mixing both separators is split
                // only on the full-width one, and a part such as "B,C" then fails the lookup.
                if (comboVal.contains("，")) {
                    isValidCombo = checkComboValue(comboItemValues, comboVal,"，");
                } else if (comboVal.contains(",")) {
                    isValidCombo = checkComboValue(comboItemValues, comboVal,",");
                } else {
                    Object returnVal = comboItemValues.get(keyValue);
                    // An item whose stored value is null or empty also fails, as
                    // ObjectUtils.isEmpty treats both as missing.
                    if (ObjectUtils.isEmpty(returnVal)) {
                        isValidCombo = false;
                    }
                }
            }
            if (!isValidCombo) {
                String cellIndex = this.getCellIndex(property.getName());
                // Error type 22 reports the whole cell value, shortened to 30 characters.
                DataValidateServiceHelper.writeRowErrorLog(22, importLog, billData.getSheetName(), billData.getStartIndex(), billData.getEndIndex(),
                        billData.getStartIndex(), new Object[]{cellIndex, getCellName(cellIndex), optimizeTipsValue(keyValue.toString())});
            }
        }
    }

    private boolean checkComboValue(Map<String, Object> comboItemValues, String comboVal,String separator) {
        // split treats the separator as a regex, which matches literally for both comma forms;
        // trailing empty parts are dropped, so "A," passes as just "A", while "A,,B" yields an
        // empty part that fails the lookup.
        String[] split = comboVal.split(separator);
        for (String str : split){
            String val = (String)comboItemValues.get(str);
            if (Objects.isNull(val)){
                // Stops at the first part that is not a known display name; e.g. "A,C" fails on
                // "C".
                return false;
            }
        }
        return true;
    }

    /**
     * 字段长度校验
     */
    private void checkTextFieldLength(ImportLog importLog, ImportBillData billData,
                                      JSONObject data, IDataEntityProperty property, Object keyValue) {
        if (Objects.isNull(keyValue)) {
            return;
        }
        // Properties whose name ends in "tag" and whose two length limits are both zero are
        // exempt; this cast assumes any such property is a TextProp.
        if (property.getName().endsWith("tag") && ((TextProp) property).getMaxLenth() == 0 && ((TextProp) property).getMinLenth() == 0) {
            return;
        }
        List<String> ignoreValidateField = getDataValidateParams().getIgnoreValidateField();
        // MuliLangTextProp is tested before TextProp, so multi-language values take this branch
        // and each language is checked separately.
        if (property instanceof MuliLangTextProp) {
            int maxLenth = ((TextProp) property).getMaxLenth();
            int minLenth = ((TextProp) property).getMinLenth();
            // The stored value is a JSONObject mapping language key to text; null translations are
            // skipped.
            data.getJSONObject(property.getName()).forEach((fieldKey, fieldValue) -> {
                if (Objects.isNull(fieldValue)) {
                    return;
                }
                // Both bounds are inclusive: with min 2 and max 10, a length of 10 passes and 11
                // fails, and the error shows the range as "[2,10]".
                if (fieldValue.toString().length() > maxLenth || fieldValue.toString().length() < minLenth) {
                    //标注字段格式的字段配置为忽略格式校验
                    if (CollectionUtils.isNotEmpty(ignoreValidateField) && ignoreValidateField.contains(MethodUtil.getLevelOneKey(property.getName()))) {
                        return;
                    }
                    // The cell index is resolved from "property.language", so the error points at
                    // the column of the failing translation.
                    String cellIndex = this.getCellIndex(property.getName().concat(".").concat(fieldKey));
                    DataValidateServiceHelper.writeRowErrorLog(21, importLog, billData.getSheetName(), billData.getStartIndex(), billData.getEndIndex(),
                            billData.getStartIndex(), new Object[]{cellIndex, getCellName(cellIndex)
                                    , optimizeTipsValue(fieldValue.toString()), "[".concat(String.valueOf(minLenth)).concat(",").concat(String.valueOf(maxLenth)).concat("]")});
                }
            });
        } else if (property instanceof TextProp) {
            int maxLenth = ((TextProp) property).getMaxLenth();
            int minLenth = ((TextProp) property).getMinLenth();
            // Length is the char count of the raw value's toString().
            if (keyValue.toString().length() > maxLenth || keyValue.toString().length() < minLenth) {
                //标注字段格式的字段配置为忽略格式校验
                if (CollectionUtils.isNotEmpty(ignoreValidateField) && ignoreValidateField.contains(MethodUtil.getLevelOneKey(property.getName()))) {
                    return;
                }
                String cellIndex = this.getCellIndex(property.getName());
                DataValidateServiceHelper.writeRowErrorLog(21, importLog, billData.getSheetName(), billData.getStartIndex(), billData.getEndIndex(),
                        billData.getStartIndex(), new Object[]{cellIndex, getCellName(cellIndex)
                                , optimizeTipsValue(keyValue.toString()),
                                "[".concat(String.valueOf(minLenth)).concat(",").concat(String.valueOf(maxLenth)).concat("]")});
            }
        }
    }


    /**
     * 超过30个字符使用...替代
     */
    private String optimizeTipsValue(String fieldValue) {
        // Example: a 31-char value becomes its first 30 chars plus "...", 33 chars in all; values
        // of 30 or fewer chars are returned unchanged.
        if (fieldValue.length() > 30) {
            fieldValue = fieldValue.substring(0, 30).concat("...");
        }
        return fieldValue;
    }


}
