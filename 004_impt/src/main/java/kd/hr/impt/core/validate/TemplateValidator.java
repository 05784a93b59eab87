/*
 * Checks an uploaded import workbook against its template configuration before any data is
 * imported. validate first rejects a template that is missing, disabled, bound to the wrong entity
 * or outside the user's scope. It then derives lookup maps from the template's tree entries and
 * entity relations, and passes them with the plugin ignore lists to validateRowData once per
 * sheet. Each sheet is read by row index: row 0 holds the entity of each column and row 3 holds
 * the field keys. Every sheet appends error codes to one shared StringBuilder through addErrMsg.
 * Plugins get a before hook that can exempt fields and an after hook that sees the collected sheet
 * fields and may replace the final message.
 */
package kd.hr.impt.core.validate;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hies.business.TemplateApplyScopeServiceHelper;
import kd.hr.hies.common.util.HIESUtil;
import kd.hr.impt.common.plugin.AfterTemplateValidateEventArgs;
import kd.hr.impt.common.plugin.BeforeTemplateValidateEventArgs;
import kd.hr.impt.common.plugin.HRImpPluginEngine;
import kd.hr.impt.common.plugin.HRImportPlugin;
import kd.hr.impt.common.util.ImportUtil;

import org.apache.commons.lang3.StringUtils;
import org.springframework.util.MultiValueMap;

public class TemplateValidator extends AbstractTemplateValidator {

    private static final Log LOGGER = LogFactory.getLog(TemplateValidator.class);

    /**
     * templateNumber is the argument of template-level error messages and the number matched in
     * the user scope query.
     */
    private final String templateNumber;
    private final String firstSheetName;
    private final String pageMainEntityNum;
    /**
     * Plugins and extParam are used only to build and fire the before and after validation events.
     */
    private List<HRImportPlugin> templatePlugins;
    private String extParam;
    /**
     * tpl supplies the per-entity field configuration and the local-upload check, while the tplDy
     * argument of validate drives every other rule.
     */
    private DynamicObject tpl;

    public TemplateValidator(String firstSheetName, String templateNumber,
                             List<HRImportPlugin> templatePlugins, String extParam, DynamicObject tpl, String pageMainEntityNum) {
        this.firstSheetName = firstSheetName;
        this.templateNumber = templateNumber;
        this.templatePlugins = templatePlugins;
        this.extParam = extParam;
        this.tpl = tpl;
        this.pageMainEntityNum = pageMainEntityNum;
    }

