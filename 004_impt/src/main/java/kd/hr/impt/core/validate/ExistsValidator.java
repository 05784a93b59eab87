/*
 * Checks that every reference (base-data) value in a batch of imported rows matches exactly one
 * database record, and writes the matched id back into the row JSON. validate runs in a fixed
 * order. First, handleDataOpType classifies update and delete rows against existing records. Next,
 * one pass over each row's JSON builds a BaseDataWrapping per main entity, base entity and field
 * through addBaseDataWrap, and queryBaseDataByWrap runs one query per wrapping, org fields first,
 * filling the shared BaseDataContainer. A second pass then resolves each value from that container
 * through checkBaseDataExists, and checkBaseDataCtrlOrg finally rejects main-org changes. The
 * fields curBillData and mainOrgValue are set per row before the nested calls read them, and
 * baseDataCtrl collects controlled base entities during collection for use in the check pass.
 * Failures are written to the ImportLog as numbered row error types.
 */
package kd.hr.impt.core.validate;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.kingdee.bos.qing.util.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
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
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.formula.BOSExpression;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IBasedataField;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.OrgProp;
import kd.bos.ext.hr.metadata.prop.IQueryProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hies.common.enu.BaseInfoFormatEnum;
import kd.hr.hies.common.util.MethodUtil;
import kd.hr.impt.business.ImportServiceHelper;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportContext;
import kd.hr.impt.common.dto.ImportLog;
import kd.hr.impt.common.dto.ImptPluginContext;
import kd.hr.impt.common.plugin.AfterQueryRefBdEventArgs;
import kd.hr.impt.common.plugin.BeforeQueryRefBdEventArgs;
import kd.hr.impt.common.plugin.HRImpPluginEngine;
import kd.hr.impt.core.validate.dto.BaseDataContainer;
import kd.hr.impt.core.validate.dto.BaseDataWrapping;
import kd.hr.impt.core.validate.helper.DataValidateServiceHelper;

import org.apache.commons.lang3.ObjectUtils;

/**
 * 单据合法性校验器
 *
 */
public final class ExistsValidator extends InnerValidateHandler {
    /**
     * 日志记录器
     */
    private static final Log LOGGER = LogFactory.getLog(ExistsValidator.class);

    /**
     * 当前校验的单据数据
     */
    private ImportBillData curBillData;

    /**
     * 当前行的主业务组织
     */
    private Object mainOrgValue;


    /**
     * 已控制数据中心的基础资料
     */
    private Set<String> baseDataCtrl = new HashSet<>();

    /**
     * 所有Ref字段的扩展属性
     */
    private Map<String, Map<String, Set<String>>> allRefBdSelectedAtrr = new HashMap<>();


    /**
     * Collection must finish before any query, and all queries before the check pass, because the
     * check pass only reads what queryBaseDataByWrap put into the container. The op type is read
     * from the first row alone and handed to handleDataOpType for the whole list.
     */
    @Override
    public void validate(List<ImportBillData> billDataList, ImportLog importLog) {
        if (billDataList == null || billDataList.size() == 0) {
            return;
        }

        // Keyed by "mainEntity&baseEntity&field" as built in addBaseDataWrap, so one field seen in
        // 500 rows still yields a single wrapping and a single query.
        Map<String, BaseDataWrapping> baseDataWrappingMap = Maps.newHashMapWithExpectedSize(16);
        BaseDataContainer baseDataContainer = getDataValidateParams().getBaseDataContainer();
        ImportContext importContext = getDataValidateParams().getImportStart().getImportContext();
        String opType = billDataList.get(0).getOpType();

        // 第一轮遍历，数据库中是否存在，获取硬性校验和业务处理所必需的数据
        // 查询所有【影响业务操作规则】必须的数据
        handleDataOpType(billDataList, importLog, baseDataContainer, opType);

        // Template default values per entity; handleDefValue merges them into each record before
        // collection, so reference values that come only from defaults are queried too.
        JSONObject tplFieldDefValue = getDataValidateParams().getTplFieldDefValue();
        LOGGER.info("ExistsValidator.validate_tplFieldDefValue:{}", tplFieldDefValue);

        //校验 删除模板 不查基础资料，将失败信息都返回到【业务操作类型】错误信息中
        if (getDataValidateParams().isDeleteTemplate()) {
            // Delete templates stop after the op-type check: no reference lookups run, so any
            // failure shows up only through the op-type errors already logged.
            return;
        }

        // 1.查询所有必须的数据
        // 收集获取基础资料数据所依赖的必须数据
        billDataList.forEach(billData -> {
            // addBaseDataWrap reads the current row's op type through curBillData when it picks
            // the data rule script, so the field must point at this row before the walk.
            this.curBillData = billData;
            billData.getData().forEach((key, value) -> {
                MainEntityType entityType = MetadataServiceHelper.getDataEntityType(key);
                // An entity's data is either an array of records or a single record; each record
                // gets its defaults merged and its reference fields collected the same way.
                if (value instanceof JSONArray) {
                    for (Object data : (JSONArray) value) {
                        handleDefValue(tplFieldDefValue, key, (JSONObject) data);
                        iterateBaseDataProp(baseDataWrappingMap, entityType, entityType.getProperties(), billData,
                                (JSONObject) data, null);
                    }
                } else {
                    handleDefValue(tplFieldDefValue, key, (JSONObject) value);
                    iterateBaseDataProp(baseDataWrappingMap, entityType, entityType.getProperties(), billData,
                            (JSONObject) value, null);
                }
            });
        });

        Collection<BaseDataWrapping> baseDataWrappingCollection = baseDataWrappingMap.values();
        // 先查询组织字段
        List<BaseDataWrapping> sortedWrappings = baseDataWrappingCollection.stream().sorted((o1, o2) -> {
            if (!(o1.getProp() instanceof OrgProp) && o2.getProp() instanceof OrgProp) {
                return 1;
            }
            if (o1.getProp() instanceof OrgProp && !(o2.getProp() instanceof OrgProp)) {
                return -1;
            }
            return 0;
        }).collect(Collectors.toList());

        // 查询所有基础资料
        sortedWrappings.forEach(baseDataWrapping -> {
            // The permission range for controlled base data is built just before the query of the
            // same wrapping; it depends only on org records cached by earlier queries.
            setControlledBDPermTable(baseDataContainer, baseDataWrapping);
            queryBaseDataByWrap(billDataList, baseDataContainer, importContext, baseDataWrapping);
        });


        // 2.迭代填充基础资料
        // 从数据库中获取基础资料，并填充到入参数据中，校验是否存在
        billDataList.forEach(billData -> {
            // mainOrgValue holds the record's own main-org JSON object. Once the org property is
            // resolved in iterateCheckBaseData, its "id" is therefore visible to later fields of
            // the same record that fall back to the main org.
            this.curBillData = billData;
            billData.getData().forEach((entity, jsonValue) -> {
                MainEntityType entityType = MetadataServiceHelper.getDataEntityType(entity);
                if (jsonValue instanceof JSONArray) {
                    for (Object data : (JSONArray) jsonValue) {
                        this.mainOrgValue = ((JSONObject) data).get(entityType.getMainOrg());
                        iterateCheckBaseData(importLog, entityType.getProperties(), entity, (JSONObject) data, baseDataContainer);
                    }
                } else {
                    this.mainOrgValue = ((JSONObject) jsonValue).get(entityType.getMainOrg());
                    iterateCheckBaseData(importLog, entityType.getProperties(), entity, (JSONObject) jsonValue, baseDataContainer);
                }

            });
        });

        // 修改时校验主业务组织是否与数据库中的不一致
        checkBaseDataCtrlOrg(billDataList, baseDataContainer, importContext, importLog);
    }

