/*
 * Checks imported entry rows for base-data references and binds each value that resolves to
 * exactly one existing record to that record's id. validate makes three passes over the bill data.
 * First it gathers the referenced values into one BaseDataWrapping per main entity, base entity
 * and field. Then it loads org-control permissions and queries the matching records in batch,
 * caching them in the shared BaseDataContainer. Last, it looks each value up in that cache and
 * writes a row error when no record or several records match. Plugin events fired around each
 * query can replace the filters and the loaded records.
 */
package kd.hrmp.hies.entry.core.validate;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.IBasedataField;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.OrgProp;
import kd.bos.ext.hr.metadata.prop.IQueryProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hies.common.enu.BaseInfoFormatEnum;
import kd.hr.hies.common.util.MethodUtil;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportLog;
import kd.hr.impt.core.validate.dto.BaseDataContainer;
import kd.hr.impt.core.validate.dto.BaseDataWrapping;
import kd.hr.impt.core.validate.helper.DataValidateServiceHelper;
import kd.hrmp.hies.entry.common.plugin.impt.AfterQueryRefBdEventArgs;
import kd.hrmp.hies.entry.common.plugin.impt.BeforeQueryRefBdEventArgs;
import kd.hrmp.hies.entry.common.plugin.impt.HREntryImpPluginEngine;
import kd.hrmp.hies.entry.core.init.EntryImportContext;

import org.apache.commons.lang3.StringUtils;

/**
 * Keeps per-call state in fields (curBillData, mainOrgValue, the select-field cache), so one
 * instance must not run overlapping validate calls.
 */
public final class EntryExistsValidator extends InnerEntryValidateHandler {

    private static final Log LOGGER = LogFactory.getLog(EntryExistsValidator.class);
    /**
     * Bill whose rows the final pass of validate is checking; checkBaseDataExists reads its sheet
     * name and start/end indexes when it writes error logs, so it must be set before that method
     * runs.
     */
    private ImportBillData curBillData;
    /**
     * Org id read from the main entity's main-org field in the org map. It is the fallback use org
     * whenever a field's own org is missing or zero.
     */
    private Long mainOrgValue;


    /**
     * Cache keyed by main entity name, holding field name to extra select fields, so
     * MethodUtil.getAllRefBdSelectedAtrr runs once per entity for this instance.
     */
    private Map<String, Map<String, Set<String>>> allRefBdSelectedAtrr = new HashMap<>();

