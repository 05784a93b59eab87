/*
 * Holds one batch's validation settings. EntryDataValidateManager.beforeValidate fills it from the
 * import context, the entry form's controls and the country list, then hands it to each inner
 * handler. Most members are plain accessors. The telephone and email lists are appended to through
 * add methods that create them on first use, and the non-field-permission sets are kept per entity
 * number in a map created on first set. Since the manager builds a new instance for each batch,
 * nothing here carries over between batches.
 */
package kd.hrmp.hies.entry.core.validate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.hr.impt.core.validate.dto.BaseDataContainer;
import kd.hrmp.hies.entry.core.init.EntryImportStarter;

/**
 * @description 数据处理管理器参数
 */
public class EntryDataValidateParams {

    /**
     * Taken as is from the import context's ignore list.
     */
    private List<String> ignoreValidateField;

    /**
     * Keyed by entry key, with the must-input properties of the current entry's fields as values.
     */
    private Map<String, List<IDataEntityProperty>> entity2MustFillInFields;

    /**
     * A new container is set for each batch; the base data validators read their permission tables
     * from it.
     */
    private BaseDataContainer baseDataContainer;

    private Map<String, Object> orgMap;

    /**
     * Telephone control keys collected from the entry form's controls.
     */
    private List<String> needFormatTelFields;

    /**
     * Email control keys collected the same way.
     */
    private List<String> needFormatEmailFields;

    private Map<String, String> dateRangeFields;

    private Map<String, String> timeRangeFields;

    /**
     * Marks collected alongside the formatted controls.
     */
    private Map<String, String> marksMap;

    /**
     * Filled from ImportServiceHelper.getCountries.
     */
    private Map<String, String> countryToAreaCode;

    /**
     * Created on the first setNonFieldPermMap call; until then the getter returns an empty set.
     */
    private Map<String, Set<String>> nonFieldPermMap;

    private Map<String, String> cellIndexOfEntities;

    private Map<String, String> cellNameIndexOfEntities;

    /**
     * Validators use this to reach the import context for field names and formats.
     */
    private EntryImportStarter importStarter;

    // 是否可以导入停用的数据
    private boolean allowDisableData = false;

    // 用户自定义参数
    private Object customParam;

    public List<String> getIgnoreValidateField() {
        return ignoreValidateField;
    }

    public void setIgnoreValidateField(List<String> ignoreValidateField) {
        this.ignoreValidateField = ignoreValidateField;
    }

    public Map<String, List<IDataEntityProperty>> getEntity2MustFillInFields() {
        return entity2MustFillInFields;
    }

    public void setEntity2MustFillInFields(Map<String, List<IDataEntityProperty>> entity2MustFillInFields) {
        this.entity2MustFillInFields = entity2MustFillInFields;
    }

    public Map<String, String> getCellIndexOfEntities() {
        return cellIndexOfEntities;
    }

    public void setCellIndexOfEntities(Map<String, String> cellIndexOfEntities) {
        this.cellIndexOfEntities = cellIndexOfEntities;
    }

    public Map<String, String> getCellNameIndexOfEntities() {
        return cellNameIndexOfEntities;
    }

    public void setCellNameIndexOfEntities(Map<String, String> cellNameIndexOfEntities) {
        this.cellNameIndexOfEntities = cellNameIndexOfEntities;
    }

    public Map<String, Object> getOrgMap() {
        return orgMap;
    }

    public void setOrgMap(Map<String, Object> orgMap) {
        this.orgMap = orgMap;
    }

    public BaseDataContainer getBaseDataContainer() {
        return baseDataContainer;
    }

    public void setBaseDataContainer(BaseDataContainer baseDataContainer) {
        this.baseDataContainer = baseDataContainer;
    }

    public List<String> getNeedFormatTelFields() {
        return needFormatTelFields;
    }

    /**
     * Appends to the list, creating it on first use, so repeated calls add up rather than replace.
     */
    public void addNeedFormatTelFields(List<String> needFormatTelFields) {
        if (this.needFormatTelFields == null) {
            this.needFormatTelFields = new ArrayList<>();
        }
        this.needFormatTelFields.addAll(needFormatTelFields);
    }

    public List<String> getNeedFormatEmailFields() {
        return needFormatEmailFields;
    }

    /**
     * Appends like the telephone variant; the first call creates the list.
     */
    public void addNeedFormatEmailFields(List<String> needFormatEmailFields) {
        if (this.needFormatEmailFields == null) {
            this.needFormatEmailFields = new ArrayList<>();
        }
        this.needFormatEmailFields.addAll(needFormatEmailFields);
    }

    public Map<String, String> getCountryToAreaCode() {
        return countryToAreaCode;
    }

    public void setCountryToAreaCode(Map<String, String> countryToAreaCode) {
        this.countryToAreaCode = countryToAreaCode;
    }

    /**
     * Before any set this returns a new empty set. Afterwards, an entity with no entry returns
     * null, so callers must handle both an empty set and null.
     */
    public Set<String> getNonFieldPermMap(String entityNum) {
        if (nonFieldPermMap == null) {
            return new HashSet<>();
        }
        return nonFieldPermMap.get(entityNum);
    }

    /**
     * A later call for the same entity number replaces the earlier set.
     */
    public void setNonFieldPermMap(String entityNum, Set<String> nonFieldPermMap) {
        if (this.nonFieldPermMap == null) {
            this.nonFieldPermMap = new HashMap<>();
        }
        this.nonFieldPermMap.put(entityNum, nonFieldPermMap);
    }

    public Map<String, String> getDateRangeFields() {
        return dateRangeFields;
    }

    public void setDateRangeFields(Map<String, String> dateRangeFields) {
        this.dateRangeFields = dateRangeFields;
    }

    public Map<String, String> getTimeRangeFields() {
        return timeRangeFields;
    }

    public void setTimeRangeFields(Map<String, String> timeRangeFields) {
        this.timeRangeFields = timeRangeFields;
    }

    public Object getCustomParam() {
        return customParam;
    }

    public void setCustomParam(Object customParam) {
        this.customParam = customParam;
    }

    public boolean isAllowDisableData() {
        return allowDisableData;
    }

    public void setAllowDisableData(boolean allowDisableData) {
        this.allowDisableData = allowDisableData;
    }

    public EntryImportStarter getImportStarter() {
        return importStarter;
    }

    public void setImportStarter(EntryImportStarter importStarter) {
        this.importStarter = importStarter;
    }

    public Map<String, String> getMarksMap() {
        return marksMap;
    }

    public void setMarksMap(Map<String, String> marksMap) {
        this.marksMap = marksMap;
    }
}