    /**
     * 查询基础资料数据
     *
     * @param billDataList
     * @param baseDataContainer
     * @param importContext
     * @param baseDataWrapping
     */
    private void queryBaseDataByWrap(List<ImportBillData> billDataList, BaseDataContainer baseDataContainer,
                                     ImportContext importContext, BaseDataWrapping baseDataWrapping) {
        // 单一基础资料的查询
        String baseDataEntityNum = baseDataWrapping.getBaseDataEntityNum(), mainEntityNum = baseDataWrapping.getEntityType().getName(),
                fieldNum = baseDataWrapping.getProp().getName();
        String logKey = "queryBaseDataByWrap_" + baseDataEntityNum + "_" + baseDataWrapping.getProp().getName();
        // A null filter array means nothing is queried or cached for this field, so the check pass
        // finds no records under its keys.
        QFilter[] qFilters = baseDataWrapping.getQFilters(baseDataContainer);
        if (qFilters == null) {
            return;
        }
        // Import plugins receive the filters, select fields and collected source conditions before
        // the query. The filters are read back afterwards because a handler may replace them on
        // the args.
        BeforeQueryRefBdEventArgs args = new BeforeQueryRefBdEventArgs((String) importContext.getExtOption().get("extParam"),
                importContext.getCustomParams(), mainEntityNum, fieldNum, baseDataEntityNum, qFilters, baseDataWrapping.getSelectFields());
        args.setBillDataList(billDataList);
        args.setSourceCondition(baseDataWrapping.getSourceCondition());
        ImptPluginContext context = new ImptPluginContext();
        // The plugin context carries the template's import type so handlers can tell the import
        // kind apart.
        context.setImporttype(importContext.getTpl().getString("importtype"));
        args.setContext(context);
        args.setImportInvoke(true);
        HRImpPluginEngine.fireImptPluginEvent(this.getDataValidateParams().getImportStart(), "beforeQueryRefBd", args);
        qFilters = args.getFilters();

        // Data-rule permission filter for the reference field; null means this field gets no
        // permission filtering.
        QFilter bdRefPermQFilters = baseDataWrapping.getBDRefPermQFilters();
        Set<String> selectFields = baseDataWrapping.getSelectFields();
        LOGGER.info("ExistsValidator_selectFields:{},BaseDataEntityNum:{}", selectFields, baseDataEntityNum);
        MethodUtil.printQfilters(qFilters, logKey + "_BeforeQueryRefBdEvent_qFilters");
        DataSet resultDataSet;
        // Query props read all select fields through the multi-entity query. Other props first
        // drop the select fields the base entity does not have, so only existing fields are
        // requested.
        boolean isQueryProp = baseDataWrapping.getProp() instanceof IQueryProp;
        if (isQueryProp) {
            resultDataSet = new HRBaseServiceHelper(baseDataEntityNum).queryMultiEntityDataSet(String.join(",", selectFields), qFilters,
                    "", false, 0, 0);
        } else {
            Set<String> existingSelectFields = MethodUtil.filterNotExistField(selectFields, baseDataWrapping.getBaseDataEntityNum());
            resultDataSet = new HRBaseServiceHelper(baseDataEntityNum)
                    .queryDataSet("ExistsValidator_validate()", String.join(",", existingSelectFields), qFilters);
            LOGGER.info(logKey + "_ExistsValidator_filterNotExistField_collect:{}", existingSelectFields);
        }
        //对BDRef字段的权限控制
        if (bdRefPermQFilters != null) {
            // Permitted ids are computed once per main entity and base entity. Any stored set,
            // even an empty one, counts as done and is reused by later fields.
            Set<Long> permBasedata = baseDataContainer.getDataRulePermBasedata(mainEntityNum, baseDataEntityNum);
            //如果没有找到数据，则需要权限过滤进行过滤
            if (permBasedata == null) {
                MethodUtil.printQfilters(new QFilter[]{bdRefPermQFilters}, "bdRefPermQFilters_" + baseDataEntityNum + "_" + baseDataWrapping.getProp().getName());
                // Filtering a copy leaves resultDataSet unread for the id loop below; only the ids
                // that pass the permission filter are stored.
                DataSet dataSet = resultDataSet.copy().filter(bdRefPermQFilters.toString());
                Set<Long> hasPermId = Sets.newHashSetWithExpectedSize(16);
                while (dataSet.hasNext()) {
                    Row next = dataSet.next();
                    hasPermId.add(next.getLong("id"));
                }
                dataSet.close();
                baseDataContainer.addDataRulePermBasedata(mainEntityNum, baseDataEntityNum, hasPermId);
            }
        }


        // 将得到的dataset分组，转成多个动态实体对象（因为可能有重复）
        Set<Object> ids = Sets.newHashSetWithExpectedSize(16);
        // Distinct ids from the query; the set drops repeats so each record is loaded once.
        while (resultDataSet.hasNext()) {
            Row next = resultDataSet.next();
            ids.add(next.get("id"));
        }
        if (ids.size() > 0) {
            // Loads full objects limited to the select fields, so the data-rule attributes that
            // addBaseDataWrap added to those fields are present on them.
            DynamicObjectType type = EntityMetadataCache.getSubDataEntityType(baseDataEntityNum, baseDataWrapping.getSelectFields());
            DynamicObject[] dynamicObjects = BusinessDataReader.load(ids.toArray(), type, true);
            if (dynamicObjects != null) {
                LOGGER.info(logKey + "_AfterQueryRefBdEvent_dynamicObjects size:{}", dynamicObjects.length);
            }

            // After-query plugins may replace or clear the loaded array; a null result leaves the
            // container untouched for this field.
            AfterQueryRefBdEventArgs afterArgs = new AfterQueryRefBdEventArgs((String) importContext.getExtOption().get("extParam"), baseDataEntityNum, dynamicObjects);
            afterArgs.setImportInvoke(true);
            HRImpPluginEngine.fireImptPluginEvent(this.getDataValidateParams().getImportStart(), "AfterQueryRefBd", afterArgs);
            dynamicObjects = afterArgs.getDatas();
            if (dynamicObjects == null) {
                LOGGER.info(logKey + "_AfterQueryRefBdEventArgs dynamicObjects is null");
            }
            if (dynamicObjects != null) {
                Map<String, DynamicObject> entityFieldConfig = this.getDataValidateParams().getImportStart().getImportContext().
                        getTplFieldConfig().get(mainEntityNum);
                DynamicObject fieldDy = entityFieldConfig.get(fieldNum);
                // A blank import attribute falls back to "number", as in addBaseDataWrap and
                // checkBaseDataExists, so the grouping keys here match the lookup keys later.
                String baseDataFormat = StringUtils.isBlank(fieldDy.getString("imptattr")) ? "number" : fieldDy.getString("imptattr");
                Map<String, Map<String, Map<String, Object>>> entityBdFieldMainPropName = this.getDataValidateParams()
                        .getImportStart().getImportContext().getEntityBdFieldMainPropName();
                Map<String, Object> bdFieldMainPropName = entityBdFieldMainPropName.get(mainEntityNum).get(fieldNum);

                // 将其加入基础资料容器中
                String customKey = "";
                if (isQueryProp) {
                    // For query props the key returned by the wrapping replaces the empty default
                    // and is passed into every getPutWhereKey call of the grouping.
                    customKey = baseDataWrapping.getHRControlQueryKey(customKey);
                }
                String finalCustomKey = customKey;
                // Records are grouped by the same key the row values are later looked up with, so
                // records sharing a key land in one list. For example, two records both numbered
                // D01 give key D01 with a list of two, which checkBaseDataExists treats as
                // ambiguous.
                Arrays.stream(dynamicObjects).collect(Collectors.groupingBy(dy ->
                        getPutWhereKey(dy, finalCustomKey, baseDataFormat, bdFieldMainPropName))).forEach((key, value) -> {

                    baseDataContainer.addBaseDataDy(mainEntityNum, baseDataEntityNum, fieldNum, key, value);
                    // 将每个基础资料id都视为唯一的
                    value.forEach(dy ->
                            baseDataContainer.setBasedataIdTable(baseDataEntityNum, dy.get("id"), value));

                    LOGGER.info("ExistsValidator.queryBaseDataByWrap()_addBaseDataDy(),mainEntityNum:{},baseDataEntityNum:{},fieldNum:{},key:{}",
                            mainEntityNum, baseDataEntityNum, fieldNum, key);

                    // Both monitor counters grow by the group size, once per group.
                    getDataValidateParams().getImportStart().getMonitor().addTotalCachedCount("basedataIdTable", value.size());
                    getDataValidateParams().getImportStart().getMonitor().addTotalCachedCount("BasedataTable", value.size());
                });
            }
        }

        resultDataSet.close();
    }