    @Override
    public void validate(final List<ImportBillData> billDataList, final ImportLog importLog) {

        // A null or empty list returns before any metadata lookup. Otherwise the entity type comes
        // from the first bill only, so all bills are handled as one main entity.
        if (billDataList == null || billDataList.size() == 0) {
            return;
        }
        Map<String, BaseDataWrapping> baseDataWrappingMap = Maps.newHashMapWithExpectedSize(16);
        BaseDataContainer baseDataContainer = this.getDataValidateParams().getBaseDataContainer();
        EntryImportContext importContext = this.getDataValidateParams().getImportStarter().getImportContext();
        Map<String, Object> orgMap = getDataValidateParams().getOrgMap();
        MainEntityType entityType = MetadataServiceHelper.getDataEntityType(billDataList.get(0).getMainEntityId());
        // The org map holds values as objects of any form; String.valueOf then parseLong accepts
        // both numbers and numeric strings, e.g. "1001" becomes 1001L.
        Object org = orgMap.get(entityType.getMainOrg());
        if (Objects.nonNull(org)) {
            mainOrgValue = Long.parseLong(String.valueOf(org));
        }
        // First pass: collects every non-null reference value of the current entry fields into
        // baseDataWrappingMap without querying anything yet.
        billDataList.forEach(billData->
            billData.getData().forEach((key, dataJson) -> {
                Collection<IDataEntityProperty> properties = importContext.getCurrentEntryFields().values();
                for (IDataEntityProperty property : properties) {
                    // 判断当前字段值空先
                    if (((JSONObject) dataJson).get(property.getName()) == null) {
                        continue;
                    }
                    // A single-value field holds one JSON object, while a multi-value field holds
                    // an array whose items are each added separately. BasedataProp is tested
                    // first, so a property matching both goes down the single-value branch.
                    if (property instanceof BasedataProp) {
                        addBaseDataWrap(baseDataWrappingMap, (JSONObject) dataJson,
                            ((JSONObject) dataJson).getJSONObject(property.getName()),
                            entityType, property);
                    } else if (property instanceof MulBasedataProp) {
                        ((JSONObject) dataJson).getJSONArray(property.getName()).forEach(valueItem ->
                            addBaseDataWrap(baseDataWrappingMap, (JSONObject) dataJson,
                                (JSONObject) valueItem, entityType, property)
                        );
                    }
                }
            }));
        Collection<BaseDataWrapping> baseDataWrappingCollection = baseDataWrappingMap.values();
        baseDataWrappingCollection.stream().sorted((o1,o2) -> {
            if(o1.getProp() instanceof OrgProp || !(o2.getProp() instanceof OrgProp)){
                return 0;
            }else{
                return 1;
            }
        });
        // Second pass, one wrapping at a time. Permission tables are filled before the query so
        // that checkBaseDataExists can later use both.
        baseDataWrappingCollection.forEach(baseDataWrapping -> {
            // 查询基础资料权限
            setControlledBDPermTable(baseDataContainer, baseDataWrapping);

            queryBaseDataByWrap(billDataList, baseDataContainer, importContext, baseDataWrapping);
        });
        // Third pass: the container is now filled, so each value is looked up. curBillData is set
        // per bill because checkBaseDataExists reads it.
        billDataList.forEach(billData->{
            this.curBillData = billData;
            billData.getData().forEach((key, value) -> {
                JSONObject data = (JSONObject)value;
                Collection<IDataEntityProperty> properties = importContext.getCurrentEntryFields().values();
                for(IDataEntityProperty property:properties){
                    Object propValue = data.get(property.getName());
                    if(property instanceof BasedataProp && propValue != null){
                        JSONObject baseDataJson = data.getJSONObject(property.getName());
                        checkBaseDataExists(importLog, baseDataContainer, (BasedataProp) property, baseDataJson);
                    }else if(property instanceof MulBasedataProp && propValue != null){
                        data.getJSONArray(property.getName()).forEach(valueItem->{
                            checkBaseDataExists(importLog, baseDataContainer, (MulBasedataProp) property,(JSONObject) valueItem);
                        });
                    }
                }
            });
        });


    }