    @ExcludeFromJacocoGeneratedReport
    public String validate(MultiValueMap<String, Map<Integer, String>> data, DynamicObject tplDy) {
        LOGGER.info("TemplateValidator.validate(),data:{}", data.toString());
        StringBuilder errMsg = new StringBuilder();
        List<String> errInfo;
        // Template-level failures return the first hit as the only message, checked in this order:
        // missing, disabled, entity mismatch, out of scope.
        if (tplDy == null) {
            errInfo = Lists.newArrayList();
            errInfo.add(templateNumber);
            addErrMsg("0", errMsg, firstSheetName, 1, errInfo);
            return errMsg.toString();
        }
        if (!tplDy.getBoolean("enable")) {
            errInfo = Lists.newArrayList();
            errInfo.add(templateNumber);
            addErrMsg("-6", errMsg, firstSheetName, 1, errInfo);
            return errMsg.toString();
        }

        Map<String, Map<String, DynamicObject>> tplFieldConfig = ImportUtil.getTplFieldConfig(tpl);
        // The match against the page's main entity is case-sensitive here, unlike the per-sheet
        // main-entity comparison in validateRowData.
        if (!pageMainEntityNum.equals(tplDy.getString("entity.number"))) {
            errInfo = Lists.newArrayList();
            errInfo.add(templateNumber);
            addErrMsg("-3", errMsg, "", 0, errInfo);
            return errMsg.toString();
        }
        // A null filter skips the scope check entirely; otherwise a hies_diaetplconf row with this
        // number must pass the filter, else code -4 is returned.
        QFilter qFilter = TemplateApplyScopeServiceHelper.getCurrentUserTemplate();
        if (qFilter != null) {
            DynamicObject dynamicObject = HRBaseServiceHelper.create("hies_diaetplconf").queryOriginalOne(
                    "id", qFilter.and(new QFilter("number", "=", templateNumber)));
            if (dynamicObject == null) {
                errInfo = Lists.newArrayList();
                errInfo.add(templateNumber);
                addErrMsg("-4", errMsg, "", 0, errInfo);
                return errMsg.toString();
            }
        }
        // fieldentity
        DynamicObjectCollection fieldEntryCollection = tplDy.getDynamicObjectCollection("tpltreeentryentity");
        // Tree entries are indexed by id so that a child's pid can be resolved to its parent's
        // fieldnumber; entries without a fieldnumber are left out and duplicate ids keep the first
        // value.
        Map<Long, String> idToField = fieldEntryCollection.stream()
                .filter(field -> StringUtils.isNotBlank(field.getString("fieldnumber")))
                .collect(Collectors.toMap(dy -> dy.getLong("id"), dy -> dy.getString("fieldnumber"), (k1, k2) -> k1));
        // childEntityNum  to pidfield
        Map<String, Set<String>> entityToNonField = fieldEntryCollection.stream()
                .filter(field -> field.getBoolean("isfield") && field.getBoolean("isimport"))
                .collect(Collectors.groupingBy(dy -> dy.getString("childentity"), Collectors.mapping(nonFieldDy ->
                        idToField.getOrDefault(nonFieldDy.getLong("pid"), nonFieldDy.getString("childentity")), Collectors.toSet())));
        // entityToNonField maps each child entity to the parent fieldnumbers of its imported field
        // entries, falling back to the child entity number when the pid has no fieldnumber; for
        // example an entry with childentity B and pid 7, where entry 7 has fieldnumber p, puts p
        // into B's set.
        LOGGER.info("TemplateValidator.validate(),entityToNonField:{}", entityToNonField);
        // 查询实体下必录的非字段
        Map<String, Set<String>> entityToMustFillNonField = fieldEntryCollection.stream()
                .filter(field -> field.getBoolean("isfield") && field.getBoolean("isimport") && field.getBoolean("ismustinput"))
                .collect(Collectors.groupingBy(dy -> dy.getString("childentity"), Collectors.mapping(nonFieldDy ->
                        idToField.getOrDefault(nonFieldDy.getLong("pid"), nonFieldDy.getString("childentity")), Collectors.toSet())));
        // entityToMustFillNonField is built the same way from entries that are also mustinput;
        // validateRowData removes items from these sets in place.
        LOGGER.info("TemplateValidator.validate(),entityToMustFillNonField:{}", entityToMustFillNonField);
        // entityToFields groups every field entry by child entity regardless of isimport, so
        // callers filter on isimport and ismustinput themselves.
        Map<String, List<DynamicObject>> entityToFields = fieldEntryCollection.stream()
                .filter(field -> field.getBoolean("isfield"))
                .collect(Collectors.groupingBy(dy -> dy.getString("childentity")));
        // relation field based on main entity
        DynamicObjectCollection entityRelationCollection = tplDy.getDynamicObjectCollection("entityrelation");
        // left and right of relation
        Set<String> relationFieldList = Sets.newHashSetWithExpectedSize(entityRelationCollection.size() * 2);
        // Both sides of every relation go into one set, so a prop named by several relations is
        // checked once; the grouping below keys each by the text before its first dot, e.g. B.p
        // goes under B.
        entityRelationCollection.forEach(dy -> {
            if (!StringUtils.isBlank(dy.getString("relationleftprop"))) {
                relationFieldList.add(dy.getString("relationleftprop"));
            }
            if (!StringUtils.isBlank(dy.getString("relationrightprop"))) {
                relationFieldList.add(dy.getString("relationrightprop"));
            }
        });
        // group by entity number
        Map<String, List<String>> relationFieldGroup = relationFieldList.stream()
                .collect(Collectors.groupingBy(key -> key.substring(0, key.indexOf('.'))));
        // 校验事件 插件
        Map<String, List<String>> ignoreValidateMap = fireBeforeTemplateValidationEvent();

        // 存储插件需要的实体以及字段，用于模板校验之后需要设置的缓存
        Map<String, Collection<String>> entityFields = Maps.newHashMapWithExpectedSize(6);
        // Every sheet is validated even after an earlier one has failed, so errMsg can hold errors
        // from several sheets.
        for (Map.Entry<String, List<Map<Integer, String>>> sheetDatas : data.entrySet()) {
            validateRowData(tplDy, errMsg, entityToNonField, entityToMustFillNonField, entityToFields, relationFieldGroup,
                    sheetDatas, ignoreValidateMap, entityFields, tplFieldConfig);
        }
        // Whatever message the plugins leave on the after event is returned, so a plugin can
        // rewrite or clear the collected errors.
        return fireAfterTemplateValidateEvent(entityFields, errMsg.toString());
    }