    /**
     * 为受控基础资料构建数据权限范围
     *
     * @param baseDataContainer
     * @param baseDataWrapping
     */
    @ExcludeFromJacocoGeneratedReport
    private void setControlledBDPermTable(BaseDataContainer baseDataContainer, BaseDataWrapping baseDataWrapping) {
        // Runs only for controlled base data. For each use-org value it finds the org record
        // cached under the org field. When exactly one record matches and no range is stored yet
        // for this base entity and org id, it queries the ids visible to that org and stores them.
        // Missing or ambiguous orgs leave no range, so checkBaseDataExists cannot narrow by use
        // org for them.
        if (baseDataWrapping.isBaseDataCtrl()) {
            // 所有使用组织
            Set<Object> useOrgValueSet = baseDataWrapping.getUseOrgValue();
            LOGGER.info("ExistsValidator_getControlledBDPerm(),BaseDataEntityNum:{},useOrgValueSet:{}", baseDataWrapping.getBaseDataEntityNum(), useOrgValueSet);
            if (useOrgValueSet == null || useOrgValueSet.size() == 0) {
                return;
            }
            useOrgValueSet.forEach(useOrgValue -> {
                // 跳过空的使用组织
                if (StringUtils.isBlank((String) useOrgValue)) {
                    return;
                }
                List<DynamicObject> useOrgDy = baseDataContainer.getBaseDataDy(baseDataWrapping.getEntityType().getName(), baseDataWrapping.getUseOrgEntityNum(),
                        baseDataWrapping.getUseOrgFieldKey(), useOrgValue);
                if (useOrgDy == null) {
                    LOGGER.info("ExistsValidator_setControlledBDPermTable()_getBaseDataDy(),mainEntityNum:{},baseDataEntityNum:{},fieldNum:{},key:{}",
                            baseDataWrapping.getEntityType().getName(), baseDataWrapping.getUseOrgEntityNum(), baseDataWrapping.getProp().getName(), useOrgValue);
                }
                // Key作为使用组织取值
                if (useOrgDy != null && useOrgDy.size() == 1 && baseDataContainer.getControlledBDPermTable(baseDataWrapping.getBaseDataEntityNum(), useOrgDy.get(0).getLong("id")) == null) {
                    long useOrgId = useOrgDy.get(0).getLong("id");
                    // 并未找到使用组织下的管控基础资料权限范围,查询该使用组织的基础资料权限范围
                    QFilter baseDataQFilter = DataValidateServiceHelper.getBaseDataQFilter(baseDataWrapping.getBaseDataEntityNum(), useOrgId);
                    LOGGER.info("ExistsValidator_setControlledBDPermTable(),BaseDataEntityNum:{},baseDataQFilter:{}", baseDataWrapping.getBaseDataEntityNum(), baseDataQFilter);
                    DynamicObject[] results = new HRBaseServiceHelper(baseDataWrapping.getBaseDataEntityNum()).queryOriginalArray("id", new QFilter[]{baseDataQFilter});
                    List<Long> controlledIds = Arrays.stream(results).map(dy -> dy.getLong("id")).collect(Collectors.toList());
                    baseDataContainer.setControlledBDPermTable(baseDataWrapping.getBaseDataEntityNum(), useOrgId, controlledIds);

                    LOGGER.info("ExistsValidator_setControlledBDPermTable(),BaseDataEntityNum:{},userOrgId:{},results:{}", baseDataWrapping.getBaseDataEntityNum(), useOrgId, controlledIds);
                }
            });
        }
    }

    /**
     * Skips "new" batches. Otherwise the helper matches rows against existing records using the
     * unique-key fields. It fills one set with rows that do not fit and one with rows repeated in
     * the database, and returns the existing records, which are cached for checkBaseDataCtrlOrg.
     * Rows that do not fit are logged only for update and delete; repeated rows are logged for
     * every non-new op type. Delete templates use error types 18 and 19 instead of 8 and 9, and
     * each error covers the row's whole span, pointing at its start index.
     */
    private void handleDataOpType(List<ImportBillData> billDataList, ImportLog importLog, BaseDataContainer baseDataContainer, String opType) {
        if ("new".equals(opType)) {
            return;
        }

        Set<ImportBillData> noAdaptBilldatas = Sets.newHashSetWithExpectedSize(16);
        Set<ImportBillData> dbRepeatBilldatas = Sets.newHashSetWithExpectedSize(16);

        String entitytype = this.getDataValidateParams().getTpl().getString("entitytype");
        Map<String, Map<String, DynamicObject>> tplFieldConfig = this.getDataValidateParams().getImportStart().getImportContext().getTplFieldConfig();
        Map<Object, DynamicObject> existsDysMap;

        // Templates whose entity type is MESS go through the composite analysis and all others
        // through the simple one; both take the same arguments and fill the same sets.
        if ("MESS".equals(entitytype)) {
            existsDysMap = ImportServiceHelper.analysisComposeDataNewOrUpdate(billDataList,
                    tplFieldConfig,
                    this.getDataValidateParams().getUniqueKeyFieldsMap(),
                    noAdaptBilldatas,
                    dbRepeatBilldatas,
                    this.getDataValidateParams().isSerialModel(),
                    this.getDataValidateParams().getImportStart());

        } else {
            existsDysMap = ImportServiceHelper.analysisSimpleDataNewOrUpdate(billDataList,
                    tplFieldConfig,
                    this.getDataValidateParams().getUniqueKeyFieldsMap(),
                    noAdaptBilldatas,
                    dbRepeatBilldatas,
                    this.getDataValidateParams().isSerialModel(),
                    this.getDataValidateParams().getImportStart());
        }

        // 缓存数据库中已存在的数据
        baseDataContainer.addExistsEntityDyMap(existsDysMap);

        boolean deleteTemplate = getDataValidateParams().isDeleteTemplate();

        if ("update".equals(opType) || "delete".equals(opType)) {
            final int type = deleteTemplate ? 18 : 8;
            noAdaptBilldatas.forEach(item -> {
                DataValidateServiceHelper.writeRowErrorLog(type, importLog,
                        item.getSheetName(), item.getStartIndex(), item.getEndIndex(), item.getStartIndex());
            });
        }

        // 重复数据错误
        final int type = deleteTemplate ? 19 : 9;
        dbRepeatBilldatas.forEach(item -> {
            DataValidateServiceHelper.writeRowErrorLog(type, importLog,
                    item.getSheetName(), item.getStartIndex(), item.getEndIndex(), item.getStartIndex());
        });
    }