    /**
     * Runs one batch query for all values collected in a wrapping, records data-rule permission
     * ids, and caches the loaded records in the container. The records are grouped by the same
     * lookup key that checkBaseDataExists later computes from the row value.
     */
    private void queryBaseDataByWrap(List<ImportBillData> billDataList, BaseDataContainer baseDataContainer, EntryImportContext importContext, BaseDataWrapping baseDataWrapping) {
        String baseDataEntityNum = baseDataWrapping.getBaseDataEntityNum();
        String mainEntityNum = baseDataWrapping.getEntityType().getName();
        String fieldNum = baseDataWrapping.getProp().getName();

        QFilter[] qFilters = baseDataWrapping.getQFilters(baseDataContainer);
        // When the wrapping yields no filters, nothing is queried or cached for this field.
        if(qFilters == null){
            return;
        }
        BeforeQueryRefBdEventArgs args = new BeforeQueryRefBdEventArgs(importContext);
        args.setBaseDataName(baseDataEntityNum);
        args.setEntityId(mainEntityNum);
        args.setFieldId(fieldNum);
        args.setFilters(qFilters);
        args.setSelectFields(baseDataWrapping.getSelectFields());
        args.setBillDataList(billDataList);
        args.setSourceCondition(baseDataWrapping.getSourceCondition());
        args.setImportInvoke(true);

        MethodUtil.printQfilters(qFilters,"entry_beforeQueryRefBdEventArgs_"+baseDataEntityNum+"_qFilters");
        // Plugins receive the filters, select fields, bills and source conditions; the filters
        // they leave in args replace the original ones.
        HREntryImpPluginEngine.fireImptPluginEvent(getDataValidateParams().getImportStarter(), "beforeQueryRefBd", args);
        qFilters = args.getFilters();

        QFilter bdRefPermQFilters = baseDataWrapping.getBDRefPermQFilters();

        // 批量查基础资料
        Set<String> selectFields = baseDataWrapping.getSelectFields();
        LOGGER.info("EntryExistsValidator_selectFields:{},BaseDataEntityNum:{}",selectFields,baseDataWrapping.getBaseDataEntityNum());
        DataSet resultDataSet;
        // IQueryProp fields use a multi-entity query with all select fields. Other fields first
        // drop select fields that filterNotExistField removes for the base entity, then run a
        // plain query.
        boolean isQueryProp = baseDataWrapping.getProp() instanceof IQueryProp;
        if (isQueryProp) {
            resultDataSet = new HRBaseServiceHelper(baseDataEntityNum).queryMultiEntityDataSet(String.join(",", selectFields),
                    qFilters, "", false, 0, 0);
        } else {
            Set<String> existingFields = MethodUtil.filterNotExistField(selectFields, baseDataWrapping.getBaseDataEntityNum());
            resultDataSet = new HRBaseServiceHelper(baseDataEntityNum).queryDataSet(
                    "EntryExistsValidator_validate()", String.join(",", existingFields), qFilters);
            LOGGER.info("EntryExistsValidator_filterNotExistField_collect:{}",existingFields);
        }

        // 记录数据规则权限
        if (bdRefPermQFilters != null && baseDataContainer.getDataRulePermBasedata(mainEntityNum, baseDataEntityNum) == null) {
            MethodUtil.printQfilters(new QFilter[]{bdRefPermQFilters},"bdRefPermQFilters_"+baseDataEntityNum+"_"+baseDataWrapping.getProp().getName());
            DataSet dataSet = resultDataSet.copy().filter(bdRefPermQFilters.toString());
            Set<Long> hasPermId = Sets.newHashSetWithExpectedSize(16);
            while (dataSet.hasNext()) {
                Row next = dataSet.next();
                hasPermId.add(next.getLong("id"));
            }
            dataSet.close();
            baseDataContainer.addDataRulePermBasedata(mainEntityNum, baseDataEntityNum, hasPermId);
        }

        // Collecting into a set means each record is loaded only once, even if several rows of the
        // result carry the same id.
        Set<Object> ids = Sets.newHashSetWithExpectedSize(16);
        while(resultDataSet.hasNext()){
            Row next = resultDataSet.next();
            ids.add(next.get("id"));
        }

        if(ids.size() > 0){
            // The sub type limits the loaded objects to the select fields, so only those
            // properties are read from the returned records.
            DynamicObjectType type = EntityMetadataCache.getSubDataEntityType(baseDataEntityNum, baseDataWrapping.getSelectFields());
            DynamicObject[] dynamicObjects = BusinessDataReader.load(ids.toArray(), type, true);

            final AfterQueryRefBdEventArgs afterArgs = new AfterQueryRefBdEventArgs(importContext);
            afterArgs.setBaseDataName(baseDataEntityNum);
            afterArgs.setDatas(dynamicObjects);
            afterArgs.setImportInvoke(true);
            HREntryImpPluginEngine.fireImptPluginEvent(getDataValidateParams().getImportStarter(), "AfterQueryRefBd",
                    afterArgs);
            // The plugin may replace or null out the loaded records. On null, the result set is
            // closed and nothing is cached, so every value of this field stays unresolved.
            dynamicObjects = afterArgs.getDatas();
            // 插入关系
            if(dynamicObjects == null){
                resultDataSet.close();
                return;
            }
            Map<String, Map<String, Object>> bdFieldMainPropName = getDataValidateParams().getImportStarter().getImportContext().getBdFieldMainPropName();
            Map<String, Object> fieldMainPropName = bdFieldMainPropName.get(fieldNum);
            Map<String,String> f7formatCfg = getDataValidateParams().getImportStarter().getImportContext().getF7formatCfg();
            // Format per field comes from the F7 format config and falls back to the import's
            // default base-info format.
            String baseDataFormat = f7formatCfg.getOrDefault(fieldNum,getDataValidateParams().getImportStarter().getImportContext().getDefaultBaseinfoformat());
            // Only IQueryProp fields pass a custom key from the wrapping into the key computation;
            // other fields pass an empty string.
            String customKey = isQueryProp ? baseDataWrapping.getHRControlQueryKey("") : "";
            // Records are grouped by lookup key. For example, two records sharing the key computed
            // for one row value land in one list of size two, which checkBaseDataExists treats as
            // a duplicate unless permissions narrow it to one.
            Arrays.stream(dynamicObjects).collect(Collectors.groupingBy(dy -> getPutWhereKey(dy,customKey,baseDataFormat,fieldMainPropName)))
                    .forEach((key,value)->{
                        baseDataContainer.addBaseDataDy(mainEntityNum, baseDataEntityNum, fieldNum,key,value);
                        value.forEach(dy->
                                baseDataContainer.setBasedataIdTable(baseDataEntityNum,dy.get("id"),value));
                    });
        }
        resultDataSet.close();
    }