    @ExcludeFromJacocoGeneratedReport
    private void validateRowData(DynamicObject tplDy, StringBuilder errMsg,
                                 Map<String, Set<String>> entityToNonField,
                                 Map<String, Set<String>> entityToMustFillNonField,
                                 Map<String, List<DynamicObject>> entityToFields,
                                 Map<String, List<String>> relationFieldGroup,
                                 Map.Entry<String, List<Map<Integer, String>>> sheetDatas,
                                 Map<String, List<String>> ignoreValidateMap,
                                 Map<String, Collection<String>> entityFields,
                                 Map<String, Map<String, DynamicObject>> tplFieldConfig) {
        // This one errInfo list is passed to every addErrMsg call of the sheet, in check order.
        List<String> errInfo = Lists.newArrayList();
        String sheetName = sheetDatas.getKey();
        List<Map<Integer, String>> sheetData = sheetDatas.getValue();
        // Row 0 holds the entity of each column; after sorting by column, the first entity is
        // taken as the sheet entity.
        Map<Integer, String> curSheetEntityMap = sheetData.get(0);
        List<String> curSheetEntityList = getCurSheetEntityList(curSheetEntityMap);
        LOGGER.info("TemplateValidator.validateRowData(),curSheetEntityList:{}", curSheetEntityList);

        // 当前列的实体
        String curEntityNumber = curSheetEntityList.get(0);
        // 当前sheet的实体是否为模板主实体
        boolean isFirstEntity = curEntityNumber.equalsIgnoreCase(tplDy.getString("entity.number"));
        // Row 3 holds the field keys, so a sheet with fewer than four rows gets code -2 and no
        // further checks; the row argument is 6 on the main-entity sheet and 5 elsewhere, matching
        // where data starts.
        if (sheetData.size() < 4) {
            errInfo.add(sheetName);
            addErrMsg("-2", errMsg, sheetName, isFirstEntity ? 6 : 5, errInfo);
            return;
        }
        // 当前列的字段
        Collection<String> sheetFieldCollection = sheetData.get(3).values();
        // 插件扩展缓存
        entityFields.put(curEntityNumber, sheetFieldCollection);
        // Plugin-exempted fields skip only the field-selection check. The line above records this
        // sheet's field keys for the after event, and a later sheet of the same entity replaces
        // them.
        List<String> ignoreValidateList = ignoreValidateMap.getOrDefault(curEntityNumber, new ArrayList<>());
        // Local-upload templates skip the field-selection check in both branches.
        boolean isLocalTemplate = "localupload".equalsIgnoreCase(tpl.getString("tplgenmode"));
        // MESS templates mix several entities in one sheet and are checked segment by segment in
        // the else branch; all other templates treat the sheet as one entity.
        if (!"MESS".equalsIgnoreCase(tplDy.getString("entitytype"))) {
            // 实体校验
            Set<String> nonFields = entityToNonField.get(curEntityNumber);
            // Every column entity must be in the sheet entity's non-field set; when that set is
            // missing, every column counts as unknown.
            curSheetEntityList.forEach(entityNum -> {
                // 空的实体
                if (nonFields == null || !nonFields.contains(entityNum)) {
                    errInfo.add(entityNum);
                }
            });
            // Unknown entities end this sheet's checks once code 1 is recorded.
            boolean hasUnknownEntity = errInfo.size() > 0;
            addErrMsg("1", errMsg, sheetName, isFirstEntity ? 2 : 1, errInfo);
            if (hasUnknownEntity) return;
            // 非字段必填
            if (entityToMustFillNonField.get(curEntityNumber) != null && !curSheetEntityList.containsAll(entityToMustFillNonField.get(curEntityNumber))) {
                // Present entities are removed so only the missing must-fill entries are reported
                // under code 11; this edits the set stored in entityToMustFillNonField.
                entityToMustFillNonField.get(curEntityNumber).removeAll(curSheetEntityList);
                addErrMsg("11", errMsg, sheetName, isFirstEntity ? 2 : 1, entityToMustFillNonField.get(curEntityNumber));
                return;
            }
            // 必填项校验
            MainEntityType mainType = EntityMetadataCache.getDataEntityType(curEntityNumber);
            Map<String, IDataEntityProperty> allFields = mainType.getAllFields();
            // Basedata and multi-basedata properties are handed to hasReversalContains in the
            // field-selection check.
            List<IDataEntityProperty> bdFields = allFields.values().stream()
                    .filter(entityField -> entityField instanceof BasedataProp || entityField instanceof MulBasedataProp)
                    .collect(Collectors.toList());
            // Each imported must-input field is tested with the suffix getFieldSuffix derives from
            // its imptattr and property; when hasMustFillFieldContains returns true, the field
            // number, suffix and display name in full-width brackets go under code 2.
            if (entityToFields.get(curEntityNumber) != null) {
                entityToFields.get(curEntityNumber).stream()
                        .filter(dy -> dy.getBoolean("ismustinput") && dy.getBoolean("isimport"))
                        .forEach(mustInputFieldDy -> {
                            String mustInputField = mustInputFieldDy.getString("fieldnumber");
                            IDataEntityProperty fieldProp = allFields.get(mustInputField);
                            String bdFormat = mustInputFieldDy.getString("imptattr");
                            String fieldSuffix = getFieldSuffix(bdFormat, fieldProp);
                            if (hasMustFillFieldContains(fieldSuffix, sheetFieldCollection, mustInputField)) {
                                String mustInputFieldName = fieldProp.getDisplayName().getLocaleValue();
                                errInfo.add(mustInputField.concat(fieldSuffix).concat("（").concat(mustInputFieldName).concat("）"));
                            }
                        });
                addErrMsg("2", errMsg, sheetName, isFirstEntity ? 5 : 4, errInfo);
            }
            // 字段选择校验 (非本地上传的) ,是否是标准字段
            List<String> importFieldList = getImportFieldsList(entityToFields, curEntityNumber);
            // A null list means the template has no field entries for this entity, and the check
            // is skipped.
            if (null != importFieldList && !isLocalTemplate) {
                sheetFieldCollection.forEach(field -> {
                    if (ignoreValidateList.contains(field)) {
                        return;
                    }
                    //尝试提取bdFormat字段
                    String bdFormat = "";
                    // The config entry is looked up by ImportUtil.getLevelOneKey of the column
                    // key; when none matches, bdFormat stays empty.
                    DynamicObject fieldDy = tplFieldConfig.get(curEntityNumber).get(ImportUtil.getLevelOneKey(field));
                    if (fieldDy != null) {
                        bdFormat = fieldDy.getString("imptattr");
                    }
                    // A true result from hasReversalContains reports the column key under code 3.
                    if (hasReversalContains(nonFields, bdFields, bdFormat, importFieldList, field)) {
                        errInfo.add(field);
                    }
                });
                addErrMsg("3", errMsg, sheetName, isFirstEntity ? 5 : 4, errInfo);
            }
            // 关联字段校验
            List<String> relationField = relationFieldGroup.get(curEntityNumber);
            if (null != relationField) {
                relationField.forEach(field -> {
                    // The entity prefix is stripped, e.g. B.p becomes p, the form used by
                    // allFields and by the sheet's field row.
                    String relationFieldKey = field.replaceFirst(curEntityNumber + ".", "");
                    IDataEntityProperty fieldProp = allFields.get(relationFieldKey);
                    //尝试提取bdFormat字段
                    String bdFormat = "";
                    DynamicObject fieldDy = tplFieldConfig.get(curEntityNumber).get(ImportUtil.getLevelOneKey(field));
                    if (fieldDy != null) {
                        bdFormat = fieldDy.getString("imptattr");
                    }
                    String fieldSuffix = getFieldSuffix(bdFormat, fieldProp);
                    if (hasMustFillFieldContains(fieldSuffix, sheetFieldCollection, relationFieldKey)) {
                        // A relation prop missing from the entity metadata is reported by key
                        // alone, otherwise with its display name.
                        if (allFields.get(relationFieldKey) == null) {
                            errInfo.add(relationFieldKey);
                        } else {
                            String mustInputFieldName = allFields.get(relationFieldKey).getDisplayName().getLocaleValue();
                            errInfo.add(relationFieldKey.concat("（").concat(mustInputFieldName).concat("）"));
                        }
                    }
                });
            }
            addErrMsg("4", errMsg, sheetName, isFirstEntity ? 5 : 4, errInfo);
        } else {
            // 消息导入：按列中的非字段实体分段校验

            List<String> missingMustFillNonFields = Lists.newArrayListWithExpectedSize(16);
            // tempEntityNumber tracks the segment entity the walk is in, starting with the sheet
            // entity. For example, with columns A, p, B, q where A and B are keys of
            // entityToNonField and B's set holds q, A and B open segments and q is accepted under
            // B; p is accepted only if A's set holds it.
            String tempEntityNumber = curEntityNumber;
            for (String entityNum : curSheetEntityList) {
                // A column whose entity is a key opens a new segment and adds that entity's
                // must-fill non-fields to the pending list, minus the entity itself; List.remove
                // drops only one occurrence.
                if (entityToNonField.containsKey(entityNum)) {
                    // 遇到非字段实体，记录其必填的非字段
                    tempEntityNumber = entityNum;
                    Set<String> mustFillNonFields = entityToMustFillNonField.get(entityNum);
                    if (mustFillNonFields != null) {
                        missingMustFillNonFields.addAll(mustFillNonFields);
                    }
                    missingMustFillNonFields.remove(entityNum);
                    continue;
                }
                // 属于当前非字段实体下的非字段
                if (entityToNonField.get(tempEntityNumber) != null && entityToNonField.get(tempEntityNumber).contains(entityNum)) {
                    // 如果是非字段,则跳过
                    missingMustFillNonFields.remove(entityNum);
                    continue;
                }
                // A column that neither opens a segment nor belongs to the current segment's set
                // is unknown.
                errInfo.add(entityNum);
            }
            boolean hasUnknownEntity = errInfo.size() > 0;
            // Here the unknown-entity error always uses row 2, whether or not this is the main
            // sheet.
            addErrMsg("1", errMsg, sheetName, 2, errInfo);
            if (hasUnknownEntity) return;
            // Must-fill non-fields never seen in their segment are reported under code 11, which
            // stops the sheet.
            if (missingMustFillNonFields.size() > 0) {
                addErrMsg("11", errMsg, sheetName, isFirstEntity ? 2 : 1, missingMustFillNonFields);
                return;
            }
            Map<String, Set<String>> importFieldsMap = getImportFieldsMap(entityToNonField, sheetData, curSheetEntityMap, curEntityNumber);
            // 必填项
            entityToFields.forEach((key, value) -> {
                // Required fields are checked for every entity in the template, not only those on
                // this sheet, against that entity's segment keys; importFieldsMap.get(key) is null
                // for an entity with no segment.
                MainEntityType mainType = EntityMetadataCache.getDataEntityType(key);
                Map<String, IDataEntityProperty> allFields = mainType.getAllFields();
                value.stream()
                        .filter(dy -> dy.getBoolean("ismustinput") && dy.getBoolean("isimport"))
                        .forEach(field -> {
                            String mustInputField = field.getString("fieldnumber");
                            IDataEntityProperty fieldProp = allFields.get(mustInputField);
                            String bdFormat = field.getString("imptattr");
                            String fieldSuffix = getFieldSuffix(bdFormat, fieldProp);
                            if (hasMustFillFieldContains(fieldSuffix, importFieldsMap.get(key), mustInputField)) {
                                errInfo.add(mustInputField);
                            }
                        });
            });
            addErrMsg("2", errMsg, sheetName, 5, errInfo);
            // 字段选择校验 (非本地上传的) ,是否是标准字段
            importFieldsMap.forEach((key, value) -> {
                // Segments of entities without a non-field set, and all local-upload templates,
                // are skipped.
                if (entityToNonField.get(key) == null || isLocalTemplate) {
                    return;
                }
                // getBDFields supplies the basedata properties of the segment's own entity,
                // replacing the single-entity list of the other branch.
                List<IDataEntityProperty> bdFields = getBDFields(key);
                List<String> importFieldList = getImportFieldsList(entityToFields, key);
                if (importFieldList == null) {
                    return;
                }
                value.forEach(field -> {
                    if (ignoreValidateList.contains(field)) {
                        return;
                    }
                    //尝试提取bdFormat字段
                    String bdFormat = "";
                    DynamicObject fieldDy = tplFieldConfig.get(key).get(ImportUtil.getLevelOneKey(field));
                    if (fieldDy != null) {
                        bdFormat = fieldDy.getString("imptattr");
                    }
                    if (hasReversalContains(entityToNonField.get(key), bdFields, bdFormat, importFieldList, field)) {
                        errInfo.add(field);
                    }
                });
            });
            addErrMsg("3", errMsg, sheetName, 5, errInfo);
            // 关联字段校验
            relationFieldGroup.forEach((key, value) ->
                    value.forEach(field -> {
                        // A relation prop is reported under code 4 only when its entity has a
                        // segment on this sheet and that segment lacks the unprefixed key;
                        // entities without a segment are not checked.
                        if (importFieldsMap.get(key) != null && !importFieldsMap.get(key).contains(field.replaceFirst(key + ".", ""))) {
                            errInfo.add(field);
                        }
                    }));
            addErrMsg("4", errMsg, sheetName, 5, errInfo);
        }
        // firstDataRowNum is the index of the first data row: 6 on the main-entity sheet, 5
        // elsewhere.
        int firstDataRowNum = isFirstEntity ? 6 : 5;
        // Only the main-entity sheet checks for data, and only while errMsg is blank, including
        // errors from earlier sheets. For example, a main sheet with 6 rows has size <= 6 and gets
        // -1, as does one whose rows from index 6 on are all empty maps.
        if (isFirstEntity && StringUtils.isBlank(errMsg) && (sheetData.size() <= firstDataRowNum
                || sheetData.subList(firstDataRowNum, sheetData.size()).stream().noneMatch(map -> map.size() > 0))) {
            errInfo.add("error");
            addErrMsg("-1", errMsg, sheetName, 0, errInfo);
        }
    }