    /**
     * 迭代基础资料属性
     *
     * @param baseDataWrappingMap
     * @param entityType
     * @param properties
     * @param billData
     * @param dataJson
     */
    private void iterateBaseDataProp(Map<String, BaseDataWrapping> baseDataWrappingMap, MainEntityType entityType,
                                     DataEntityPropertyCollection properties, ImportBillData billData, JSONObject dataJson, String entryPropName) {
        // Walks one record's properties depth-first and skips null values. A single reference
        // yields one wrapping entry and a multi-reference yields one per element. An entry
        // property recurses into each entry row and passes its own name as entryPropName.
        // entityType stays the main entity throughout, so entry fields are keyed under it.
        for (IDataEntityProperty property : properties) {
            String propName = property.getName();
            if (dataJson.get(propName) == null) {
                continue;
            }
            if (property instanceof BasedataProp) {
                addBaseDataWrap(baseDataWrappingMap, billData, dataJson, dataJson.getJSONObject(propName), entityType, property, entryPropName);
            } else if (property instanceof MulBasedataProp) {
                dataJson.getJSONArray(propName).forEach(bdValue -> addBaseDataWrap(baseDataWrappingMap, billData, dataJson,
                        (JSONObject) bdValue, entityType, property, entryPropName));
            } else if (property instanceof EntryProp) {
                dataJson.getJSONArray(propName).forEach(entryData -> iterateBaseDataProp(baseDataWrappingMap, entityType,
                        ((EntryProp) property).getDynamicCollectionItemPropertyType().getProperties(), billData, (JSONObject) entryData, propName));
            }
        }
    }


    /**
     * 迭代检查所有基础资料是否合法
     *
     * @param importLog
     * @param properties
     * @param entityNumber
     * @param data
     */
    private void iterateCheckBaseData(ImportLog importLog, DataEntityPropertyCollection properties,
                                      String entityNumber, JSONObject data, BaseDataContainer baseDataContainer) {

        // Org properties are resolved before all others. checkBaseDataExists and setBaseDataF7Json
        // read the "id" of the use-org or main-org JSON, and that id exists only after the org
        // field itself has been resolved and written back.
        for (IDataEntityProperty property : properties) {
            if (property instanceof OrgProp) {
                checkBaseData(importLog, entityNumber, data, baseDataContainer, property);
            }
        }

        for (IDataEntityProperty prop : properties) {
            if (!(prop instanceof OrgProp)) {
                checkBaseData(importLog, entityNumber, data, baseDataContainer, prop);
            }
        }
    }

    /**
     * Same dispatch as iterateBaseDataProp, but it resolves instead of collecting; null values are
     * skipped and entry rows recurse with the same entity number.
     */
    private void checkBaseData(ImportLog importLog, String entityNumber, JSONObject data, BaseDataContainer baseDataContainer, IDataEntityProperty property) {
        Object propValue = data.get(property.getName());
        if (property instanceof BasedataProp && propValue != null) {
            JSONObject baseDataJson = data.getJSONObject(property.getName());
            checkBaseDataExists(importLog, baseDataContainer, (BasedataProp) property, entityNumber, data, baseDataJson);
        } else if (property instanceof MulBasedataProp && propValue != null) {
            data.getJSONArray(property.getName()).forEach(bdValue -> checkBaseDataExists(importLog, baseDataContainer,
                    (MulBasedataProp) property, entityNumber, data, (JSONObject) bdValue));
        } else if (property instanceof EntryProp && propValue != null) {
            data.getJSONArray(property.getName()).forEach(entryData ->
                    iterateCheckBaseData(importLog, ((EntryProp) property).getDynamicCollectionItemPropertyType().getProperties(),
                            entityNumber, (JSONObject) entryData, baseDataContainer));
        }
    }

