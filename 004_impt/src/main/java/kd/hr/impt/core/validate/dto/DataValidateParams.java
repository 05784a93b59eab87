/*
 * Carries the settings one import validation run needs. Most of them are per-entity maps: required
 * fields, data rule scripts, phone and email fields to format, date and time ranges, marks, unique
 * key fields, fields without permission, template cell positions and template default values. It
 * also holds the shared BaseDataContainer. Only isDeleteTemplate is fixed at construction;
 * everything else is set afterwards. Per-entity setters take an entity number and create their map
 * on first use. The matching getters read by that number and need at least one set call first,
 * except getNonFieldPermMap.
 */
package kd.hr.impt.core.validate.dto;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Table;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.formula.BOSExpression;
import kd.hr.impt.core.init.ImportStart;

public class DataValidateParams {

    /**
     * true: 删除模板
     */
    private final boolean isDeleteTemplate;

    private boolean serialModel;

    private DynamicObject tpl;

    /**
     * 分录实体中，必填的字段集合,key为实体ID,value为该实体实体配置的必填字段集合
     */
    private Map<String, List<IDataEntityProperty>> entity2MustFillInFields;


    /**
     * Shared lookup cache; the same instance is stored and returned without copying.
     */
    private BaseDataContainer baseDataContainer ;

    /**
     * 校验公式需要用到的,row为实体ID,column为权限状态,value为数据校验公式
     */
    private Table<String, String, BOSExpression> entity2DataRuleScript;

    /**
     * 需要格式化的手机字段
     */
    private Map<String,List<String>> needFormatTelFields;
    /**
     * 需要格式化的email字段
     */
    private Map<String,List<String>> needFormatEmailFields;

    /**
     * 字段填入日期范围限制
     */
    private Map<String,Map<String,String>> dateRangeFields;

    /**
     * 字段填入时间范围限制
     */
    private Map<String,Map<String,String>> timeRangeFields;

    private Map<String,Map<String,String>> marksMap;

    /**
     * 手机国别和区号关联关系
     */
    private Map<String,String> countryToAreaCode;
    /**
     * 判断各个实体是否开启了基础资料的权限控制
     * key:实体名称 value false/true
     */
    private Map<String,Boolean> isBaseDataCtrlMap = new HashMap<>();

    /**
     * Set and read only as a whole map; nothing here reads it by entity.
     */
    private Map<String,List<String>> uniqueKeyFieldsMap;

    /**
     * 校验字段权限
     */
    private Map<String,Set<String>> nonFieldPermMap;

    /**
     * 每个实体中单元格位置信息
     * key:Excel实体位置名称
     * value:key:实体字段ID
     *       value:该实体字段在模板文件中的单元格位置ID(而不是索引Index)
     */
    private Map<String, Map<String, String>> cellIndexOfEntities;
    /**
     * 每个实体中单元格位置信息（实体字段名称）
     * key:excel实体位置名称
     * value:key:实体字段name
     *       value：该实体字段在模板文件中的单元格位置ID
     */
    private Map<String, Map<String, String>> cellNameIndexOfEntities;

    /**
     * 模板字段默认值
     */
    private JSONObject tplFieldDefValue;

    private ImportStart importStart;

    /**
     * Starts false when not set.
     */
    private boolean allowDisableData = false;

    /**
     * Stored and returned as is; nothing here reads it.
     */
    private Object customParam;

    /**
     * isDeleteTemplate is the only final field, so it can be set only here.
     */
    public DataValidateParams(boolean isDeleteTemplate){
        this.isDeleteTemplate = isDeleteTemplate;
    }

    /**
     * Returns null for an entity that has no entry. Calling this before setCellIndexOfEntities
     * throws a NullPointerException.
     */
    public Map<String, String> getCellIndexOfEntities(String entityNum) {
        return cellIndexOfEntities.get(entityNum);
    }

    public void setCellIndexOfEntities( Map<String, Map<String, String>> cellIndexOfEntities) {
        this.cellIndexOfEntities = cellIndexOfEntities;
    }

    /**
     * Same lookup as getCellIndexOfEntities, but the inner keys are field names rather than field
     * ids.
     */
    public Map<String, String> getCellNameIndexOfEntities(String entityNum) {
        return cellNameIndexOfEntities.get(entityNum);
    }

    public void setCellNameIndexOfEntities(Map<String, Map<String, String>> cellNameIndexOfEntities) {
        this.cellNameIndexOfEntities = cellNameIndexOfEntities;
    }

    public boolean isDeleteTemplate() {
        return isDeleteTemplate;
    }

    public Map<String, List<String>> getUniqueKeyFieldsMap() {
        return uniqueKeyFieldsMap;
    }

    public void setUniqueKeyFieldsMap(Map<String, List<String>> uniqueKeyFieldsMap) {
        this.uniqueKeyFieldsMap = uniqueKeyFieldsMap;
    }

    public Map<String, Boolean> getIsBaseDataCtrlMap() {
        return isBaseDataCtrlMap;
    }

    public void setIsBaseDataCtrlMap(Map<String, Boolean> isBaseDataCtrlMap) {
        this.isBaseDataCtrlMap = isBaseDataCtrlMap;
    }

    public DynamicObject getTpl() {
        return tpl;
    }