    /**
     * Returns null, not an empty list, when the template has no field entries for the entity,
     * which callers use to skip the field-selection check; otherwise returns the fieldnumbers of
     * the imported entries.
     */
    private List<String> getImportFieldsList(Map<String, List<DynamicObject>> entityToFields, String curEntityNumber) {
        if (entityToFields.get(curEntityNumber) == null) {
            return null;
        }
        return entityToFields.get(curEntityNumber).stream()
                .filter(dy -> dy.getBoolean("isimport"))
                .map(field -> field.getString("fieldnumber"))
                .collect(Collectors.toList());
    }

    /**
     * Builds the entity list in column order by sorting the entries by column index before
     * reducing each value with HIESUtil.getSplitValue; a null row yields an empty list.
     */
    private List<String> getCurSheetEntityList(Map<Integer, String> curSheetEntityMap) {
        if (curSheetEntityMap == null) {
            return new ArrayList<>();
        }
        // 将map按key排序
        List<Map.Entry<Integer, String>> toSort = new ArrayList<>(curSheetEntityMap.entrySet());
        toSort.sort(Map.Entry.comparingByKey());
        // 当前列的实体信息
        List<String> curSheetEntityList = Lists.newArrayListWithCapacity(curSheetEntityMap.size());
        for (Map.Entry<Integer, String> entry : toSort) {
            curSheetEntityList.add(HIESUtil.getSplitValue(entry.getValue()));
        }
        return curSheetEntityList;
    }