    /**
     * For base-data-controlled entities, caches, per use org, the ids that the base-data service
     * filter allows. Other wrappings and wrappings with no use org are skipped.
     */
    private void setControlledBDPermTable(BaseDataContainer baseDataContainer, BaseDataWrapping baseDataWrapping) {
        if (baseDataWrapping.isBaseDataCtrl()) {
            Set<Object> useOrgValueSet = baseDataWrapping.getUseOrgValue();
            LOGGER.info("EntryExistsValidator_getControlledBDPerm(),BaseDataEntityNum:{},useOrgValueSet:{}",
                    baseDataWrapping.getBaseDataEntityNum(),useOrgValueSet);
            if(useOrgValueSet == null || useOrgValueSet.size() == 0){
                return;
            }
            useOrgValueSet.forEach(useOrgValue->{
                Long id = Long.valueOf(String.valueOf(useOrgValue));
                // Org id 0 is skipped. A table already stored for this entity and org is not
                // queried again, so later wrappings of the same entity reuse it.
                if (id != 0 && baseDataContainer.getControlledBDPermTable(baseDataWrapping.getBaseDataEntityNum(), id) == null) {
                    // The filter comes from the platform service named by these strings and is
                    // then run as an id-only query on the base entity.
                    QFilter baseDataQFilter = (QFilter)DispatchServiceHelper.invokeBOSService("bos", "IBaseDataService", "getBaseDataFilter", new Object[]{baseDataWrapping.getBaseDataEntityNum(),id});
                    LOGGER.info("EntryExistsValidator_getControlledBDPerm(),BaseDataEntityNum:{},baseDataQFilter:{}",baseDataWrapping.getBaseDataEntityNum(),baseDataQFilter);
                    DynamicObject[] results = new HRBaseServiceHelper(baseDataWrapping.getBaseDataEntityNum()).queryOriginalArray("id", new QFilter[]{baseDataQFilter});
                    List<Long> permittedIds = Arrays.stream(results).map(dy -> dy.getLong("id")).collect(Collectors.toList());
                    // An empty result is stored as a one-element list, so the stored table is
                    // never empty. In checkBaseDataExists this list passes the size check, but no
                    // candidate id equals it.
                    if (permittedIds.size() == 0) {
                        permittedIds.add(-2L);
                    }

                    baseDataContainer.setControlledBDPermTable(baseDataWrapping.getBaseDataEntityNum(), id, permittedIds);
                    LOGGER.info("EntryExistsValidator_getControlledBDPerm(),BaseDataEntityNum:{},useOrg:{},results:{}",baseDataWrapping.getBaseDataEntityNum(),id,permittedIds);
                }
            });
        }
    }