    /**
     * 检查基础资料是否存在，如果存在则反写到原始data数据中
     *
     * @param importLog
     * @param property
     * @param baseDataParentJson
     * @param baseDataJson
     */
    @ExcludeFromJacocoGeneratedReport
    private void checkBaseDataExists(ImportLog importLog, BaseDataContainer baseDataContainer,
                                     IBasedataField property,
                                     String entityNumber, JSONObject baseDataParentJson, JSONObject baseDataJson) {

        // The key must be built exactly as when the records were grouped, with a blank import
        // attribute meaning "number", or the container lookup misses.
        Map<String, Map<String, DynamicObject>> tplFieldConfig = this.getDataValidateParams().getImportStart().getImportContext().getTplFieldConfig();
        DynamicObject fieldDy = tplFieldConfig.get(entityNumber).get(property.getName());
        String baseDataFormat = fieldDy.getString("imptattr");
        if (StringUtils.isBlank(baseDataFormat)) {
            baseDataFormat = "number";
        }

        Map<String, Map<String, Map<String, Object>>> entityBdFieldMainPropName = this.getDataValidateParams().getImportStart().getImportContext().getEntityBdFieldMainPropName();
        Map<String, Object> bdFieldMainPropName = entityBdFieldMainPropName.get(entityNumber).get(property.getName());

        String baseDataEntityId = property.getBaseEntityId();
        // Row number of the source spreadsheet row, used as the error position.
        int rowIndex = baseDataParentJson.getIntValue("$excelIndex");
        String fieldKey = DataValidateServiceHelper.getFieldKey(property.getName(), baseDataFormat, bdFieldMainPropName);
        Object id = baseDataJson.get("id");
        // A value that already carries an id is resolved through the id table and skips key
        // matching.
        if (ObjectUtils.isNotEmpty(id)) {
            // 以ID为基准取数据
            List<DynamicObject> baseDataDys = baseDataContainer.getBasedataIdTable(baseDataEntityId, id);
            setBaseDataF7Json(property, entityNumber, baseDataParentJson, baseDataJson, baseDataEntityId, baseDataDys, rowIndex, fieldKey);
        } else {
            // A null key was skipped during collection as well, so nothing was queried for it; the
            // value stays unresolved and no error is logged.
            Object putWhereKey = this.getPutWhereKey(baseDataJson, baseDataFormat, bdFieldMainPropName);
            if (putWhereKey == null) {
                LOGGER.info("ExistsValidator.checkBaseDataExists.putWhereKey_valueJson:{},bdFieldMainPropName:{}", baseDataJson, bdFieldMainPropName);
                return;
            }
            List<DynamicObject> baseDataDys = baseDataContainer.getBaseDataDy(entityNumber, baseDataEntityId, property.getName(), putWhereKey);

            // No record for the key: error type 5 is written on this cell, but only while the
            // validator is enabled and the template is not a delete template.
            if (baseDataDys == null) {
                if (this.isEnable() && !getDataValidateParams().isDeleteTemplate()) {
                    final int errorType = 5;
                    String cellIndex = getCellIndex(fieldKey, entityNumber);
                    DataValidateServiceHelper.writeRowErrorLog(errorType, importLog, this.curBillData.getSheetName(),
                            this.curBillData.getStartIndex(), this.curBillData.getEndIndex(), rowIndex, cellIndex,
                            getCellName(cellIndex, entityNumber), putWhereKey);
                }
            } else if (baseDataDys.size() > 1) {
                // Several records share the key. Two narrowing steps are tried in turn, main-org
                // permission and then use-org range; the first that leaves exactly one record
                // resolves the value. If neither does, or neither applies, error type 6 is
                // written.
                if (this.isEnable() && !getDataValidateParams().isDeleteTemplate()) {
                    // 如果是组织，先判断权限，有权限 并且 该组织是主业务组织，那么这里先不报错
                    MainEntityType entityType = MetadataServiceHelper.getDataEntityType(entityNumber);
                    if (property.getName().equals(entityType.getMainOrg())) {
                        List<Long> permMainBU = getPermMainBU(baseDataContainer, entityType, entityNumber);
                        // 不是-2时按主业务组织权限过滤，只剩一条时直接使用
                        if (permMainBU.get(0) != -2L) {

                            List<DynamicObject> permittedDys = new ArrayList<>(baseDataDys.size());
                            List<Long> rejectedIds = new ArrayList<>(baseDataDys.size());
                            baseDataDys.forEach(dy -> {
                                if (permMainBU.contains(dy.getLong("id"))) {
                                    permittedDys.add(dy);
                                } else {
                                    rejectedIds.add(dy.getLong("id"));
                                }
                            });
                            // For example, ids 101, 102 and 103 share the key and only 102 is
                            // permitted: 102 is written into the row, and 101 and 103 are dropped
                            // from the id table.
                            if (permittedDys.size() == 1) {
                                long bdId = permittedDys.get(0).getLong("id");
                                LOGGER.info("ExistsValidator.checkBaseDataExists()_PermMainBU(),entityNumber:{},baseDataEntityId:{},collect:{}",
                                        entityNumber, baseDataEntityId, bdId);
                                setBaseDataF7Json(property, entityNumber, baseDataParentJson, baseDataJson, baseDataEntityId, permittedDys, rowIndex, fieldKey);
                                LOGGER.info("ExistsValidator.checkBaseDataExists()_PermMainBU(),errCollect:{},baseDataParentJson:{}", rejectedIds, baseDataParentJson);
                                List<DynamicObject> keptDys = removeErrDy(baseDataContainer, baseDataEntityId, rejectedIds, bdId);

                                LOGGER.info("ExistsValidator.checkBaseDataExists()_BasedataIdTable:{}", keptDys);
                                return;
                            }
                        }
                    }
                    // 如果是受控基础资料，按使用组织的权限范围过滤，只剩一条时直接使用
                    if (baseDataCtrl.contains(baseDataEntityId)) {
                        // The use org comes from the field's own org property on the record,
                        // falling back to the record's main org. Both are JSON objects whose id
                        // was filled by the earlier org pass, and the result is null when neither
                        // is present.
                        Object useOrg = baseDataParentJson.get(property.getOrgProp());
                        Long useOrgId;
                        if (useOrg == null) {
                            useOrgId = this.mainOrgValue == null ? null : ((JSONObject) mainOrgValue).getLong("id");
                        } else {
                            useOrgId = ((JSONObject) useOrg).getLong("id");
                        }
                        List<Long> controlledBDPermTable = baseDataContainer.getControlledBDPermTable(baseDataEntityId, useOrgId);
                        // A missing or empty range skips this step and leaves the value to the
                        // ambiguity error.
                        if (controlledBDPermTable != null && controlledBDPermTable.size() > 0) {
                            List<Long> rejectedIds = new ArrayList<>(baseDataDys.size());
                            List<DynamicObject> permittedDys = new ArrayList<>(baseDataDys.size());
                            baseDataDys.forEach(dy -> {
                                if (controlledBDPermTable.contains(dy.getLong("id"))) {
                                    permittedDys.add(dy);
                                } else {
                                    rejectedIds.add(dy.getLong("id"));
                                }
                            });
                            if (permittedDys.size() == 1) {
                                long bdId = permittedDys.get(0).getLong("id");
                                LOGGER.info("ExistsValidator.checkBaseDataExists()_ControlledBDPerm(),entityNumber:{},baseDataEntityId:{},collect:{}",
                                        entityNumber, baseDataEntityId, bdId);
                                setBaseDataF7Json(property, entityNumber, baseDataParentJson, baseDataJson, baseDataEntityId, permittedDys, rowIndex, fieldKey);
                                LOGGER.info("ExistsValidator.checkBaseDataExists()_ControlledBDPerm(),errCollect:{},baseDataParentJson:{}", rejectedIds, baseDataParentJson);
                                List<DynamicObject> keptDys = removeErrDy(baseDataContainer, baseDataEntityId, rejectedIds, bdId);

                                LOGGER.info("ExistsValidator.checkBaseDataExists()_BasedataIdTable:{}", keptDys);
                                return;
                            }
                        }
                    }
                    final int errorExistsSameRecord = 6;
                    String cellIndex = this.getCellIndex(fieldKey, entityNumber);
                    DataValidateServiceHelper.writeRowErrorLog(errorExistsSameRecord, importLog, this.curBillData.getSheetName(),
                            this.curBillData.getStartIndex(), this.curBillData.getEndIndex(),
                            rowIndex, cellIndex, getCellName(cellIndex, entityNumber), putWhereKey);
                }
            } else {
                // Exactly one record matches, so it is used directly.
                setBaseDataF7Json(property, entityNumber, baseDataParentJson, baseDataJson, baseDataEntityId, baseDataDys, rowIndex, fieldKey);
            }
        }
    }

    @ExcludeFromJacocoGeneratedReport
    private List<DynamicObject> removeErrDy(BaseDataContainer baseDataContainer, String baseDataEntityId, List<Long> rejectedIds, long bdId) {
        List<DynamicObject> keptDys = baseDataContainer.getBasedataIdTable(baseDataEntityId, bdId);
        List<DynamicObject> rejectedDys = keptDys.stream().filter(dy -> rejectedIds.contains(dy.getLong("id"))).collect(Collectors.toList());
        keptDys.removeAll(rejectedDys);
        rejectedIds.forEach(id -> baseDataContainer.getBasedataIdTable().remove(baseDataEntityId, id));
        return keptDys;
    }