    public void setTpl(DynamicObject tpl) {
        this.tpl = tpl;
    }

    public boolean isSerialModel() {
        return serialModel;
    }

    public void setSerialModel(boolean serialModel) {
        this.serialModel = serialModel;
    }

    public Map<String, List<IDataEntityProperty>> getEntity2MustFillInFields() {
        return entity2MustFillInFields;
    }

    public void setEntity2MustFillInFields(Map<String, List<IDataEntityProperty>> entity2MustFillInFields) {
        this.entity2MustFillInFields = entity2MustFillInFields;
    }

    public BaseDataContainer getBaseDataContainer() {
        return baseDataContainer;
    }

    public void setBaseDataContainer(BaseDataContainer baseDataContainer) {
        this.baseDataContainer = baseDataContainer;
    }

    /**
     * Returns null for an entity with no entry and throws if no phone fields were ever set.
     */
    public List<String> getNeedFormatTelFields(String entityNum) {
        return needFormatTelFields.get(entityNum);
    }

    /**
     * The map is created on the first call; a later call for the same entity replaces its list.
     */
    public void setNeedFormatTelFields(String entityNum,List<String> needFormatTelFields) {
        if (this.needFormatTelFields ==null){
            this.needFormatTelFields =new HashMap<>();
        }
        this.needFormatTelFields.put(entityNum,needFormatTelFields);
    }

    /**
     * Returns null for an entity with no entry and throws if no email fields were ever set.
     */
    public List<String> getNeedFormatEmailFields(String entityNum) {
        return needFormatEmailFields.get(entityNum);
    }

    public void setNeedFormatEmailFields(String entityNum,List<String> needFormatEmailFields) {
        if (this.needFormatEmailFields ==null){
            this.needFormatEmailFields =new HashMap<>();
        }
        this.needFormatEmailFields.put(entityNum,needFormatEmailFields);
    }

    /**
     * Looks up the script by entity (row) and permission status (column); returns null when that
     * pair is absent and throws if the table was never set.
     */
    public BOSExpression getEntity2DataRuleScript(String entityNum, String permissionStatus) {
        return entity2DataRuleScript.get(entityNum,permissionStatus);
    }

    public void setEntity2DataRuleScript(Table<String, String, BOSExpression> entity2DataRuleScript) {
        this.entity2DataRuleScript = entity2DataRuleScript;
    }

    public Map<String, String> getCountryToAreaCode() {
        return countryToAreaCode;
    }

    public void setCountryToAreaCode(Map<String, String> countryToAreaCode) {
        this.countryToAreaCode = countryToAreaCode;
    }

    /**
     * Returns a new empty set only when nothing was ever stored; once the map exists, an entity
     * without an entry reads as null.
     */
    public Set<String> getNonFieldPermMap(String entityNum) {
        if (nonFieldPermMap==null){
            return new HashSet<>();
        }
        return nonFieldPermMap.get(entityNum);
    }

    /**
     * The map is created on the first call; a later call for the same entity replaces its set.
     */
    public void setNonFieldPermMap(String entityNum,Set<String> nonFieldPermMap) {
        if (this.nonFieldPermMap==null){
            this.nonFieldPermMap=new HashMap<>();
        }
        this.nonFieldPermMap.put(entityNum,nonFieldPermMap);
    }

    /**
     * Returns null for an entity with no entry and throws if no date range was ever set.
     */
    public Map<String, String> getDateRangeFields(String entityNum) {
        return dateRangeFields.get(entityNum);
    }

    public void setDateRangeFields(String entityNum,Map<String, String> dateRangeFields) {
        if (this.dateRangeFields ==null){
            this.dateRangeFields =new HashMap<>();
        }
        this.dateRangeFields.put(entityNum,dateRangeFields);
    }

    /**
     * Returns null for an entity with no entry and throws if no time range was ever set.
     */
    public Map<String, String> getTimeRangeFields(String entityNum) {
        return timeRangeFields.get(entityNum);
    }

    /**
     * The map is created on the first call; a later call for the same entity replaces its range
     * map.
     */
    public void setTimeRangeFields(String entityNum,Map<String, String> timeRangeFields) {
        if (this.timeRangeFields ==null){
            this.timeRangeFields =new HashMap<>();
        }
        this.timeRangeFields.put(entityNum,timeRangeFields);
    }

    public ImportStart getImportStart() {
        return importStart;
    }

    public void setImportStart(ImportStart importStart) {
        this.importStart = importStart;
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

    /**
     * Returns null for an entity with no entry and throws if setMarksMap was never called.
     */
    public Map<String, String> getMarksMap(String entityNum) {
        return marksMap.get(entityNum);
    }

    /**
     * The map is created on the first call; a later call for the same entity replaces its map.
     */
    public void setMarksMap(String entityNum,Map<String, String> marksMap) {
        if (this.marksMap ==null){
            this.marksMap =new HashMap<>();
        }
        this.marksMap.put(entityNum,marksMap);
    }

    public JSONObject getTplFieldDefValue() {
        return tplFieldDefValue;
    }

    public void setTplFieldDefValue(JSONObject tplFieldDefValue) {
        this.tplFieldDefValue = tplFieldDefValue;
    }
}