    /**
     * Resolves one row value against the cached records. No match logs error 5, and a single match
     * is bound into the JSON. Several matches are narrowed by the org-control permission table; if
     * exactly one remains it is bound, otherwise error 6 is logged.
     */
    private void checkBaseDataExists(ImportLog importLog, BaseDataContainer baseDataContainer, IBasedataField property, JSONObject baseDataJson) {
        EntryImportContext importContext = this.getDataValidateParams().getImportStarter().getImportContext();
        Map<String, Map<String, Object>> bdFieldMainPropName = importContext.getBdFieldMainPropName();
        Map<String, Object> fieldMainPropName = bdFieldMainPropName.get(property.getName());
        Map<String,String> f7formatCfg = importContext.getF7formatCfg();
        String baseDataFormat = f7formatCfg.getOrDefault(property.getName(),importContext.getDefaultBaseinfoformat());
        Object putWhereKey = getPutWhereKey(baseDataJson, baseDataFormat, fieldMainPropName);
        // A value that produces no lookup key is left as it is, with no error.
        if(putWhereKey == null){
            return;
        }
        String baseDataEntityId = property.getBaseEntityId();

        List<DynamicObject> baseDataDys = baseDataContainer.getBaseDataDy(importContext.getEntityType().getName(),
                baseDataEntityId, property.getName(), putWhereKey);
        int rowIndex = curBillData.getStartIndex();
        String fieldKey = getFieldKey(property.getName(), baseDataFormat, fieldMainPropName);
        // Not found: error code 5, with the cell index, cell name and the looked-up key as message
        // arguments. The row range is the bill's start index to end index.
        if(baseDataDys == null){
            String cellIndex = getCellIndex(fieldKey);
            DataValidateServiceHelper.writeRowErrorLog(5,
                    importLog, curBillData.getSheetName(),
                    rowIndex, curBillData.getEndIndex(), rowIndex,
                    new Object[]{cellIndex,getCellName(cellIndex),putWhereKey});

        }else if(baseDataDys.size() > 1){
            if (BaseDataServiceHelper.checkBaseDataCtrl(baseDataEntityId)) {
                Map<String, Object> orgMap = getDataValidateParams().getOrgMap();
                String useOrgKey = property.getOrgProp();
                Object useOrgId = orgMap.get(useOrgKey);
                // The field's own org wins unless it is missing or zero. For example, org map
                // {useorg: "0"} falls back to mainOrgValue, and that value is also written as
                // $useOrgId.
                if(useOrgId == null || Long.parseLong(String.valueOf(useOrgId)) == 0){
                    baseDataJson.put("$useOrgId", mainOrgValue);
                    useOrgId = mainOrgValue;
                }else{
                    baseDataJson.put("$useOrgId", Long.parseLong(String.valueOf(useOrgId)));
                }
                List<Long> controlledBDPermTable;
                // With neither a field org nor a main org, no permission table applies and the
                // duplicates are reported.
                if(useOrgId==null){
                    controlledBDPermTable = null;
                }else{
                     controlledBDPermTable = baseDataContainer.getControlledBDPermTable(baseDataEntityId,Long.parseLong(String.valueOf(useOrgId)));
                }
                // Keeps only candidates whose id is in the permission table. For example, two
                // records with the same key where only one id is permitted for org 1001 resolve to
                // that one.
                if (controlledBDPermTable != null && controlledBDPermTable.size() > 0) {
                    List<DynamicObject> permittedDys = baseDataDys.stream().filter(dy -> controlledBDPermTable.contains(dy.getLong("id"))).collect(Collectors.toList());
                    if(permittedDys.size() == 1){
                        setBaseDataF7Json(property, baseDataJson, baseDataEntityId, permittedDys, fieldKey);
                        return;
                    }
                }
            }

            // Reached when permissions are unavailable or leave zero or several candidates.
            String cellIndex = getCellIndex(fieldKey);
            DataValidateServiceHelper.writeRowErrorLog(6,
                    importLog, curBillData.getSheetName(),
                    rowIndex, curBillData.getEndIndex(), rowIndex,
                    new Object[]{cellIndex,getCellName(cellIndex),putWhereKey});

        }else{
            // Exactly one match binds directly, with no permission check.
            setBaseDataF7Json(property, baseDataJson, baseDataEntityId, baseDataDys, fieldKey);
        }
    }