    @ExcludeFromJacocoGeneratedReport
    private void setBaseDataF7Json(IBasedataField property, String entityNumber, JSONObject baseDataParentJson, JSONObject baseDataJson,
                                   String baseDataEntityId, List<DynamicObject> baseDataDys, int rowIndex, String fieldKey) {
        // The id check runs before the id is overwritten, so only values that arrived with an id
        // are flagged as defaults. The id written is always the first candidate's; callers pass
        // single-element lists, except on the id path.
        Object id = baseDataJson.get("id");
        if (ObjectUtils.isNotEmpty(id)) {
            baseDataJson.put("$isDefaultValue", "1");
            baseDataJson.put("$fieldNameOfDefaultValue", property.getDisplayName().getLocaleValue());
        }
        baseDataJson.put("$basedataentity", baseDataEntityId);
        baseDataJson.put("$basedataBelongEntity", entityNumber);
        baseDataJson.put("id", baseDataDys.get(0).get("id"));
        baseDataJson.put("$excelIndex", rowIndex);
        baseDataJson.put("$basedataFieldKey", fieldKey);

        // 设置基础资料控制的相关字段（用于计算基础资料id权限范围）
        if (baseDataCtrl.contains(baseDataEntityId)) {
            Object useOrg = baseDataParentJson.get(property.getOrgProp());
            if (useOrg == null) {
                baseDataJson.put("$useOrgId", this.mainOrgValue == null ? null : ((JSONObject) mainOrgValue).getLong("id"));
            } else {
                baseDataJson.put("$useOrgId", ((JSONObject) useOrg).getLong("id"));
            }
            baseDataJson.put("$isBaseDataCtrl", "1");
        }

        // 数据规则回填
        BOSExpression bosExpression = this.getDataValidateParams()
                .getEntity2DataRuleScript(entityNumber, DataValidateServiceHelper.getPermissionStatus(this.curBillData.getOpType()));
        // Data-rule back-fill copies each variable "field.attr" that is not already in the JSON
        // from the first record. The contains filter is coarse, so the split checks the prefix
        // exactly. For field dept, "dept.number" puts "number", while "subdept.name" is skipped.
        if (bosExpression != null) {
            Set<String> vars = bosExpression.getVars();
            vars.stream().filter(key -> key.contains(property.getName() + ".") && !baseDataJson.containsKey(key))
                    .forEach(key -> {
                        String[] split = key.split("\\.", 2);
                        if (property.getName().equals(split[0])) {
                            String tempKey = split[1];
                            baseDataJson.put(tempKey, baseDataDys.get(0).get(tempKey));
                        }
                    });
        }
        // 关联字段反写数据
        Object curBaseDataJson = curBillData.getBaseDataJson(property.getName());
        if (curBaseDataJson != null) {
            if (curBaseDataJson instanceof JSONObject) {
                JSONArray tempArray = new JSONArray();
                tempArray.add(curBaseDataJson);
                tempArray.add(baseDataJson);
                curBillData.setBaseDataJson(property.getName(), tempArray);
            } else if (curBaseDataJson instanceof JSONArray) {
                JSONArray jsonArray = (JSONArray) curBaseDataJson;
                if (jsonArray.stream().noneMatch(jsonOb -> ((JSONObject) jsonOb).getLong("id").longValue() == baseDataJson.getLong("id").longValue())) {
                    jsonArray.add(baseDataJson);
                }
                curBillData.setBaseDataJson(property.getName(), curBaseDataJson);
            }
        } else {
            curBillData.setBaseDataJson(property.getName(), baseDataJson);
        }
    }