    /**
     * Splits the columns into entity segments and returns each segment's field keys from row 3,
     * with the column count read from row 5, column 0. A column whose entity is a key of
     * entityToNonField starts a new segment, and other columns join the current one. For example,
     * with entities A, p, B, q and keys A and B, A maps to the fields of columns 0 and 1 and B to
     * those of columns 2 and 3.
     */
    @ExcludeFromJacocoGeneratedReport
    private Map<String, Set<String>> getImportFieldsMap(Map<String, Set<String>> entityToNonField, List<Map<Integer, String>> sheetData, Map<Integer, String> curSheetEntityMap, String curEntityNumber) {
        Map<Integer, String> sheetFieldRowData = sheetData.get(3);
        int colCount = Integer.parseInt(sheetData.get(5).get(0));
        Map<String, List<Integer>> entityToColIndex = new HashMap<>();
        // 当前的colIndex
        List<Integer> colIndexRange = new ArrayList<>(colCount);
        String lastEntity = curEntityNumber;
        for (int colIndex = 0; colIndex < colCount; colIndex++) {
            String curEntityNum = HIESUtil.getSplitValue(curSheetEntityMap.get(colIndex));
            // 遇到非字段实体，开始新的列范围
            if (entityToNonField.containsKey(curEntityNum)) {
                // Stores the closing segment's columns; a later put for the same entity replaces
                // the earlier range.
                entityToColIndex.put(lastEntity, colIndexRange);
                lastEntity = curEntityNum;
                colIndexRange = new ArrayList<>(colCount - colIndex);
            }
            colIndexRange.add(colIndex);
        }
        // The last open segment is stored after the loop.
        entityToColIndex.put(lastEntity, colIndexRange);
        Map<String, Set<String>> importFieldsMap = new HashMap<>();
        entityToColIndex.forEach((key, value) -> {
            Set<String> set = new HashSet<>();
            value.forEach(colIndex -> set.add(sheetFieldRowData.get(colIndex)));
            // Columns with no field key add null, which is dropped here.
            set.remove(null);
            importFieldsMap.put(key, set);
        });
        return importFieldsMap;
    }

    // 校验事件 插件
    private Map<String, List<String>> fireBeforeTemplateValidationEvent() {
        // Plugins fill the ignore map with field keys to exempt, per entity; a null map becomes
        // empty so callers can use getOrDefault.
        BeforeTemplateValidateEventArgs args = new BeforeTemplateValidateEventArgs(extParam);
        HRImpPluginEngine.fireImptPluginEvent(templatePlugins, "beforeTemplateValidate", args);
        return args.getIgnoreValidateMap() == null ? new HashMap<>() : args.getIgnoreValidateMap();
    }

    // 如果有插件,将模板字段缓存
    private String fireAfterTemplateValidateEvent(Map<String, Collection<String>> entityFields, String errorMsg) {
        AfterTemplateValidateEventArgs args = new AfterTemplateValidateEventArgs(extParam);
        args.setEntityFields(entityFields);
        args.setErrorMsg(errorMsg);
        HRImpPluginEngine.fireImptPluginEvent(templatePlugins, "afterTemplateValidate", args);
        return args.getErrorMsg();
    }
}