    /**
     * Marks the row value as resolved: base entity, id of the first record (callers pass
     * one-element lists), field key and use org. It overwrites any $useOrgId set earlier in
     * checkBaseDataExists.
     */
    private void setBaseDataF7Json(IBasedataField property, JSONObject baseDataJson, String baseEntityId, List<DynamicObject> baseDataDys, String fieldKey) {
        baseDataJson.put("$basedataentity", baseEntityId);
        baseDataJson.put("id", baseDataDys.get(0).get("id"));
        baseDataJson.put("$basedataFieldKey", fieldKey);

        Map<String, Object> orgMap = getDataValidateParams().getOrgMap();
        String useOrgKey = property.getOrgProp();
        Object useOrgId = orgMap.get(useOrgKey);
        // Same fallback rule as in checkBaseDataExists, but a non-zero field org is stored as the
        // raw map value rather than as a parsed Long.
        if(useOrgId == null || Long.parseLong(String.valueOf(useOrgId)) == 0){
            baseDataJson.put("$useOrgId", mainOrgValue);
        }else{
            baseDataJson.put("$useOrgId", useOrgId);
        }
    }

    /**
     * Adds one row value to the wrapping for its main entity, base entity and field, creating that
     * wrapping on first sight. It records the lookup condition, the source row and the use org
     * used for permission queries.
     */
    private void addBaseDataWrap(Map<String, BaseDataWrapping> baseDataWrappingMap, JSONObject rowJson,
        JSONObject sourceValueJson, MainEntityType entityType,IDataEntityProperty property ) {

        // Keys are removed from the clone only, so the row's own value JSON keeps all of its keys.
        JSONObject valueJson = sourceValueJson.clone();
        Map<String, Map<String, Object>> bdFieldMainPropName = getDataValidateParams().getImportStarter().getImportContext().getBdFieldMainPropName();
        Map<String, Object> fieldMainPropName = bdFieldMainPropName.get(property.getName());
        Map<String,String> f7formatCfg = getDataValidateParams().getImportStarter().getImportContext().getF7formatCfg();
        String baseDataFormat = f7formatCfg.getOrDefault(property.getName(),getDataValidateParams().getImportStarter().getImportContext().getDefaultBaseinfoformat());
        // In number format, when the number and name properties differ, the name key is dropped so
        // the lookup uses the number alone. For example, {number: "A01", name: "X"} becomes
        // {number: "A01"}.
        if(BaseInfoFormatEnum.NUMBER.getCode().equalsIgnoreCase(baseDataFormat) && !fieldMainPropName.get(BaseInfoFormatEnum.NUMBER.getCode()).equals(fieldMainPropName.get(BaseInfoFormatEnum.NAME.getCode()))){
            valueJson.remove(fieldMainPropName.get(BaseInfoFormatEnum.NAME.getCode()));
        }
        // Nothing left to look up after that removal, so the value is not collected.
        if(valueJson.isEmpty()){
            return;
        }

        Map<String, Object> orgMap = getDataValidateParams().getOrgMap();
        // 去重收集
        String baseEntityId = ((IBasedataField) property).getBaseEntityId();
        // Key joins main entity, base entity and field with '&', giving one wrapping per field of
        // each referenced base entity.
        String bdkey = entityType.getName() + '&' + baseEntityId + '&' + property.getName();
        BaseDataWrapping baseDataWrapping = baseDataWrappingMap.get(bdkey);
        // Existing wrapping: only the new where entry, source condition and use org are added;
        // select fields and control flags stay as set when it was created.
        if (baseDataWrapping != null) {
            baseDataWrapping.getWhereMap().put(getPutWhereKey(valueJson, baseDataFormat, fieldMainPropName), valueJson);
            addSourceCondition(rowJson, valueJson, baseDataWrapping);
            String useOrgFieldKey = ((IBasedataField) property).getOrgProp();
            Long useOrg = null;
            // The use org is the field's own org when that key is non-blank and its value is
            // non-zero; otherwise it is the main entity's main org. With neither set, no use org
            // is added.
            if(!StringUtils.isBlank(useOrgFieldKey) && orgMap.get(useOrgFieldKey) != null
                    && Long.parseLong(String.valueOf(orgMap.get(useOrgFieldKey))) != 0){
                Object orgValue = orgMap.get(useOrgFieldKey);
                if(Objects.nonNull(orgValue)){
                    useOrg = Long.parseLong(String.valueOf(orgValue));
                }
            }else{
                Object orgValue = orgMap.get(entityType.getMainOrg());
                if(Objects.nonNull(orgValue)){
                    useOrg = Long.parseLong(String.valueOf(orgValue));
                }
            }
            LOGGER.info("EntryExistsValidator_add_BaseDataWrapping,baseEntityId:{},Org:{}",baseEntityId,useOrgFieldKey);
            if(useOrg != null){
                baseDataWrapping.setUseOrgValue(useOrg.toString());
            }
        } else {

            // A first value without a lookup key creates no wrapping, so a later value of the same
            // field will create it.
            Object putWhereKey = getPutWhereKey(valueJson, baseDataFormat, fieldMainPropName);
            if(putWhereKey == null){
                return;
            }
            // 获取基础资料字段
            Set<String> defaultF7SelectFields = getF7SelectFields(entityType, property);
            baseDataWrapping = new BaseDataWrapping((IBasedataField) property, defaultF7SelectFields);
            baseDataWrapping.setEntityType(entityType);
            baseDataWrapping.setBaseDataEntityNum(baseEntityId);
            baseDataWrapping.putWhere(putWhereKey, valueJson);
            addSourceCondition(rowJson, valueJson, baseDataWrapping);
            // The control flag decides later whether setControlledBDPermTable runs and whether
            // duplicates can be narrowed.
            baseDataWrapping.setBaseDataCtrl(BaseDataServiceHelper.checkBaseDataCtrl(baseEntityId));
            baseDataWrapping.setAllowDisableData(getDataValidateParams().isAllowDisableData());
            String useOrgFieldKey = ((IBasedataField) property).getOrgProp();
            LOGGER.info("EntryExistsValidator_new_BaseDataWrapping,bdkey:{},Org:{}",bdkey,useOrgFieldKey);
            Long useOrg = null;
            if(!StringUtils.isBlank(useOrgFieldKey) && orgMap.get(useOrgFieldKey) != null
                    && Long.parseLong(String.valueOf(orgMap.get(useOrgFieldKey))) != 0){
                Object orgValue = orgMap.get(useOrgFieldKey);
                if(Objects.nonNull(orgValue)){
                    useOrg = Long.parseLong(String.valueOf(orgValue));
                }
            }else{
                Object orgValue = orgMap.get(entityType.getMainOrg());
                if(Objects.nonNull(orgValue)){
                    useOrg = Long.parseLong(String.valueOf(orgValue));
                }
                LOGGER.info("EntryExistsValidator_new_BaseDataWrapping,bdkey:{},MainOrg:{}",bdkey,useOrgFieldKey);
            }
            if(useOrg != null){
                baseDataWrapping.setUseOrgValue(useOrg.toString());
            }
            baseDataWrappingMap.put(bdkey,baseDataWrapping);
        }
    }