    /**
     * 添加 基础资料
     *
     * @param baseDataWrappingMap
     * @param billData
     * @param sourceValueJson
     * @param entityType
     */
    private void addBaseDataWrap(Map<String, BaseDataWrapping> baseDataWrappingMap, ImportBillData billData,
                                 JSONObject rowJson, JSONObject sourceValueJson, MainEntityType entityType,
                                 IDataEntityProperty property, String entryPropName) {
        // Works on a copy so that removing the name key below leaves the row JSON intact.
        JSONObject valueJson = sourceValueJson.clone();
        Map<String, Map<String, DynamicObject>> tplFieldConfig = this.getDataValidateParams().getImportStart().getImportContext().getTplFieldConfig();
        DynamicObject fieldDy = tplFieldConfig.get(entityType.getName()).get(property.getName());
        String baseDataFormat = StringUtils.isBlank(fieldDy.getString("imptattr")) ? "number" : fieldDy.getString("imptattr");

        Map<String, Map<String, Map<String, Object>>> entityBdFieldMainPropName = this.getDataValidateParams().getImportStart().getImportContext().getEntityBdFieldMainPropName();
        Map<String, Object> bdFieldMainPropName = entityBdFieldMainPropName.get(entityType.getName()).get(property.getName());
        // 当导入格式为编码，且编码属性与名称属性不同时，去掉名称字段
        if (BaseInfoFormatEnum.NUMBER.getCode().equalsIgnoreCase(baseDataFormat)) {
            if (!bdFieldMainPropName.get(BaseInfoFormatEnum.NUMBER.getCode()).equals(bdFieldMainPropName.get(BaseInfoFormatEnum.NAME.getCode()))) {
                valueJson.remove(bdFieldMainPropName.get(BaseInfoFormatEnum.NAME.getCode()));
            }
        }
        if (valueJson.isEmpty()) {
            LOGGER.info("ExistsValidator.addBaseDataWrap_svalueJson:{},bdFieldMainPropName:{}", sourceValueJson, bdFieldMainPropName);
            return;
        }
        String baseEntityId = ((IBasedataField) property).getBaseEntityId();
        // Example: entity e1, base entity b1 and field f1 give "e1&b1&f1"; every row and every
        // multi-value of that field shares one wrapping.
        String bdkey = entityType.getName() + '&' + baseEntityId + '&' + property.getName();
        BaseDataWrapping baseDataWrapping = baseDataWrappingMap.get(bdkey);
        if (baseDataWrapping != null) {
            // A repeated key overwrites the earlier where entry, so a duplicate value across rows
            // is queried once, while each occurrence still adds its own source condition.
            baseDataWrapping.getWhereMap().put(this.getPutWhereKey(valueJson, baseDataFormat, bdFieldMainPropName), valueJson);
            addSourceCondition(billData, rowJson, valueJson, baseDataWrapping);
            // 考虑使用组织
            String useOrgFieldKey = ((IBasedataField) property).getOrgProp();
            JSONObject useOrgJson = rowJson.getJSONObject(useOrgFieldKey);
            if (useOrgJson == null) {
                // 没有取到使用组织，直接取主业务组织
                useOrgFieldKey = entityType.getMainOrg();
                useOrgJson = rowJson.getJSONObject(useOrgFieldKey);
            }
            // As for the first row, the use-org key is built in the org field's own import format.
            DynamicObject fieldDyOrg = tplFieldConfig.get(entityType.getName()).get(useOrgFieldKey);
            if (fieldDyOrg != null) {
                baseDataWrapping.setUseOrgValue(this.getPutWhereKey(useOrgJson, fieldDyOrg.getString("imptattr"), bdFieldMainPropName));
            }
            // The entry name is replaced each time, so the wrapping keeps the one from the last
            // value collected.
            baseDataWrapping.setEntryPropName(entryPropName);
        } else {
            // New wrapping: a null key ends here, so no wrapping exists until a later value of the
            // field produces a key.
            Object putWhereKey = this.getPutWhereKey(valueJson, baseDataFormat, bdFieldMainPropName);
            if (putWhereKey == null) {
                LOGGER.info("ExistsValidator.putWhereKey_valueJson:{},bdFieldMainPropName:{}", valueJson, bdFieldMainPropName);
                return;
            }
            Set<String> defaultF7SelectFields = getF7SelectFields(entityType, property);
            // Controlled base entities are remembered in baseDataCtrl so the check pass can narrow
            // ambiguous matches by use org and stamp $useOrgId.
            Boolean isBaseDataCtrl = BaseDataServiceHelper.checkBaseDataCtrl(baseEntityId);

            baseDataWrapping = new BaseDataWrapping((IBasedataField) property, defaultF7SelectFields);
            baseDataWrapping.setEntityType(entityType);
            baseDataWrapping.setBaseDataEntityNum(baseEntityId);
            baseDataWrapping.putWhere(putWhereKey, valueJson);
            addSourceCondition(billData, rowJson, valueJson, baseDataWrapping);
            baseDataWrapping.setAllowDisableData(this.getDataValidateParams().isAllowDisableData());

            baseDataWrapping.setBaseDataCtrl(isBaseDataCtrl);

            if (isBaseDataCtrl) {
                baseDataCtrl.add(baseEntityId);
                LOGGER.info("ExistsValidator_add_baseDataCtrl:{}", baseEntityId);
            }

            // 考虑使用组织
            String useOrgFieldKey = ((IBasedataField) property).getOrgProp();
            JSONObject useOrgJson = rowJson.getJSONObject(useOrgFieldKey);
            LOGGER.info("ExistsValidator_new_BaseDataWrapping,bdkey:{},Org:{}", bdkey, useOrgFieldKey);
            if (useOrgJson == null) {
                // 没有取到使用组织，直接取主业务组织
                useOrgFieldKey = entityType.getMainOrg();
                useOrgJson = rowJson.getJSONObject(useOrgFieldKey);
                LOGGER.info("ExistsValidator_new_BaseDataWrapping,bdkey:{},MainOrg:{}", bdkey, useOrgFieldKey);
            }


            // With no use-org field at all, the use-org entity is set empty. Otherwise the org's
            // base entity is read from the main entity's OrgProp, which setControlledBDPermTable
            // uses to find cached org records.
            if (!StringUtils.isBlank(useOrgFieldKey)) {

                DynamicObject fieldDyOrg = tplFieldConfig.get(entityType.getName()).get(useOrgFieldKey);
                if (fieldDyOrg != null) {

                    String baseDataFormatOrg = fieldDyOrg.getString("imptattr");
                    baseDataWrapping.setUseOrgValue(this.getPutWhereKey(useOrgJson, baseDataFormatOrg, bdFieldMainPropName));
                }

                baseDataWrapping.setUseOrgFieldKey(useOrgFieldKey);
                baseDataWrapping.setUseOrgEntityNum(((OrgProp) entityType.getProperties().get(useOrgFieldKey)).getBaseEntityId());
            } else {
                baseDataWrapping.setUseOrgEntityNum("");
            }
            baseDataWrapping.setEntryPropName(entryPropName);
            BOSExpression bosExpression = this.getDataValidateParams()
                    .getEntity2DataRuleScript(entityType.getName(), DataValidateServiceHelper.getPermissionStatus(this.curBillData.getOpType()));
            // Attributes named by the data rule as "field.attr" are added to the select fields, so
            // the loaded records carry them for the back-fill in setBaseDataF7Json. The indexOf
            // test requires the field name at the very start.
            if (bosExpression != null) {
                Set<String> selectFields = baseDataWrapping.getSelectFields();
                Set<String> vars = bosExpression.getVars();
                vars.stream().filter(key -> key.indexOf(property.getName() + ".") == 0)
                        .forEach(key -> selectFields.add(key.split("\\.", 2)[1]));
                baseDataWrapping.setSelectFields(selectFields);
            }
            baseDataWrappingMap.put(bdkey, baseDataWrapping);
        }
    }

    /**
     * Query props select id plus the person main number and name fields. Other props select id,
     * status and enable, plus the field's configured name and number properties and any reference
     * attributes configured for the field.
     */
    private Set<String> getF7SelectFields(MainEntityType entityType, IDataEntityProperty property) {
        Set<String> defaultF7SelectFields;
        if (property instanceof IQueryProp) {
            defaultF7SelectFields = Sets.newHashSet("id");
            String baseEntityId = ((IBasedataField) property).getBaseEntityId();
            // 取人员主属性中的编号和姓名字段
            Map<String, Object> hrPersonMainProp = MethodUtil.getHRPersonMainProp(baseEntityId);
            defaultF7SelectFields.add((String) hrPersonMainProp.get("number"));
            defaultF7SelectFields.add((String) hrPersonMainProp.get("name"));
        } else {
            defaultF7SelectFields = Sets.newHashSet("id,status,enable".split(","));

            Map<String, Object> fieldMainPropName = this.getDataValidateParams().getImportStart().getImportContext()
                    .getEntityBdFieldMainPropName().get(entityType.getName()).get(property.getName());
            String realName = (String) fieldMainPropName.get("name");
            String realNumber = (String) fieldMainPropName.get("number");
            if (StringUtils.isNotEmpty(realName)) {
                defaultF7SelectFields.add(realName);
            }
            if (StringUtils.isNotEmpty(realNumber)) {
                defaultF7SelectFields.add(realNumber);
            }
            // 按实体缓存所有Ref字段的扩展属性
            Map<String, Set<String>> keysRefBdSelectedAtrr = allRefBdSelectedAtrr.get(entityType.getName());
            // Reference attributes are fetched once per entity and kept in allRefBdSelectedAtrr
            // for later fields of the same entity.
            if (keysRefBdSelectedAtrr == null) {
                keysRefBdSelectedAtrr = MethodUtil.getAllRefBdSelectedAtrr(entityType.getName());
                Set<String> entityFieldRefAttrs = keysRefBdSelectedAtrr.get(property.getName());
                if (Objects.nonNull(entityFieldRefAttrs)) {
                    defaultF7SelectFields.addAll(entityFieldRefAttrs);
                }
                allRefBdSelectedAtrr.put(entityType.getName(), keysRefBdSelectedAtrr);
            }
            Set<String> fieldRefAttrs = keysRefBdSelectedAtrr.get(property.getName());
            if (fieldRefAttrs != null) {
                defaultF7SelectFields.addAll(keysRefBdSelectedAtrr.get(property.getName()));
            }
        }
        return defaultF7SelectFields;
    }

    /**
     * Records one source condition per value: the bill under "data" and the value's keys under
     * "val", leaving out $bdSplit. Person fields rename each key to the matching person
     * main-property field. The list goes to beforeQueryRefBd plugins.
     */
    private void addSourceCondition(ImportBillData billData, JSONObject rowJson, JSONObject valueJson, BaseDataWrapping baseDataWrapping) {
        Map<String, Object> map = Maps.newHashMapWithExpectedSize(3);
        map.put("data", billData);
        Map<String, Object> conditionValues = Maps.newHashMapWithExpectedSize(3);
        for (Map.Entry<String, Object> valueEntry : valueJson.entrySet()) {
            String key = valueEntry.getKey();
            if (!"$bdSplit".equals(key)) {
                if (baseDataWrapping.isHRPersonProp()) {
                    // 人员字段换成人员主属性中对应的字段
                    Map<String, Object> hrPersonMainProp = MethodUtil.getHRPersonMainProp(baseDataWrapping.getBaseDataEntityNum());
                    key = (String) hrPersonMainProp.get(key);
                }
                conditionValues.put(key, valueEntry.getValue());
            }
        }
        map.put("val", conditionValues);

        baseDataWrapping.getSourceCondition().add(map);
    }

    /**
     * Defaults are keyed by entity. Inside, the key equal to the entity name holds header
     * defaults, and the other keys hold defaults for entry rows. Map.putAll makes defaults
     * overwrite any value already present under the same key.
     */
    @ExcludeFromJacocoGeneratedReport
    private void handleDefValue(JSONObject tplFieldDefValue, String key, JSONObject value) {
        // 模版默认值和基础资料融合
        JSONObject fieldDefMap = tplFieldDefValue.getJSONObject(key);
        if (fieldDefMap == null || value == null) {
            return;
        }
        JSONObject headJson = fieldDefMap.getJSONObject(key);
        Object headDefaults = null;
        if (headJson != null) {
            value.putAll(headJson);
            // Header defaults are taken out so the loop below sees only entries, then put back
            // because the same default object is reused for every row.
            headDefaults = fieldDefMap.remove(key);
        }
        fieldDefMap.forEach((entryName, entryDefaults) -> {
            // A missing entry yields a fresh empty array that is not stored, so defaults reach
            // only entry rows already present.
            JSONArray entityJson = (JSONArray) value.getOrDefault(entryName, new JSONArray());
            entityJson.forEach(json -> ((JSONObject) json).putAll((Map) entryDefaults));
        });
        if (headDefaults != null) {
            // 还原移除的表头默认值
            fieldDefMap.put(key, headDefaults);
        }
    }


    /**
     * 基础资料数据中心对主业务组织的影响
     *
     * @param billDataList
     * @param baseDataContainer
     * @param importContext
     * @param importLog
     */
    @ExcludeFromJacocoGeneratedReport
    private void checkBaseDataCtrlOrg(List<ImportBillData> billDataList, BaseDataContainer baseDataContainer,
                                      ImportContext importContext, ImportLog importLog) {
        // Skipped for new and delete templates; only update rows can change a main org.
        String importtype = importContext.getTpl().getString("importtype");
        if ("new".equalsIgnoreCase(importtype) || "delete".equalsIgnoreCase(importtype)) {
            return;
        }
        Map<Object, DynamicObject> map = Maps.newHashMapWithExpectedSize(baseDataCtrl.size());
        // The main entity type comes from the first row and is used for every row.
        MainEntityType entityType = MetadataServiceHelper.getDataEntityType(billDataList.get(0).getMainEntityId());
        // In serial mode existing records are re-read here for the update rows of controlled
        // entities, keyed by primary key. Otherwise the map cached by handleDataOpType is reused.
        if (importContext.isSerialModel()) {
            Map<String, List<ImportBillData>> entityGroupMap = billDataList.stream().filter(x -> "update".equalsIgnoreCase(x.getOpType())).collect(Collectors.groupingBy(item -> item.getMainEntityId(), Collectors.toList()));
            for (Iterator<Map.Entry<String, List<ImportBillData>>> iterator = entityGroupMap.entrySet().iterator(); iterator.hasNext(); ) {
                Map.Entry<String, List<ImportBillData>> next = iterator.next();
                if (BaseDataServiceHelper.checkBaseDataCtrl(next.getKey())) {
                    List<ImportBillData> entityBillDatas = next.getValue();
                    List<Object> ids = entityBillDatas.stream().map(de -> de.getPkId()).collect(Collectors.toList());
                    HRBaseServiceHelper helper = new HRBaseServiceHelper(entityBillDatas.get(0).getMainEntityId());
                    DynamicObject[] dynamicObjects = helper.queryOriginalArray("id," + entityType.getMainOrg() + ".id", new QFilter[] { new QFilter("id", "in", ids) });
                    map.putAll(Arrays.stream(dynamicObjects).collect(Collectors.toMap(dy -> dy.getPkValue(), dy -> dy)));
                }
            }

        } else {
            map = baseDataContainer.getExistsEntityDyMap();
        }

        // 数据库中已有的数据
        Map<Object, DynamicObject> finalMap = map;
        billDataList.forEach(billData -> {
            // Only update rows of controlled entities are compared.
            if (!BaseDataServiceHelper.checkBaseDataCtrl(billData.getMainEntityId()) || !"update".equalsIgnoreCase(billData.getOpType())) {
                return;
            }
            DynamicObject dy = finalMap.get(billData.getPkId());
            JSONObject mainEntityJson = billData.getData().getJSONObject(billData.getMainEntityId());
            JSONObject orgObject = mainEntityJson.getJSONObject(entityType.getMainOrg());
            // With no main org in the row or no stored record, there is nothing to compare.
            if (orgObject == null || dy == null) {
                return;
            }

            // 主业务组织被修改时报错
            long oldMainOrgId = dy.getLong(entityType.getMainOrg() + ".id");
            Long newMainOrgId = orgObject.getLong("id");
            // newMainOrgId is the id written by the check pass, and null means the org was not
            // resolved. The comparison unboxes, so equal ids compare equal. A change writes error
            // type 26 on the main-org cell, showing the value as entered.
            if (newMainOrgId != null && newMainOrgId != oldMainOrgId) {
                DynamicObject fieldDy = importContext.getTplFieldConfig()
                        .get(billData.getMainEntityId()).get(entityType.getMainOrg());
                Map<String, Object> bdFieldMainPropName = importContext
                        .getEntityBdFieldMainPropName().get(billData.getMainEntityId()).get(entityType.getMainOrg());
                String baseDataFormat = fieldDy.getString("imptattr");
                String fieldKey = DataValidateServiceHelper.getFieldKey(entityType.getMainOrg(), baseDataFormat, bdFieldMainPropName);
                String cellIndex = getCellIndex(fieldKey, billData.getMainEntityId());
                Object putWhereKey = this.getPutWhereKey(orgObject, baseDataFormat, bdFieldMainPropName);

                DataValidateServiceHelper.writeRowErrorLog(26, importLog, billData.getSheetName(),
                        billData.getStartIndex(), billData.getEndIndex(), billData.getStartIndex(), cellIndex,
                        getCellName(cellIndex, billData.getMainEntityId()), putWhereKey);
            }
        });
    }
}