    /**
     * Builds the select fields for a wrapping. HR query props get id plus the HR person number and
     * name properties. Other fields get id, status, enable, the field's configured name/number
     * properties and any extra attributes configured for that field on the entity.
     */
    private Set<String> getF7SelectFields(MainEntityType entityType, IDataEntityProperty property){
        Set<String> defaultF7SelectFields;
        if(property instanceof IQueryProp){
            defaultF7SelectFields = Sets.newHashSet("id");
            String baseEntityId = ((IBasedataField) property).getBaseEntityId();
            Map<String, Object> hrPersonMainProp = MethodUtil.getHRPersonMainProp(baseEntityId);
            defaultF7SelectFields.add((String)hrPersonMainProp.get("number"));
            defaultF7SelectFields.add((String)hrPersonMainProp.get("name"));
        }else{
            // The name and number entries are added only when non-empty, so a missing mapping adds
            // nothing.
            defaultF7SelectFields = Sets.newHashSet("id,status,enable".split(","));
            Map<String, Map<String, Object>> bdFieldMainPropName = getDataValidateParams().getImportStarter().getImportContext().getBdFieldMainPropName();
            Map<String, Object> fieldMainPropName = bdFieldMainPropName.get(property.getName());
            String realName = (String)fieldMainPropName.get("name");
            String realNumber = (String)fieldMainPropName.get("number");
            if(StringUtils.isNotEmpty(realName)){
                defaultF7SelectFields.add(realName);
            }
            if(StringUtils.isNotEmpty(realNumber)){
                defaultF7SelectFields.add(realNumber);
            }
            // On a cache miss, the attribute map is loaded and stored for the entity; later calls
            // for any field of the same entity reuse it.
            Map<String, Set<String>> keysRefBdSelectedAtrr = allRefBdSelectedAtrr.get(entityType.getName());
            if(keysRefBdSelectedAtrr == null){
                keysRefBdSelectedAtrr = MethodUtil.getAllRefBdSelectedAtrr(entityType.getName());
                Set<String> refBdSelectedFields = keysRefBdSelectedAtrr.get(property.getName());
                if(Objects.nonNull(refBdSelectedFields)){
                    defaultF7SelectFields.addAll(refBdSelectedFields);
                }
                allRefBdSelectedAtrr.put(entityType.getName(),keysRefBdSelectedAtrr);
            }
            // Adding to a set means fields already added in the miss branch just above are not
            // duplicated.
            Set<String> refBdSelectedFields = keysRefBdSelectedAtrr.get(property.getName());
            if(refBdSelectedFields!=null){
                defaultF7SelectFields.addAll(keysRefBdSelectedAtrr.get(property.getName()));
            }

        }
        return defaultF7SelectFields;
    }

    /**
     * Appends a condition holding the whole source row under "data" and the value's key/value
     * pairs under "val". The wrapping's condition list is what beforeQueryRefBd plugins receive.
     */
    private void addSourceCondition(JSONObject rowJson, JSONObject valueJson, BaseDataWrapping baseDataWrapping) {
        Map<String,Object> condition = Maps.newHashMapWithExpectedSize(3);
        condition.put("data",rowJson);
        Map<String,Object> conditionValues = Maps.newHashMapWithExpectedSize(3);
        for(Map.Entry<String, Object> valueEntry : valueJson.entrySet()){
            String key = valueEntry.getKey();
            // The $bdSplit entry is left out of the condition values.
            if("$bdSplit".equals(key)){
                continue;
            }
            // For HR person props, each key is mapped through the HR person main-property map, so
            // "val" uses that map's property names, e.g. the entry stored under "number" in that
            // map.
            if(baseDataWrapping.isHRPersonProp()){
                Map<String,Object> hrPersonMainProp = MethodUtil.getHRPersonMainProp(baseDataWrapping.getBaseDataEntityNum());
                key = (String)hrPersonMainProp.get(key);
            }
            conditionValues.put(key,valueEntry.getValue());
        }
        condition.put("val",conditionValues);
        baseDataWrapping.getSourceCondition().add(condition);
    }

}
