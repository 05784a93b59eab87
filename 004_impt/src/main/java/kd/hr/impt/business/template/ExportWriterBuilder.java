/*
 * Builds, from an import/export template record, one ExportHeaderWriterFormat per entity: the main
 * entity first, then each related entity in the order of the template's entity relations. The
 * writer describes that entity's Excel header columns. build groups the template tree rows by
 * child entity into per-entity field sets and custom-field lists. For each entity it then calls
 * parse, which walks the entity's properties, recursing into entries, and records on the writer
 * each chosen column's key, caption, input type, description, dropdown values and F7 basedata
 * sheet. Dropdown and sheet values come from getBaseDataFromDB, which queries the referenced
 * basedata through a permission filter and lets user import or export plugins change the filters
 * and the rows; export plugin classes are reached by reflection. mapParam is shared state: build
 * writes tmpltype and entityRightAppPkId into it, and getBaseDataFromDB reads them back during
 * parse.
 */
package kd.hr.impt.business.template;

import com.google.common.collect.Maps;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicLocaleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.AdminDivisionProp;
import kd.bos.entity.property.AttachmentProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.IBasedataField;
import kd.bos.entity.property.IFieldHandle;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.LargeTextProp;
import kd.bos.entity.property.LinkEntryProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MulComboProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.PKFieldProp;
import kd.bos.entity.property.SubEntryProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.property.TimeProp;
import kd.bos.entity.property.VarcharProp;
import kd.bos.exception.KDBizException;
import kd.bos.ext.hr.metadata.prop.IQueryProp;
import kd.bos.form.field.ComboItem;
import kd.bos.inte.api.EnabledLang;
import kd.bos.inte.api.IInteService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.ControlAp;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.param.ParameterReader;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.service.ServiceFactory;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hies.business.export.ExportHeaderWriterFormat;
import kd.hr.hies.business.export.F7BdWriteFormat;
import kd.hr.hies.common.dto.AbstractEventArgs;
import kd.hr.hies.common.enu.OprType;
import kd.hr.hies.common.plugin.BaseAfterQueryRefBdEventArgs;
import kd.hr.hies.common.plugin.BaseBeforeQueryRefBdEventArgs;
import kd.hr.hies.common.util.ExcelStyleUtil;
import kd.hr.hies.common.util.MethodUtil;
import kd.hr.hies.common.util.TemplateExportAttrUtil;
import kd.hr.impt.business.ImportServiceHelper;
import kd.hr.impt.common.plugin.AfterQueryRefBdEventArgs;
import kd.hr.impt.common.plugin.BeforeQueryRefBdEventArgs;
import kd.hr.impt.common.plugin.HRImpPluginEngine;
import kd.hr.impt.common.plugin.HRImportPlugin;
import kd.hr.impt.core.validate.helper.DataValidateServiceHelper;

/**
 * 导出模板构建设置
 */
public class ExportWriterBuilder {

    public final static String BIZOBJECT = "bizobject";
    private final static String NUMBER = "number";
    private final static Log log = LogFactory.getLog(ExportWriterBuilder.class);
    /**
     * Keys of the result map that getBaseDataFromDB returns and that getSheetBaseData and
     * getTopBaseData read back; both sides must use these same constants.
     */
    private static final String BASEDATA_KEY_IS_HR_PERSON = "isHRPerson";
    private static final String BASEDATA_KEY_NUMBER_FIELD = "numberField";
    private static final String BASEDATA_KEY_NAME_FIELD = "nameField";
    private static final String BASEDATA_KEY_RESULT_DY_OBJS = "resultDyObjs";
    /**
     * Bill parameter key read by getFlexPropGroups for how many flex column groups a flex field
     * expands into.
     */
    private static final String FLEX_PROP_GROUPS="flexpropgroups";

    /**
     * Localized captions for the name, code and id sub-columns, used by codeToName, getDisplayName
     * and getDefaultFieldNameMap.
     */
    private String kdName = ResManager.loadKDString("名称", "ExportWriterBuilder_0", "hrmp-hies-import", new Object[0]);
    private String kdCode = ResManager.loadKDString("编码", "ExportWriterBuilder_1", "hrmp-hies-import", new Object[0]);
    private String kdId = ResManager.loadKDString("内码", "ExportWriterBuilder_2", "hrmp-hies-import", new Object[0]);

    /**
     * Field initializers run in declaration order, so this map is built after the three captions
     * above are loaded; declared earlier, it would store null captions.
     */
    private Map<String, String> defaultFieldNameMap = getDefaultFieldNameMap();

    /**
     * 解释模板字段
     *
     * @param templateData  模板数据
     * @param sysparam      引入引出参数
     * @param mapParam      引入引出参数，同时写入模板类型及业务应用id
     * @return 各实体的导出表头格式
     */
    public List<ExportHeaderWriterFormat> build(DynamicObject templateData, DynamicObject sysparam, Map<String, Object> mapParam) {
        // entitytype is used only to pick the header row start of non-main entities below; the
        // main entity's name comes from the template's referenced entity id.
        String entitytype = templateData.getString("entitytype");
        String mainEntityName = templateData.getString("entity.id");
        // 存放每个实体的字段列表
        Map<String, Map<String, DynamicObject>> fieldSetMapping = Maps.newHashMapWithExpectedSize(6);
        // For each entity number, maps a parent field number (or the childentity value when the
        // parent has no field number) to the custom-field rows under it, in template order.
        Map<String, Map<String, List<DynamicObject>>> cusFieldMap = Maps.newHashMapWithExpectedSize(6);
        // Only TRUE is ever stored, and the later read uses containsKey, so presence of the key
        // alone marks an entity as having field import descriptions.
        Map<String, Boolean> entityHasFieldimportdesc = Maps.newHashMapWithExpectedSize(4);
        // acrossProps stays null and isQueryEntity stays false on this path, so parse's
        // cross-field handling is not entered from build.
        Map<String, Map<String, IDataEntityProperty>> acrossProps = null;
        boolean isQueryEntity = false;
        String tmpltype = templateData.getString("tmpltype");
        // Written into mapParam because getBaseDataFromDB reads it there to decide whether user
        // plugin query events fire.
        mapParam.put("tmpltype", tmpltype);
        // Only "IMPT" (any case) counts as an import template; every other value is handled as an
        // export template.
        boolean isForImport = "IMPT".equalsIgnoreCase(tmpltype);
        // importtype decides, in the loop below, whether entry id columns are pulled in
        // automatically for update modes.
        String importtype = templateData.getString("importtype");
        List<MainEntityType> entityTypes = new ArrayList<>();
        // Main entity type goes first, so formatlist keeps the main entity's writer at index 0.
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(mainEntityName);
        entityTypes.add(mainEntityType);
        DynamicObjectCollection entityrelation = templateData.getDynamicObjectCollection("entityrelation");
        // Each entity relation row adds its related entity type, so one writer is built per
        // related entity as well.
        for (DynamicObject child : entityrelation) {
            MainEntityType childEntityType = EntityMetadataCache.getDataEntityType(child.getString("rentity.id"));
            entityTypes.add(childEntityType);
        }

        {

            // Tree rows link to their parent through pid; a row with pid 0 is an entity root whose
            // fieldnumber is the entity number, the rest are field rows.
            DynamicObjectCollection templateEntry = templateData.getDynamicObjectCollection("tpltreeentryentity");
            // Rows whose fieldnumber ends with ".id" are entry id columns, such as
            // "entryentity.id".
            Stream<DynamicObject> fieldNumberRows = templateEntry.stream().filter(item -> item.getString("fieldnumber").endsWith(".id"));

            // Keyed by pid so a field row can find the id row of its own entry; Collectors.toMap
            // throws IllegalStateException if two ".id" rows share one pid.
            Map<Long, DynamicObject> entryIdRowsByPid =
                    fieldNumberRows.collect(Collectors.toMap(dy -> dy.getLong("pid"), dy -> dy));
            // Rows are grouped by the entity they belong to; groupingBy returns a HashMap, so
            // groups are visited in no set order.
            Map<String, List<DynamicObject>> rowsByChildEntity =
                    templateEntry.stream().collect(Collectors.groupingBy(item -> item.getString("childentity"), Collectors.toList()));
            // entityNumber is set when a group's pid 0 row is met; the fieldSet and cusFieldSet
            // created for the group are the map objects registered under it, so rows before or
            // after the root row land in the same maps.
            String entityNumber = "";
            for (Iterator<Map.Entry<String, List<DynamicObject>>> it = rowsByChildEntity.entrySet().iterator(); it.hasNext(); ) {
                Map<String, DynamicObject> fieldSet = new LinkedHashMap<>();
                Map<String, List<DynamicObject>> cusFieldSet = new LinkedHashMap<>();
                Map.Entry<String, List<DynamicObject>> next = it.next();
                // Guards the map put so each group records its description flag at most once.
                boolean hasFieldimportdesc = false;
                for (DynamicObject row : next.getValue()) {
                    String attr = row.getString("fieldnumber");
                    long pid = row.getLong("pid");
                    // Only non-root rows flagged isimport become fields; fieldSet is keyed by
                    // fieldnumber, so a repeated fieldnumber keeps the last row.
                    if (pid != 0 && row.getBoolean("isimport")) {
                        fieldSet.put(attr, row);
                        // A custom field row is also filed under its parent row's fieldnumber; the
                        // parent is searched only within the same childentity group, and without a
                        // parent the row stays only in fieldSet.
                        if (row.getBoolean("iscusfield")) {
                            Optional<DynamicObject> parentRow = next.getValue().stream().filter(x -> x.getLong("id") == row.getLong("pid")).findFirst();
                            if (parentRow.isPresent()) {
                                String parentFieldNumber = parentRow.get().getString("fieldnumber");
                                // A parent with an empty fieldnumber files the custom field under
                                // the group's childentity value instead.
                                if (StringUtils.isEmpty(parentFieldNumber)) {
                                    parentFieldNumber = next.getKey();
                                }
                                List<DynamicObject> cusFields = cusFieldSet.computeIfAbsent(parentFieldNumber, x -> new LinkedList<>());
                                cusFields.add(row);
                            }
                        }
                        if (!hasFieldimportdesc && StringUtils.isNotEmpty(row.getString("fieldimportdesc"))) {
                            hasFieldimportdesc = true;
                            entityHasFieldimportdesc.put(entityNumber, Boolean.TRUE);
                        }
                        // For update and updateandnew imports, an importable field under parent
                        // pid also pulls in that parent's ".id" row, even if the id row itself is
                        // not marked for import. The row is removed from entryIdRowsByPid, so the
                        // id column is added once per parent however many siblings are importable.
                        if ("update".equalsIgnoreCase(importtype) || "updateandnew".equalsIgnoreCase(importtype)) {
                            // Looks up the ".id" row of the entry this field belongs to, for
                            // example pid 7 finds "entryentity.id" whose pid is also 7.
                            DynamicObject entryIdRow = entryIdRowsByPid.get(pid);
                            if (entryIdRow != null) {
                                hasFieldimportdesc = true;
                                entityHasFieldimportdesc.put(entityNumber, Boolean.TRUE);
                                // The three-line hint is written into the row's own
                                // fieldimportdesc, so parse later picks it up as the id column's
                                // description.
                                StringBuilder builder = new StringBuilder(ResManager.loadKDString("1. 内码是匹配单据体或子单据体的唯一标识，用于确定数据的唯一性；",
                                        "ExportWriterBuilder_51", "hrmp-hies-import", new Object[0]));
                                builder.append('\n');
                                builder.append(ResManager.loadKDString("2. 若需要更新分录信息，则需要填写内码，新增分录，则不需填写；",
                                        "ExportWriterBuilder_52", "hrmp-hies-import", new Object[0]));
                                builder.append('\n');
                                builder.append(ResManager.loadKDString("3. 获取内码方式：使用“按引入模板引出”，则可引出分录的内码。",
                                        "ExportWriterBuilder_53", "hrmp-hies-import", new Object[0]));
                                entryIdRow.set("fieldimportdesc", builder.toString());
                                fieldSet.put(entryIdRow.getString("fieldnumber"), entryIdRow);
                                entryIdRowsByPid.remove(pid);
                            }
                        }
                    } else if (pid == 0) {
                        entityNumber = attr;
                        fieldSetMapping.put(entityNumber, fieldSet);
                        cusFieldMap.put(entityNumber, cusFieldSet);
                    }
                }
            }
        }

        // Enabled languages are loaded once and passed to parse, which turns each multi-language
        // field into one column per enabled language.
        List<EnabledLang> multiLangEnabledLang = ServiceFactory.getService(IInteService.class).getMultiLangEnabledLang();


        // One writer per entity type, in the same order as entityTypes.
        List<ExportHeaderWriterFormat> formatlist = new ArrayList<>(10);
        for (MainEntityType entityType : entityTypes) {
            // 多级实体，不考虑字段继承关系
            String entityName = entityType.getName();
            // Field control metadata supplies the display masks used as examples in date and time
            // column descriptions.
            Map<String, ControlAp<?>> fieldApMap = ExcelStyleUtil.getFieldControlApMap(entityName);
            // Every top-level writer starts at column 0; parse advances from there.
            ExportHeaderWriterFormat writer = new ExportHeaderWriterFormat(entityName, entityType.getDisplayName().toString(), 0);
            writer.setBelongEntityName(entityName);
            // The main entity's header starts at row 0; related entities start at row 1 only when
            // entitytype is "MESS", otherwise no row start is set here.
            if (entityName.equals(mainEntityName)) {
                writer.setMainEntity(true);
                writer.setRowStartIndex(0);
            } else {
                if ("MESS".equals(entitytype)) {
                    writer.setRowStartIndex(1);
                }
            }
            // True only if build saw a non-empty field import description or an auto-added entry
            // id row for this entity.
            writer.setHasFieldimportdesc(entityHasFieldimportdesc.containsKey(entityName));
            // Resolved per entity because the group count is a bill parameter of that entity.
            int flexGroups=getFlexPropGroups(entityName);
            String entityRightAppPkId = DataValidateServiceHelper.getBizAppId(entityName);  //获取业务应用id

            // Overwritten on each pass, so getBaseDataFromDB during this entity's parse reads this
            // entity's app id.
            mapParam.put("entityRightAppPkId", entityRightAppPkId);
            boolean isPreView = "preView".equalsIgnoreCase((String) mapParam.get("source"));
            // Outside preview, for the main entity only, a non-empty appId in mapParam replaces
            // the stored app id with that app's metadata id; the permission lookup below still
            // uses the local value.
            if (!isPreView && entityName.equalsIgnoreCase(mainEntityName)) {
                String appid = (String) mapParam.get("appId");
                if (StringUtils.isEmpty(appid)) {
                    mapParam.put("entityRightAppPkId", entityRightAppPkId);
                } else {
                    mapParam.put("entityRightAppPkId", AppMetadataCache.getAppInfo(appid).getId());
                }
            }
            log.info("ExportWriterBuilder_build,enitytName:{},entityRightAppPkId:{}", entityName, entityRightAppPkId);
            // Organization permission result for the entity; parse passes it into the basedata
            // query filters for dropdowns and F7 sheets.
            HasPermOrgResult hasPermOrg = ImportServiceHelper.getEntityHasPermOrg(entityName, entityRightAppPkId);

            Map<String, DynamicObject> fieldSet = fieldSetMapping.get(entityName);
            // Fails the whole build when any entity has no importable field, including when the
            // template tree has no root row for that entity.
            if (fieldSet == null || fieldSet.size() == 0) {
                throw new KDBizException(ResManager.loadKDString("每个实体都必须至少配置一个引入/引出字段。", "ExportWriterBuilder_29", "hrmp-hies-import", new Object[0]));
            }
            // Sheet names are deduplicated only among one entity's F7 basedata sheets, since a new
            // set is created for each entity.
            Set<String> f7BDSheetNameSet = new HashSet<>(16);
            // parse fills writer in place; its returned column count is not needed at the top
            // level.
            parse(entityName, fieldApMap, sysparam, entityType, fieldSet, writer, multiLangEnabledLang, isForImport,flexGroups, acrossProps, isQueryEntity, mapParam, hasPermOrg, f7BDSheetNameSet, cusFieldMap.get(entityName));
            // ready receives the configured field keys of this entity; the fallback map cannot be
            // reached because fieldSet was checked non-null above.
            formatlist.add(writer.ready(fieldSetMapping.getOrDefault(entityName, new HashMap<>()).keySet()));
        }
        return formatlist;
    }

    /**
     * 获取弹性域最大分组数量
     * @param formId 实体Id
     * @return 最大分组数量，若未设置或不在1~50之间，则默认为16
     */
    private int getFlexPropGroups(String formId) {
        // Example: no bill parameter gives 16; a stored value of 8 gives 8; 0 or 60 fall outside 1
        // to 50 and also give 16.
        int groups=16;
        DynamicObject billParameter = ParameterReader.getBillParameter(formId);
        if(null!=billParameter){
            groups=billParameter.getInt(FLEX_PROP_GROUPS);
            if (groups<1||groups>50){
                return 16;
            }
        }
        return groups;
    }

    /**
     * 是否在模板中导出内码
     *
     * @return true 则导出
     */
    @ExcludeFromJacocoGeneratedReport
    private boolean isSysParamExportId() {
        // Returns false when the public parameter map is empty or lacks the key; otherwise the
        // stored flag decides whether system id columns appear in templates with no configured
        // fields.
        Map<String, Object> map = ParameterReader.loadPublicParameterFromCache();
        if (CollectionUtils.isEmpty(map)) {
            return false;
        }
        if (map.containsKey("importtrmplatehasid")) {
            return (Boolean) map.get("importtrmplatehasid");
        } else {
            return false;
        }
    }

    /**
     * 查询工作簿名称
     *
     * @param sheetName        工作簿名称
     * @param sheetNumber      工作簿标识
     * @param f7BDSheetNameSet 已使用的工作簿名称集合
     * @return 不重复的工作簿名称
     */
    @ExcludeFromJacocoGeneratedReport
    private String getF7bdSheetName(String sheetName, String sheetNumber, Set<String> f7BDSheetNameSet) {
        // The first name is always accepted; a later clash appends the field key, for example a
        // second "Department" sheet for field "dept2" becomes "Department" + "dept2".
        if (f7BDSheetNameSet.isEmpty()) {
            f7BDSheetNameSet.add(sheetName);
            return sheetName;
        }
        if (f7BDSheetNameSet.contains(sheetName)) {
            f7BDSheetNameSet.add(sheetName + sheetNumber);
            return sheetName + sheetNumber;
        } else {
            f7BDSheetNameSet.add(sheetName);
            return sheetName;
        }
    }

    /**
     * @param entityName     实体名字
     * @param fieldApMap     字段控件ap
     * @param sysparam       引入引出参数
     * @param entityType     这个Node的节点类型
     * @param fieldSet       这个Node的字段集
     * @param writer         这个Node的Writer(根据上级的Writer)生成的Writer
     * @param enableLangs    需要多语言控件时，要插入所有启用的语言
     * @param isForImport    是导入还是导出
     * @param acrossProps    跨字段
     * @param isQueryEntity  是否为查询实体
     * @param mapParam       引入引出参数
     * @param f7BDSheetNameSet 工作簿名称集合
     * @return 处理完这个Node占有的起始列
     */
    private int parse(String entityName, Map<String, ControlAp<?>> fieldApMap, DynamicObject sysparam, DynamicObjectType entityType, Map<String, DynamicObject> fieldSet,
                      ExportHeaderWriterFormat writer, List<EnabledLang> enableLangs, boolean isForImport,
                      int flexGroups,Map<String, Map<String, IDataEntityProperty>> acrossProps,
                      boolean isQueryEntity, Map<String, Object> mapParam,
                      HasPermOrgResult hasPermOrg, Set<String> f7BDSheetNameSet, Map<String, List<DynamicObject>> cusFieldMap) {

        // Whether disabled basedata records are included in dropdown values and F7 sheets.
        boolean useDisableData = sysparam.getBoolean("importdisable");
        // col counts columns used so far; each emitted column advances it, and the final value is
        // returned so the caller can place what follows an entry.
        int col = writer.getStartColNumber();
        DataEntityPropertyCollection properties = entityType.getProperties();
        String entityTypeName = entityType.getName();
        // Cross-field handling runs only for query entities on import with cross fields supplied;
        // recursive calls always pass null and false, so it applies at the top level only.
        if (isQueryEntity && isForImport) { //处理跨字段
            if (acrossProps != null) {
                properties = new DataEntityPropertyCollection(properties, entityType, false);
                handleAcrossProperties(properties, entityTypeName, acrossProps);
            }
        }
        // 拼接自定义字段
        properties = new DataEntityPropertyCollection(properties, entityType, false);
        addCustomFieldProperties(properties, cusFieldMap.get(entityTypeName));

        for (IDataEntityProperty prop : properties) {
            // Matched case-insensitively, so "ID" and "Pid" are treated as id columns too.
            boolean isID = "id".equalsIgnoreCase(prop.getName());
            boolean isPID = "pid".equalsIgnoreCase(prop.getName());

            // 如果 “跨” 字段集合不为空，说明当前是多级实体类型 并且有 “跨” 字段，那么就获取当前 多级实体类型 的 “跨” 字段
            Set<String> acrossPropNames = acrossProps != null && acrossProps.containsKey(entityTypeName)
                    ? acrossProps.get(entityType.getName()).keySet() : null;
            // With a configured template, id and pid always pass; system FieldProps pass only
            // through checkToExportId; other properties must pass the type, exportability and
            // control-field tests, and a template row marked iscusfield overrides exportability.
            DynamicObject fieldInfo = fieldSet.get(prop.getName());
            // 1. 模板已配置字段时，id/pid 字段直接处理
            // 2. 其余字段按系统字段、字段类型、可引入引出性及控制策略判断
            if ((!fieldSet.isEmpty() && (isID || isPID))
                    // 是系统字段时，需要判断是否导出id
                    || (prop instanceof FieldProp && ((FieldProp) prop).isSysField() ? checkToExportId(fieldSet, prop, isID, isPID)
                    // 排除长整型、附件及多语言内部属性
                    : !(prop instanceof LongProp || prop instanceof AttachmentProp || prop instanceof DynamicLocaleProperty)
                    // 字段需可引入/引出，或未在模板中配置，或为自定义字段
                    && (!(prop instanceof IFieldHandle) || isFieldExportable(prop, isForImport) || fieldInfo == null || fieldInfo.getBoolean("iscusfield"))
                    // 是弹性域时，需要判断控制策略
                    && (!(prop instanceof FlexProp) || isControlFieldExportable(entityType, ((FlexProp) prop).getBasePropertyKey(), isForImport)
                    || isQueryEntityAcrossField(acrossPropNames, isQueryEntity, isForImport, prop.getName()))
                    // 是类别时，需要判断控制策略
                    && (!(prop instanceof ItemClassProp) || isControlFieldExportable(entityType, ((ItemClassProp) prop).getTypePropName(), isForImport)
                    || isQueryEntityAcrossField(acrossPropNames, isQueryEntity, isForImport, prop.getName())))) {

                String propName = prop.getName();
                // Entry id and pid keys get the entry name as prefix, e.g. "entryentity.id",
                // matching the ".id" keys build stored in fieldSet; main entity ids keep the bare
                // name.
                if ((isID || isPID) && !(entityType instanceof MainEntityType)) {

                    propName = prop.getParent().getName() + "." + propName;
                }

                // Link entries produce no columns and leave col unchanged.
                if (prop instanceof LinkEntryProp) {
                    continue;
                } else if (prop instanceof EntryProp) {
                    // The entry's own writer starts one column after the current count; its title
                    // gets a leading "*" when the entry must be input.
                    ExportHeaderWriterFormat subWriter =
                            new ExportHeaderWriterFormat(propName,
                                    (((EntryProp) prop).isEntryMustInput() ? "*" : "") + prop.getDisplayName().toString(),
                                    col + 1);

                    subWriter.setBelongEntityName(writer.getBelongEntityName());
                    subWriter.setMainEntity(writer.isMainEntity());
                    subWriter.setEntryentity(true);
                    // Example: in the main entity at row 0, an entry starts at row 1 while a
                    // subentry inside it stays at row 1; writers of other entities keep their
                    // parent's row.
                    if (subWriter.isMainEntity()) {
                        if (prop instanceof SubEntryProp) {
                            //子单据体不另起一行
                            subWriter.setRowStartIndex(writer.getRowStartIndex());
                        } else {
                            subWriter.setRowStartIndex(writer.getRowStartIndex() + 1);
                        }
                    } else {
                        subWriter.setRowStartIndex(writer.getRowStartIndex());
                    }
                    subWriter.setHasFieldimportdesc(writer.isHasFieldimportdesc());
                    // 递归解析分录字段，返回分录处理完后的列号
                    int subCol = parse(entityName, fieldApMap, sysparam, ((EntryProp) prop).getDynamicCollectionItemPropertyType(), fieldSet,
                            subWriter, enableLangs, isForImport,flexGroups, null, false, mapParam, hasPermOrg, f7BDSheetNameSet, cusFieldMap);
                    // An entry that produced no fields is not attached, yet col still advances by
                    // 2, e.g. from 5 to 7.
                    if (subCol - col < 1 || subWriter.getFields().size() <= 0) {
                        col += 2;
                        continue;
                    }
                    // 分录有字段时挂到父writer下
                    writer.getNext().add(subWriter);
                    // Continue after the last column the entry used.
                    col = subCol;
                } else if (prop instanceof IFieldHandle
                        && (((isID || isPID) && isForImport) || (((IFieldHandle) prop).isImportable()) || (((IFieldHandle) prop).isExportable()) || (fieldInfo != null && fieldInfo.getBoolean("iscusfield")))
                        && (fieldSet.isEmpty() || fieldSet.containsKey(propName))) {

                    // The current language decides the data key of multi-language fields and which
                    // language column comes first.
                    String currLang = RequestContext.getOrCreate().getLang().name();

                    //字段信息，包括用户编辑的字段描述
                    DynamicObject templateRow = fieldSet.get(propName);

                    List<String> props = new LinkedList<>();//导出属性，如number、name
                    // dataKeyProps holds the keys used to read values of a basedata field,
                    // parallel to props.
                    List<String> dataKeyProps = new LinkedList<>();
                    List<String> propDisplayNames = new LinkedList<>();
                    // Filled only for export templates, from the field's reference attribute
                    // configuration.
                    Map<String, IDataEntityProperty> f7ReferAttrsProp = null;

                    boolean isBasedata = prop instanceof IBasedataField;
                    boolean isMultiLang = prop instanceof MuliLangTextProp;
                    boolean isLargeText = prop instanceof LargeTextProp;
                    // Basedata sub-columns are derived only when the field has a template row:
                    // import templates use imptattr, export templates use exptattr.
                    if (isBasedata && templateRow != null) {
                        if (isForImport) {
                            prepareImptBasedataProps(templateRow, props, dataKeyProps, propDisplayNames, prop, currLang);
                            // 构建F7sheetName
                            String isSheet = templateRow.getString("issheet");
                            if ("1".equals(isSheet)) {
                                // Each flagged basedata field gets its own worksheet listing the
                                // numbers and names of selectable records.
                                IBasedataField baseProp = (IBasedataField) prop;
                                F7BdWriteFormat f7BdWriteFormat = new F7BdWriteFormat();
                                String sheetName = getF7bdSheetName(baseProp.getDisplayName().getLocaleValue(), baseProp.getName(), f7BDSheetNameSet);
                                f7BdWriteFormat.setSheetName(sheetName);
                                f7BdWriteFormat.setNumber(baseProp.getName());
                                f7BdWriteFormat.setBaseEntityId(baseProp.getBaseEntityId());
                                // seq orders the sheets; the list is sorted by it when parse
                                // finishes this writer.
                                f7BdWriteFormat.setSeq(fieldInfo.getInt("seq"));
                                Map<String, String> bdNumberNameText = MethodUtil.getBdNumberNameText(prop);
                                f7BdWriteFormat.setHeadNameText(bdNumberNameText.get("name"));
                                f7BdWriteFormat.setHeadNumberText(bdNumberNameText.get("number"));
                                // Sheet values are read without a record cap, because
                                // getSheetBaseData queries with the count check off.
                                Map<String, List<String>> predata = getSheetBaseData(entityName, f7BdWriteFormat.getBaseEntityId(), prop, mapParam, writer, prop.getName(), hasPermOrg, useDisableData);
                                f7BdWriteFormat.setNameValList(predata.get("name"));
                                f7BdWriteFormat.setNumberValList(predata.get("number"));
                                writer.getF7BdWriteFormats().add(f7BdWriteFormat);
                            }
                        } else {
                            // Export templates read the field's reference attributes first, and
                            // prepareExptBasedataProps removes those not chosen in exptattr.
                            f7ReferAttrsProp = TemplateExportAttrUtil.getF7ReferAttrsProp(prop);
                            //将基础资料的字段设置进props, 把引出属性的属性+说明塞进proDisplayNames
                            prepareExptBasedataProps(templateRow, props, dataKeyProps, propDisplayNames, prop, f7ReferAttrsProp);
                        }
                    } else if (isLargeText) {
                        // A large text field becomes two columns: the field itself and its "_tag"
                        // companion.
                        prepareLargeTextProps(props, propDisplayNames, prop, propName);
                    }

                    // Per-column metadata consumed by the writer; the keys below are the contract
                    // with ExportHeaderWriterFormat.
                    Map<String, Object> property = new HashMap<>(16);
                    property.put("Prop", prop);
                    property.put("propName", propName);

                    LocaleString displayName = null;
                    // id and pid get fixed localized captions; other fields take the caption of
                    // the first matching property kind, or an empty string.
                    if (isID) {
                        displayName = new LocaleString(ResManager.loadKDString("内码", "ExportWriterBuilder_2", "hrmp-hies-import", new Object[0]));
                    } else if (isPID) {
                        displayName = new LocaleString(ResManager.loadKDString("上级内码", "ExportWriterBuilder_4", "hrmp-hies-import", new Object[0]));
                    } else if (prop instanceof FieldProp) {
                        displayName = ((FieldProp) prop).getDisplayName();
                    } else if (prop instanceof BasedataProp) {
                        displayName = ((BasedataProp) prop).getDisplayName();
                    } else if (prop instanceof MulBasedataProp) {
                        displayName = ((MulBasedataProp) prop).getDisplayName();
                    }

                    property.put("DisplayName", displayName == null ? "" : displayName.toString());
                    // Only the first matching branch applies, so id, pid, large text and
                    // multi-language checks take precedence over the plain text checks.
                    if (isID) {
                        property.put("InputType", "id");
                        StringBuilder builder =
                                new StringBuilder(ResManager.loadKDString("1. 内码是匹配单据体或子单据体的唯一标识，用于确定数据的唯一性；",
                                        "ExportWriterBuilder_51", "hrmp-hies-import", new Object[0]));
                        builder.append('\n');
                        builder.append(ResManager.loadKDString("2. 若需要更新分录信息，则需要填写内码，新增分录，则不需填写；",
                                "ExportWriterBuilder_52", "hrmp-hies-import", new Object[0]));
                        builder.append('\n');
                        builder.append(ResManager
                                .loadKDString("3. 获取内码方式：使用“按引入模板引出”，则可引出分录的内码。",
                                        "ExportWriterBuilder_53", "hrmp-hies-import", new Object[0]));
                        // The same three-line id hint that build writes into template rows, given
                        // here to every id column.
                        property.put("InputDesc", builder.toString());
                    } else if (isPID) {
                        property.put("InputType", "pid");
                    } else if (isLargeText) {
                        property.put("InputType", "largetext");
                    } else if (isMultiLang) {
                        property.put("InputType", "multilang");
                    } else if (prop instanceof TextProp || prop instanceof VarcharProp) {
                        property.put("InputType", "varchar");
                    } else if (prop instanceof AdminDivisionProp) {
                        property.put("InputType", "varchar");
                    } else if (prop instanceof DecimalProp) {
                        property.put("InputType", "decimal");
                        Map<String, Object> decimalformat = new HashMap<>();
                        // Column precision comes from the decimal property's scale.
                        decimalformat.put("precision", ((DecimalProp) prop).getScale());
                        property.put("DecimalFormat", decimalformat);
                    } else if (isBasedata) {
                        // Flex fields are marked "flex" and other basedata "basedata"; "propName"
                        // is overwritten from the field key to the list of sub-column captions.
                        property.put("InputType",
                                prop instanceof FlexProp ? "flex" : "basedata");
                        property.put("PropType", (prop instanceof MulBasedataProp) ? "MulBasedataProp" : "basedata");
                        property.put("propKey", props);
                        property.put("propName", propDisplayNames);
                        property.put("f7Prop", f7ReferAttrsProp);
                        String bdEntityName = null;
                        // Dropdown values are loaded only for single basedata fields on import;
                        // the display format in imptattr decides what the values contain.
                        if (prop instanceof BasedataProp && isForImport) {
                            bdEntityName = ((BasedataProp) prop).getComplexType().getName();
                            // maxshownum caps the dropdown: when more records match than this,
                            // getTopBaseData returns an empty map.
                            int maxshownum = sysparam.getInt("maxshownum");
                            String baseinfoformat = templateRow.getString("imptattr");
                            // 字基础资料基础属性显示配置为id 提前返回
                            Map<String, List<String>> predata = getTopBaseData(entityName, bdEntityName, prop, baseinfoformat, useDisableData, maxshownum, mapParam, writer, prop.getName(), hasPermOrg);
                            property.put("DropdownValues", predata);
                        } else if (prop instanceof MulBasedataProp) {
                            // Multi basedata fields record only the referenced entity name and get
                            // no dropdown values.
                            bdEntityName = ((MulBasedataProp) prop).getBaseEntityId();
                        }

                        property.put("BdEntityName", bdEntityName);
                        property.put("imptattr", templateRow.getString("imptattr"));
                        property.put("exptattr", templateRow.getString("exptattr"));

                    } else if (prop instanceof TimeProp) {

                        // The mask comes from the field control and is shown as the example in the
                        // column description.
                        String mask = ExcelStyleUtil.getMask(fieldApMap, prop);
                        property.put("InputType", "time");

                        property.put("InputDesc",
                                String.format(ResManager.loadKDString("时间，示例：%s", "ExportWriterBuilder_10", "hrmp-hies-import", new Object[0]),
                                        mask));
                    } else if (prop instanceof DateProp) {

                        String mask = ExcelStyleUtil.getMask(fieldApMap, prop);
                        property.put("InputType", "date");
                        property.put("InputDesc",
                                String.format(ResManager.loadKDString("日期，示例：%s", "ExportWriterBuilder_11", "hrmp-hies-import", new Object[0]),
                                        mask));
                    } else if (prop instanceof DateTimeProp) {

                        String mask = ExcelStyleUtil.getMask(fieldApMap, prop);
                        property.put("InputType", "datetime");
                        property.put("InputDesc", String
                                .format(ResManager.loadKDString("日期时间，示例：%s", "ExportWriterBuilder_12", "hrmp-hies-import", new Object[0]),
                                        mask));
                    } else if (prop instanceof BooleanProp) {
                        property.put("InputType", "boolean");
                        // Boolean columns offer exactly the two localized yes/no values as a
                        // dropdown.
                        List<String> predata = new ArrayList<>(2);
                        predata.add(ResManager.loadKDString("是", "ExportWriterBuilder_13", "hrmp-hies-import", new Object[0]));
                        predata.add(ResManager.loadKDString("否", "ExportWriterBuilder_14", "hrmp-hies-import", new Object[0]));
                        property.put("DropdownValues", predata);
                    } else if (prop instanceof ComboProp) {

                        try {
                            // Items are copied into a new list before invisible ones are removed,
                            // then their captions become the dropdown values in order.
                            List<ValueMapItem> itemList = new ArrayList(((ComboProp) prop).getComboItems());

                            for (Iterator<ValueMapItem> iterator = itemList.iterator(); iterator.hasNext(); ) {
                                ValueMapItem next = iterator.next();
                                if (!next.isItemVisible()) {
                                    iterator.remove();
                                }
                            }

                            List<String> items = new ArrayList<>(itemList.size());
                            String[] itemDesc = new String[itemList.size()];
                            for (int index = 0; index < itemList.size(); index++) {
                                String name = itemList.get(index).getName().toString();
                                items.add(name);
                                itemDesc[index] = name;
                            }
                            property.put("DropdownValues", items);
                            property.put("InputType", "dropdownList");

                            // Multi-select combos also get a description listing the options
                            // joined by "、" and a note that several options are comma-separated.
                            if (prop instanceof MulComboProp) {
                                property.put("PropType", "MulComboProp");
                                property.put("InputDesc", ResManager
                                        .loadKDString("可选项：", "ExportWriterBuilder_16", "hrmp-hies-import", new Object[0])
                                        .concat(String.join("、", itemDesc)).concat(ResManager.loadKDString(
                                                "，多个选项以‘,’分隔", "ExportWriterBuilder_17", "hrmp-hies-import", new Object[0])));
                            }

                        } catch (Throwable e) {
                            // Any failure reading combo items is logged and rethrown as a business
                            // exception naming the field key.
                            log.error(e);
                            throw new KDBizException(
                                    "get combo item list ".concat(prop.getDisplayName().getLocaleValue()).concat("'s failed'：key=")
                                            .concat(prop.getName()));
                        }
                    }

                    // 设置数据key
                    if (isMultiLang) {
                        property.put("DataKey", currLang);
                    } else if (isLargeText) {
                        property.put("DataKey", "largetext");
                    } else if (prop instanceof FlexProp) {
                        property.put("DataKey", "value");
                    } else if (prop instanceof IBasedataField) {
                        //实体字段为IBasedataField时，需要判断是否为多基础资料,多基础资料需要在每个值前加上fbasedataid前缀
                        List<String> mulDataKey = null;
                        // Multi basedata keys get a prefix, e.g. props ["number","name"] become
                        // "fbasedataid.number" and "fbasedataid.name"; single basedata uses
                        // dataKeyProps as is.
                        if (prop instanceof MulBasedataProp) {
                            mulDataKey = new ArrayList<>(props.size());
                            for (String p : props) {
                                mulDataKey.add("fbasedataid." + p);
                            }
                        }
                        property.put("DataKey", mulDataKey == null ? dataKeyProps : mulDataKey);
                    }

                    // A template row decides MustInput and the entity description, and a non-blank
                    // fieldimportdesc replaces any InputDesc set above, such as the date example;
                    // without a row the metadata's must-input flag is used.
                    if (fieldSet.containsKey(propName)) {

                        DynamicObject tprop = fieldSet.get(propName);
                        property.put("MustInput", tprop.getBoolean("ismustinput"));
                        property.put("EntityDescription", tprop.getString("EntityDescription"));
                        String fieldImportDesc = tprop.getString("fieldimportdesc");
                        if (StringUtils.isNotBlank(fieldImportDesc)) {
                            property.put("fieldimportdesc", fieldImportDesc);
                            property.put("InputDesc", fieldImportDesc);
                        }
                    } else if (prop instanceof FieldProp) {
                        property.put("MustInput", ((FieldProp) prop).isMustInput());
                    } else if (prop instanceof BasedataProp) {
                        property.put("MustInput", ((BasedataProp) prop).isMustInput());
                    } else if (prop instanceof MulBasedataProp) {
                        property.put("MustInput", ((MulBasedataProp) prop).isMustInput());
                    }
                    // Plain fields take one column; basedata, multi-language and large text fields
                    // expand into several columns recorded in the writer's flex column maps, and
                    // col advances by that count.
                    if (!isBasedata && !isMultiLang && !isLargeText) {
                        col++;
                    } else {
                        List<String> items = new ArrayList<>();
                        List<String> display = new ArrayList<>();
                        List<String> desc = new ArrayList<>();
                        DynamicObject tprop = fieldSet.get(propName);
                        String fieldImportDesc = tprop.getString("fieldimportdesc");
                        if (prop instanceof FlexProp) {
                            // Each group adds three columns: the field key, then ".number" and
                            // ".name"; with 16 groups a flex field takes 48 columns.
                            for(int i=0;i<flexGroups;i++){
                                items.add(propName);
                                display.add(prop.getDisplayName().getLocaleValue());
                                desc.add("");
                                items.add(propName + ".number");
                                display.add(codeToName("number"));
                                desc.add(fieldImportDesc);
                                items.add(propName + ".name");
                                display.add(codeToName("name"));
                                desc.add(fieldImportDesc);
                            }


                        } else if (prop instanceof BasedataProp || prop instanceof MulBasedataProp) {
                            boolean isMulBasedata = prop instanceof MulBasedataProp;
                            String basedataColumnKey = propName;
                            String basedataColumnName = prop.getDisplayName().getLocaleValue();

                            // props is empty when no basedata attribute was configured; item class
                            // fields then get fixed number and name columns and other basedata the
                            // entity's own number and name columns.
                            if (props.isEmpty()) {// 维护过基础属性，props为非空
                                if (StringUtils.isNotBlank(fieldImportDesc)) {// 取描述来提示用户；有代表配置过基础属性
                                    desc.add(fieldImportDesc);
                                    desc.add(fieldImportDesc);
                                } else if (prop instanceof ItemClassProp) {
									setItemClassProps(propName, basedataColumnName, items, display, desc);
                                } else {// 取默认的编码、名称两列
									setDefaultBasedataProps(propName, prop, items, display, desc);
                                }
                            } else {
                                //将基础资料中需要导出的字段名称放入items,显示名称放入display
                                for (String p : props) {
                                    if (StringUtils.isNotEmpty(p)) {
                                        items.add(basedataColumnKey + "." + p);
                                    } else {
                                        items.add(basedataColumnKey);
                                    }
                                }
                                //将导出属性+说明放入display

                                for (int i = 0; i < propDisplayNames.size(); i++) {
                                    String disname = propDisplayNames.get(i);
                                    if (StringUtils.isNotEmpty(disname)) {
                                        display.add(basedataColumnName + disname);
                                    } else {
                                        display.add(basedataColumnName);
                                    }

                                    if (StringUtils.isNotBlank(fieldImportDesc)) {
                                        desc.add(fieldImportDesc);
                                    } else {
                                        // A single empty prop means one combined code##name
                                        // column, so the hint explains that format; multi basedata
                                        // hints also mention comma separation.
                                        if (props.size() == 1 && StringUtils.isEmpty(props.get(0))) {
                                            desc.add(isMulBasedata ? ResManager.loadKDString("请维护编码##名称。如100023##张三、T002##产品设计；多个基础资料用英文逗号分隔",
                                                    "ExportWriterBuilder_22", "hrmp-hies-import", new Object[0])
                                                    : ResManager.loadKDString("请维护编码##名称。如100023##张三、T002##产品设计", "ExportWriterBuilder_21",
                                                    "hrmp-hies-import", new Object[0]));
                                        } else {
                                            desc.add(isMulBasedata ? ResManager
                                                    .loadKDString("多个基础资料用英文逗号分隔", "ExportWriterBuilder_20",
                                                            "hrmp-hies-import", new Object[0]) : "");
                                        }
                                    }
                                }
                            }
                        } else if (isMultiLang) {
                            // Example: enabled zh_CN and en_US with current en_US put the en_US
                            // column first and the others after it in enabled order.
                            for (EnabledLang lang : enableLangs) {
                                if (lang.number.equals(currLang)) {
                                    items.add(0, propName + "." + lang.number);
                                    display.add(0, getDisplayName(prop) + "(" + lang.name + ")");
                                    desc.add(0, tprop.getLocaleString("fieldimportdesc").getLocaleValue());
                                } else {
                                    items.add(propName + "." + lang.number);
                                    display.add(getDisplayName(prop) + "(" + lang.name + ")");
                                    desc.add(tprop.getLocaleString("fieldimportdesc").get(lang.getNumber()));
                                }
                            }
                        } else if (isLargeText) {
                            // Large text keys and captions come from prepareLargeTextProps, each
                            // column carrying the template description.
                            for (String p : props) {
                                items.add(p);
                            }
                            for (int i = 0; i < propDisplayNames.size(); i++) {
                                display.add(propDisplayNames.get(i));
                                desc.add(fieldImportDesc);
                            }
                        }
                        // Keys, captions and descriptions are stored under the field key as
                        // parallel lists of equal purpose.
                        writer.getFlexColumn().put(propName, items);
                        writer.getFlexColumnDisplay().put(propName, display);
                        writer.getFlexColumnDesc().put(propName, desc);
                        col += items.size();
                    }

                    // Field order in the writer follows the order in which columns were emitted.
                    writer.getFields().add(propName);
                    writer.getProperties().put(propName, property);
                }
            }
        }
        //f7基础资料按序号排序
        writer.getF7BdWriteFormats().sort(Comparator.comparingInt(F7BdWriteFormat::getSeq));

        return col;
    }

    /**
     * id字段是否能直接导出
     *
     * @param fieldSet fieldSet
     * @param prop     prop
     * @param isID     isID
     * @param isPID    isPID
     * @return true 则导出
     */
    private boolean checkToExportId(Map<String, DynamicObject> fieldSet, IDataEntityProperty prop, boolean isID, boolean isPID) {
        // A system id or pid column is added only when the template has no configured fields, the
        // property is the primary key, and the public parameter asks for ids.
        return fieldSet.isEmpty() && prop instanceof PKFieldProp && (isID || isPID) && isSysParamExportId();
    }

    /**
     * 处理 “跨” 字段
     *
     * @param properties  字段列表
     * @param acrossProps 跨字段列表
     */
    @ExcludeFromJacocoGeneratedReport
    private void handleAcrossProperties(DataEntityPropertyCollection properties, String entityTypeNum, Map<String, Map<String, IDataEntityProperty>> acrossProps) {
        // For each entity in acrossProps, its cross fields are removed from this list when it is
        // another entity, or added when it is this entity type.
        if (acrossProps == null) {
            return;
        }
        for (Map.Entry<String, Map<String, IDataEntityProperty>> entry : acrossProps.entrySet()) {
            String mainEntityNum = entry.getKey();
            Map<String, IDataEntityProperty> entityAcrossProps = entry.getValue();
            if (!StringUtils.equals(mainEntityNum, entityTypeNum)) {// 如果 “跨” 字段不是当前多级实体类型的 “跨” 字段
                // 那么就将 字段列表中的此 “跨” 字段 移除
                for (IDataEntityProperty property : entityAcrossProps.values()) {
                    properties.remove(property);
                }
            } else {
                // 如果 “跨” 字段是当前多级实体类型的 “跨” 字段，那么就将它添加到 字段列表 中
                properties.addAll(entityAcrossProps.values());
            }
        }
    }

    /**
     * 添加自定义字段属性
     *
     * @param properties 字段列表
     */
    @ExcludeFromJacocoGeneratedReport
    private void addCustomFieldProperties(DataEntityPropertyCollection properties, List<DynamicObject> cusFields) {
        // Each custom field row becomes a TextProp named by its fieldnumber, captioned by its
        // fieldname and carrying its must-input flag, so parse treats it as a varchar column.
        if (CollectionUtils.isEmpty(cusFields)) {
            return;
        }
        for (DynamicObject field : cusFields) {
            TextProp customFieldProp = new TextProp();
            customFieldProp.setName(field.getString("fieldnumber"));
            final LocaleString displayName = new LocaleString();
            displayName.setLocaleValue(field.getLocaleString("fieldname").getLocaleValue());
            customFieldProp.setDisplayName(displayName);
            customFieldProp.setMustInput(field.getBoolean("ismustinput"));
            properties.add(customFieldProp);
        }
    }

    /**
     * 处理查询实体字段交叉问题，计算指定字段是否能导出
     *
     * @param acrossPropNames 有效的跨字段
     * @param isQueryEntity   是否为查询实体
     * @param isForImport     是否为导入字段
     * @param propName        属性
     * @return true / false
     */
    private boolean isQueryEntityAcrossField(Set<String> acrossPropNames, boolean isQueryEntity, boolean isForImport, String propName) {
        // True only for an import into a query entity when the field is one of this entity's cross
        // fields; this lets such flex and item class fields pass their control-field test.
        return acrossPropNames != null && isQueryEntity && isForImport && acrossPropNames.contains(propName);
    }

    /**
     * 设置基础资料默认属性-名称  & 编码
     *
     * @param propName 字段名称，即字段编码
     * @param prop 字段属性
     * @param items 列标识集合
     * @param display 列显示名称集合
     * @param desc 列说明集合
     */
    private void setDefaultBasedataProps(String propName, IDataEntityProperty prop, List<String> items,
                                         List<String> display, List<String> desc) {
        // Adds the number column then the name column, keyed by the basedata entity's own number
        // and name property names, e.g. "dept.number" and "dept.name".
        boolean isMulBasedata = prop instanceof MulBasedataProp;
        String basedataColumnName = prop.getDisplayName().getLocaleValue();
        String bdNumProp = getBasedataNumberProp((IBasedataField) prop);
        String bdNameProp = getBasedataNameProp((IBasedataField) prop);
        // Captions join the field caption with the basedata property's caption, or with "." and
        // the property name when the property is not found.
        String displayNumber = basedataColumnName + appendName((IBasedataField) prop, bdNumProp);
        String displayName = basedataColumnName + appendName((IBasedataField) prop, bdNameProp);

        items.add(propName + "." + bdNumProp);
        display.add(displayNumber);
        desc.add(isMulBasedata ? ResManager.loadKDString("多个基础资料用英文逗号分隔", "ExportWriterBuilder_20",
                            "hrmp-hies-import", new Object[0]) : "");
        items.add(propName + "." + bdNameProp);
        display.add(displayName);
        desc.add(isMulBasedata ? ResManager.loadKDString("多个基础资料用英文逗号分隔", "ExportWriterBuilder_20",
                "hrmp-hies-import", new Object[0]) : "");

    }

    /**
     * Item class fields always use fixed "number" and "name" keys, captioned like "Field.Code" and
     * "Field.Name", with hints that code or name may be entered.
     */
    @ExcludeFromJacocoGeneratedReport
    private void setItemClassProps(String propName, String basedataColumnName, List<String> items, List<String> display,
                                   List<String> desc) {
        String bdNumProp = NUMBER;
        String bdNameProp = "name";
        String displayNumber = basedataColumnName.concat(".")
                .concat(ResManager.loadKDString("编码", "ExportWriterBuilder_1", "hrmp-hies-import", new Object[0]));
        String displayName = basedataColumnName + "."
                .concat(ResManager.loadKDString("名称", "ExportWriterBuilder_0", "hrmp-hies-import", new Object[0]));
        items.add(propName + "." + bdNumProp);
        display.add(displayNumber);

        desc.add(ResManager.loadKDString("多类别基础资料，支持录入编码", "ExportWriterBuilder_25", "hrmp-hies-import", new Object[0]));
        items.add(propName + "." + bdNameProp);
        display.add(displayName);

        desc.add(ResManager.loadKDString("多类别基础资料，支持录入名称", "ExportWriterBuilder_26", "hrmp-hies-import", new Object[0]));
    }

    /**
     * 构建大文本表头
     *
     * @param props            导出属性
     * @param propDisplayNames 导出属性的显示名称
     * @param prop             字段属性
     * @param propName         字段名称
     */
    private void prepareLargeTextProps(List<String> props, List<String> propDisplayNames, IDataEntityProperty prop, String propName) {
        // The companion caption comes from the parent's "_tag" property; when it is missing
        // getDisplayName returns an empty string.
        props.add(propName);
        propDisplayNames.add(getDisplayName(prop));
        props.add(propName + "_tag");
        propDisplayNames.add(getDisplayName(prop.getParent().getProperties().get(propName + "_tag")));
    }

    /**
     * 创建导入引入模板的基础资料泛类型属性
     *
     * @param templateRow      当前的模板行
     * @param props            props
     * @param dataKeyProps     datakeyprops
     * @param propDisplayNames propDisplayNames
     * @param prop             prop
     * @param currLang         currLang
     */
    @ExcludeFromJacocoGeneratedReport
    private void prepareImptBasedataProps(DynamicObject templateRow, List<String> props, List<String> dataKeyProps, List<String> propDisplayNames, IDataEntityProperty prop, String currLang) {
        // The imptattr format decides the sub-columns: "number" gives the number column plus the
        // name column when the two fields differ, "name" the name only, "id" the id, and
        // "number_name" one combined placeholder.
        String imptPropName = "";
        String imptPropNumber = "";
        String imptPropId = "";
        String imptProp = "";
        boolean isHrQueryBd = false;
        String baseinfoformat = templateRow.getString("imptattr");
        BasedataEntityType refPropType = ((IBasedataField) prop).getComplexType();
        DataEntityPropertyCollection properties = refPropType.getProperties();
        String nameField;
        String numberField;
        // HR person query fields use fixed name and number field keys and the person captions
        // below instead of the referenced entity's metadata.
        if (prop instanceof IQueryProp) {
            isHrQueryBd = true;
            nameField = "name";
            numberField = NUMBER;
        } else {
            nameField = refPropType.getNameProperty();
            numberField = refPropType.getNumberProperty();
        }

        switch (baseinfoformat) {
            case NUMBER:
                imptPropNumber = numberField;
                if (!numberField.equalsIgnoreCase(nameField)) {
                    imptPropName = nameField;
                }
                break;
            case "name":
                imptPropName = nameField;
                break;
            case "number_name":
                imptProp = "number_name";
                break;
            case "id":
                imptPropId = "id";
                break;
            default:
                break;
        }
        // Item class fields pass only the name choice on, so the "number" format adds no column
        // for them.
        if (prop instanceof ItemClassProp) {
            prepareItemClassProps(props, dataKeyProps, propDisplayNames, imptPropName, "exptProp", currLang);
            return;
        }
        if (StringUtils.isNotEmpty(imptPropNumber)) {
            IDataEntityProperty refprop = properties.get(imptPropNumber);
            props.add(imptPropNumber);
            dataKeyProps.add(imptPropNumber);
            if (isHrQueryBd) {
                propDisplayNames.add(ResManager.loadKDString("工号", "ExportWriterBuilder_27", "hrmp-hies-import", new Object[0]));
            } else {
                propDisplayNames.add(refprop != null ? getDisplayName(refprop) : imptPropNumber);
            }

        }
        if (StringUtils.isNotEmpty(imptPropName)) {
            IDataEntityProperty refprop = properties.get(imptPropName);
            props.add(imptPropName);
            // A multi-language name field is read per language, e.g. "name.zh_CN".
            dataKeyProps.add((refprop instanceof MuliLangTextProp) ? imptPropName + "." + currLang : imptPropName);
            if (isHrQueryBd) {
                propDisplayNames.add(ResManager.loadKDString("姓名", "ExportWriterBuilder_28", "hrmp-hies-import", new Object[0]));
            } else {
                propDisplayNames.add(refprop != null ? getDisplayName(refprop) : imptPropName);
            }
        }
        if (StringUtils.isNotEmpty(imptPropId)) {
            IDataEntityProperty refprop = properties.get("id");
            props.add("id");
            dataKeyProps.add(imptPropId);
            propDisplayNames.add(refprop != null ? getDisplayName(refprop) : imptPropId);
        }
        // The placeholder entry has empty key and caption; parse turns it into one column keyed by
        // the field itself.
        if (StringUtils.isNotEmpty(imptProp)) {
            props.add("");
            dataKeyProps.add("");
            propDisplayNames.add("");
        }

    }


    /**
     * 创建导出引入模板的基础资料泛类型属性
     *
     * @param templateRow        当前的模板行
     * @param props              props
     * @param dataKeyProps       datakeyprops
     * @param propDisplayNames   propDisplayNames
     * @param prop               prop
     * @param f7ReferAttrsProp   f7基础属性引入引出配置
     */
    @ExcludeFromJacocoGeneratedReport
    public void prepareExptBasedataProps(DynamicObject templateRow, List<String> props, List<String> dataKeyProps, List<String> propDisplayNames, IDataEntityProperty prop, Map<String, IDataEntityProperty> f7ReferAttrsProp) {
        // exptattr is a comma-separated list of reference attribute keys; each is matched
        // case-insensitively against the field's reference attributes plus an added "id" item.
        String baseinfoformat = templateRow.getString("exptattr");

        String[] split = StringUtils.split(baseinfoformat, ",");
        List<ComboItem> f7ReferAttrs = TemplateExportAttrUtil.getF7ReferAttrs(prop);
        f7ReferAttrs.add(new ComboItem(new LocaleString(ResManager.loadKDString("内码", "TemplateFieldUtil_4", "hrmp-hies-import", new Object[0])), "id"));

        for (String field : split) {
            boolean matched = false;
            for (ComboItem item : f7ReferAttrs) {
                if (field.equalsIgnoreCase(item.getValue())) {
                    // The combined number_name choice becomes an empty placeholder, which parse
                    // turns into one column keyed by the field itself.
                    if (field.equalsIgnoreCase("number_name")) {
                        props.add("");
                        dataKeyProps.add("");
                        propDisplayNames.add("");
                    } else {
                        props.add(field);
                        dataKeyProps.add(field);
                        LocaleString caption = item.getCaption();
                        propDisplayNames.add(StringUtils.isNotBlank(caption) ? caption.toString() : item.getValue());
                    }
                    matched = true;
                }
            }
            // A chosen key with no matching attribute is dropped from f7ReferAttrsProp, so parse
            // does not carry it in the column metadata.
            if (!matched) {
                f7ReferAttrsProp.remove(field);
            }
        }
    }

    private void prepareItemClassProps(List<String> props, List<String> dataKeyProps, List<String> propDisplayNames,
                                       String imptPropName, String exptProp, String currLang) {
        // An empty name choice adds nothing; "name" is read per language, and the caption comes
        // from the fixed id, name and code captions.
        if (StringUtils.isNotEmpty(imptPropName)) {
            props.add(imptPropName);
            dataKeyProps.add("name".equals(imptPropName) ? imptPropName + "." + currLang : imptPropName);
            propDisplayNames.add(defaultFieldNameMap.getOrDefault(imptPropName, imptPropName));
        }
    }

    /**
     * 获取基础資料的編碼屬性的名稱
     *
     * @param prop prop
     * @return string
     */
    private String getBasedataNumberProp(IBasedataField prop) {
        // Asks the referenced basedata entity for its number property name.
        BasedataEntityType entityType = prop.getComplexType();
        return entityType.getNumberProperty();
    }

    /**
     * 获取基础資料的名稱属性的名稱
     *
     * @param prop prop
     * @return string
     */
    private String getBasedataNameProp(IBasedataField prop) {
        // Asks the referenced basedata entity for its name property name.
        BasedataEntityType entityType = prop.getComplexType();
        return entityType.getNameProperty();
    }

    /**
     * 计算指定字段能否引入/引出
     *
     * @param prop        prop
     * @param isForImport isForImport
     * @return boolean
     */
    private boolean isFieldExportable(IDataEntityProperty prop, boolean isForImport) {
        // Import templates check the importable flag and export templates the exportable flag.
        return isForImport ? ((IFieldHandle) prop).isImportable() : ((IFieldHandle) prop).isExportable();
    }

    /**
     * 计算控制字段能否引入/引出，当前实体找不到时逐级向上级实体查找
     *
     * @param entityType  实体类型
     * @param propName    控制字段名
     * @param isForImport 是否为引入
     * @return boolean
     */
    @ExcludeFromJacocoGeneratedReport
    private boolean isControlFieldExportable(IDataEntityType entityType, String propName, boolean isForImport) {
        // An empty control field name allows the field; otherwise the name is looked up on this
        // entity and then on each parent in turn, and reaching past the top returns false.
        if (StringUtils.isNotEmpty(propName)) {
            if (entityType == null) {
                return false;
            } else {
                IFieldHandle prop = (IFieldHandle) entityType.getProperties().get(propName);
                if (prop == null) {
                    return this.isControlFieldExportable(entityType.getParent(), propName, isForImport);
                } else {
                    return isForImport ? prop.isImportable() : prop.isExportable();
                }
            }
        } else {
            return true;
        }
    }

    /**
     * 获取基础资料属性的显示名称
     * @param prop property
     * @param propName property name
     * @return 属性存在时返回其显示名称，否则返回 "." + propName
     */
    private String appendName(IBasedataField prop, String propName) {
        // Returns the basedata property's caption, or "." plus the property name when the basedata
        // entity has no such property.
        BasedataEntityType entityType = prop.getComplexType();
        IDataEntityProperty bdProp = entityType.getProperty(propName);
        if(entityType.getProperty(propName) != null){
            return bdProp.getDisplayName().toString();
        }
        return "." + propName;
    }

    /**
     * Maps "number" and "name" to the localized code and name captions and returns any other code
     * unchanged.
     */
    @ExcludeFromJacocoGeneratedReport
    private String codeToName(String code) {
        String columnName = code;
        if ("number".equals(code)) {
            columnName = kdCode;
        } else if ("name".equals(code)) {
            columnName = kdName;
        }
        return columnName;
    }

    /**
     * null gives "", "id" gives the localized id caption, and a blank caption falls back to the
     * property name.
     */
    private String getDisplayName(IDataEntityProperty prop) {
        if (prop == null) return "";
        if ("id".equals(prop.getName())) return kdId;
        LocaleString displayName = prop.getDisplayName();
        if (StringUtils.isBlank(displayName)) return prop.getName();
        return displayName.toString();
    }

    /**
     * Default captions for the id, name and number sub-fields, used by prepareItemClassProps.
     */
    private Map<String, String> getDefaultFieldNameMap() {
        Map<String, String> map = new HashMap<>(10);
        map.put("id", kdId);
        map.put("name", kdName);
        map.put(NUMBER, kdCode);
        return map;

    }


    /**
     * 获取F7基础资料字段值
     *
     * @param entityName     原始实体名称
     * @param bdEntityName   子实体名称
     * @param prop           属性
     * @param useDisableData 是否使用禁用数据
     * @param mapParam       引入引出参数
     * @param writer         writer
     * @return Map
     */
    @ExcludeFromJacocoGeneratedReport
    private Map<String, List<String>> getSheetBaseData(String entityName, String bdEntityName, IDataEntityProperty prop,
                                                       Map<String, Object> mapParam, ExportHeaderWriterFormat writer, String fieldId, HasPermOrgResult hasPermOrg, boolean useDisableData) {
        // Queries without a record cap; an empty result, or no rows, gives an empty map whose
        // "number" and "name" lookups then return null.
        Map<String, List<String>> map = Maps.newHashMapWithExpectedSize(2);

        Map<String, Object> result = getBaseDataFromDB(entityName, bdEntityName, prop, useDisableData, 0, mapParam, writer, fieldId, hasPermOrg, false);
        if (ObjectUtils.isEmpty(result)) {
            return new HashMap<>();
        }
        String nameField = (String) result.get(BASEDATA_KEY_NAME_FIELD);
        String numberField = (String) result.get(BASEDATA_KEY_NUMBER_FIELD);
        DynamicObject[] dynamicObjects = (DynamicObject[]) result.get(BASEDATA_KEY_RESULT_DY_OBJS);
        if (ObjectUtils.isEmpty(dynamicObjects)) {
            return new HashMap<>();
        }

        List<String> numbers = new ArrayList<>(dynamicObjects.length);
        List<String> names = new ArrayList<>(dynamicObjects.length);

        // The two lists stay aligned by index, with "" for a value whose field name is empty.
        for (DynamicObject item : dynamicObjects) {
            String numberValue = "";
            String nameValue = "";
            if (StringUtils.isNotEmpty(numberField)) {
                numberValue = item.getString(numberField);
            }
            if (StringUtils.isNotEmpty(nameField)) {
                nameValue = item.getString(nameField);
            }
            numbers.add(numberValue);
            names.add(nameValue);
        }
        map.put(NUMBER, numbers);
        map.put("name", names);

        return map;
    }

    /**
     * 从数据库获取属性值
     *
     * @param entityName     原始实体名称
     * @param bdEntityName   子实体名称
     * @param prop           属性
     * @param useDisableData 是否使用禁用数据
     * @param maxshownum     最大显示数据条数
     * @param mapParam       引入引出参数
     * @param writer         writer
     * @param checkCount     是否进行数据条数上限校验
     * @return Map
     */
    private Map<String, Object> getBaseDataFromDB(String entityName, String bdEntityName, IDataEntityProperty prop,
                                                  boolean useDisableData, int maxshownum, Map<String, Object> mapParam,
                                                  ExportHeaderWriterFormat writer, String fieldId, HasPermOrgResult hasPermOrg, boolean checkCount) {

        // Number and name field names come from the basedata main properties, or from the HR
        // person mapping when the field is a person query field.
        Map<String, Object> bdMainProp = MethodUtil.getBdMainProp(bdEntityName);
        String tmpltype = (String) mapParam.get("tmpltype");
        String nameField = null;
        String numberField;
        boolean isHrPersonField = false;
        if (prop instanceof IQueryProp) {
            isHrPersonField = true;
            // 如果是HR的人员类型字段，名称和编号需特殊处理
            Map<String, Object> hrPersonMainProp = MethodUtil.getHRPersonMainProp(bdEntityName);
            nameField = (String) hrPersonMainProp.get("name");
            numberField = (String) hrPersonMainProp.get(NUMBER);
        } else {
            nameField = (String) bdMainProp.get("name");
            numberField = (String) bdMainProp.get(NUMBER);
        }
        HRBaseServiceHelper helper = new HRBaseServiceHelper(bdEntityName);
        // The base filter applies the permission organizations, the app id stored in mapParam and
        // the disabled-data choice.
        QFilter f7BdQFilter =
                DataValidateServiceHelper.getF7BdQFilter(entityName, (String) mapParam.get("entityRightAppPkId"), prop, hasPermOrg, bdMainProp, useDisableData);

        Set<String> fields = new HashSet<>(16);
        if (StringUtils.isNotEmpty(nameField)) {
            fields.add(nameField);
        }
        if (StringUtils.isNotEmpty(numberField)) {
            fields.add(numberField);
        }
        QFilter[] qFilters = new QFilter[]{f7BdQFilter, new QFilter("1", "=", 1)};
        List userPlugins = (List) mapParam.get("userPlugins");
        BaseBeforeQueryRefBdEventArgs args = null;
        // Plugin events fire only for import templates; an export source goes through reflected
        // export plugin classes and any other source through the import plugin engine.
        if ("IMPT".equalsIgnoreCase(tmpltype)) {
            if (OprType.EXPORT.getValue().equalsIgnoreCase((String) mapParam.get("source"))) {
                args =
                        (BaseBeforeQueryRefBdEventArgs) getExportBeforeQueryRefBdEventArgs((String) mapParam.get("extParam"), null, writer.getBelongEntityName(), fieldId, bdEntityName, qFilters, fields);
                fireExportUserPluginEvent(userPlugins, "beforeQueryRefBd", args);
            } else {
                args = new BeforeQueryRefBdEventArgs((String) mapParam.get("extParam"), null, writer.getBelongEntityName(), fieldId, bdEntityName, qFilters, fields);
                fireImportUserPluginEvent(userPlugins, "beforeQueryRefBd", args);
            }
        }
        // A before-query handler may replace the filters, and the query then uses its filters.
        if (args != null) {
            qFilters = args.getFilters();
        }
        MethodUtil.printQfilters(qFilters, "getBaseDataFromDB_" + bdEntityName + "_filter");

        // With the count check on, more matching records than maxshownum returns null, and the
        // caller shows no dropdown.
        if (checkCount) {
            int count = helper.count(bdEntityName, qFilters);
            log.info("getBaseDataFromDB.count=" + count + ",bdEntityName=" + bdEntityName);
            if (count > maxshownum) {
                return null;
            }
        }
        String selectFields = String.join(",", fields);
        log.info("getBaseDataFromDB.selectFields=" + selectFields + ",bdEntityName=" + bdEntityName);
        DynamicObjectCollection collection;
        // When no number or name field is known, no query runs and the result is empty.
        if (StringUtils.isNotEmpty(selectFields)) {
            collection = helper.queryOriginalCollection(selectFields, qFilters);
        } else {
            collection = new DynamicObjectCollection();
        }
        DynamicObject[] dynamicObjects = collection.toArray(new DynamicObject[0]);
        BaseAfterQueryRefBdEventArgs afterArgs = null;
        if ("IMPT".equalsIgnoreCase(tmpltype)) {
            if (OprType.EXPORT.getValue().equalsIgnoreCase((String) mapParam.get("source"))) {
                afterArgs =
                        (BaseAfterQueryRefBdEventArgs) getExportAfterQueryRefBdEventArgs((String) mapParam.get("extParam"), bdEntityName, dynamicObjects);
                fireExportUserPluginEvent(userPlugins, "AfterQueryRefBd", afterArgs);
            } else {
                afterArgs = new AfterQueryRefBdEventArgs((String) mapParam.get("extParam"), bdEntityName, dynamicObjects);
                fireImportUserPluginEvent(userPlugins, "AfterQueryRefBd", afterArgs);
            }
        }

        // Without after-query arguments, as for non-import templates or failed reflection, an
        // empty map is returned and callers treat it as no data.
        if (ObjectUtils.isEmpty(afterArgs)) {
            log.error("tmpltype is null, mapParam:{}", mapParam);
            return new HashMap<>();
        }
        Map<String, Object> result = new HashMap<>(4);
        result.put(BASEDATA_KEY_NAME_FIELD, nameField);
        result.put(BASEDATA_KEY_NUMBER_FIELD, numberField);
        result.put(BASEDATA_KEY_IS_HR_PERSON, isHrPersonField);
        // The rows returned are those held by the after-query arguments, so a plugin may have
        // changed them.
        result.put(BASEDATA_KEY_RESULT_DY_OBJS, afterArgs != null ? afterArgs.getDatas() : null);
        return result;
    }

    /**
     * 获取F7基础资料字段值
     *
     * @param entityName     原始实体名称
     * @param bdEntityName   子实体名称
     * @param prop           属性
     * @param baseinfoformat 基础属性配置：只能为id、number、number_name 和 name
     * @param useDisableData 是否使用禁用数据
     * @param maxshownum     最大列表展示条数
     * @param mapParam       引入引出参数
     * @param fieldId        字段id
     * @param hasPermOrg     拥有权限的org
     * @return Map
     */
    @ExcludeFromJacocoGeneratedReport
    private Map<String, List<String>> getTopBaseData(String entityName, String bdEntityName,
                                                     IDataEntityProperty prop, String baseinfoformat, boolean useDisableData,
                                                     int maxshownum, Map<String, Object> mapParam, ExportHeaderWriterFormat writer, String fieldId, HasPermOrgResult hasPermOrg) {
        Map<String, List<String>> map = Maps.newHashMapWithExpectedSize(2);
        // 字基础资料基础属性显示配置为id 提前返回
        if ("id".equalsIgnoreCase(baseinfoformat)) {
            return map;
        }

        Map<String, Object> result = getBaseDataFromDB(entityName, bdEntityName, prop, useDisableData, maxshownum, mapParam, writer, fieldId, hasPermOrg, true);
        if (ObjectUtils.isEmpty(result)) {
            return map;
        }
        String nameField = (String) result.get(BASEDATA_KEY_NAME_FIELD);
        String numberField = (String) result.get(BASEDATA_KEY_NUMBER_FIELD);
        boolean isHrPersonField = (boolean) result.get(BASEDATA_KEY_IS_HR_PERSON);
        DynamicObject[] dynamicObjects = (DynamicObject[]) result.get(BASEDATA_KEY_RESULT_DY_OBJS);
        if (ObjectUtils.isEmpty(dynamicObjects)) {
            log.error("tmpltype is null, mapParam:{}", mapParam);
            return null;
        }

        List<String> numbers = new ArrayList<>(dynamicObjects.length);
        List<String> names = new ArrayList<>(dynamicObjects.length);
        for (DynamicObject item : dynamicObjects) {
            // Example: "number" fills both lists; "name" fills names only; "number_name" fills
            // numbers with entries like "A01##Sales" and leaves names empty.
            switch (baseinfoformat) {
                case NUMBER:
                    if (StringUtils.isNotEmpty(numberField)) {
                        numbers.add(item.getString(numberField));
                    }
                    if (StringUtils.isNotEmpty(nameField)) {
                        names.add(item.getString(nameField));
                    }
                    break;
                case "name":
                    if (StringUtils.isNotEmpty(nameField)) {
                        names.add(item.getString(nameField));
                    }
                    break;
                case "number_name":
                    if (StringUtils.isNotEmpty(numberField) && StringUtils.isNotEmpty(nameField)) {
                        numbers.add(item.getString(numberField).concat("##").concat(item.getString(nameField)));
                    }
                    break;
                default:
                    break;
            }
        }
        // HR person results are keyed "number" and "name"; other basedata results are keyed by the
        // actual number and name field names.
        map.put(isHrPersonField ? NUMBER : numberField, numbers);
        map.put(isHrPersonField ? "name" : nameField, names);

        return map;
    }

    /**
     * 触发用户引入插件事件
     *
     * @param userPlugins userPlugins
     * @param evt         evt
     * @param args        args
     */
    @ExcludeFromJacocoGeneratedReport
    private void fireImportUserPluginEvent(List userPlugins, String evt, AbstractEventArgs args) {
        // Fires only when the plugin list is non-empty and its first element is an HRImportPlugin.
        if (CollectionUtils.isEmpty(userPlugins)) {
            return;
        }
        if (userPlugins.get(0) instanceof HRImportPlugin) {
            HRImpPluginEngine.fireImptPluginEvent(userPlugins, evt, args);
        }
    }

    /**
     * 反射获取beforequery的入参
     *
     * @param extParams       扩展参数
     * @param customParams    自定义参数
     * @param entityId        实体ID
     * @param fieldId         属性ID
     * @param baseDataName    基础资料名
     * @param filters         过滤条件
     * @param selectFields    查询字段
     * @return BeforeQueryRefBdEventArgs
     */
    private AbstractEventArgs getExportBeforeQueryRefBdEventArgs(String extParams, ConcurrentHashMap<String, Object> customParams, String entityId, String fieldId, String baseDataName, QFilter[] filters,
                                                                 Set<String> selectFields) {
        // Builds the export plugin's before-query argument by reflection; any failure is logged
        // and null is returned.
        try {
            Class<?> clazz = Class.forName("kd.hr.expt.common.plugin.BeforeQueryRefBdEventArgs");
            Constructor<?> constructor = clazz.getConstructor(String.class, ConcurrentHashMap.class, String.class, String.class, String.class, QFilter[].class, Set.class);
            return (AbstractEventArgs) constructor.newInstance(extParams, customParams, entityId, fieldId, baseDataName, filters, selectFields);
        } catch (Throwable e) {
            log.error(e);
        }
        return null;
    }

    /**
     * 反射获取afterquery的入参
     *
     * @param extParams       扩展参数
     * @param baseDataName    基础资料名
     * @param datas           数据
     * @return AfterQueryRefBdEventArgs
     */
    private AbstractEventArgs getExportAfterQueryRefBdEventArgs(String extParams, String baseDataName, DynamicObject[] datas) {
        // Builds the export plugin's after-query argument by reflection; any failure is logged and
        // null is returned.
        try {
            Class<?> clazz = Class.forName("kd.hr.expt.common.plugin.AfterQueryRefBdEventArgs");
            Constructor<?> constructor = clazz.getConstructor(String.class, String.class, DynamicObject[].class);
            return (AbstractEventArgs) constructor.newInstance(extParams, baseDataName, datas);
        } catch (Throwable e) {
            log.error(e);
        }
        return null;
    }

    /**
     * 触发用户引出插件事件
     *
     * @param userPlugins userPlugins
     * @param evt         evt
     * @param args        args
     */
    @ExcludeFromJacocoGeneratedReport
    private void fireExportUserPluginEvent(List userPlugins, String evt, AbstractEventArgs args) {
        // Calls the export plugin engine's static fireUserPluginEvent by reflection; failures are
        // only logged, so the query goes on with the original filters and rows.
        if (CollectionUtils.isEmpty(userPlugins)) {
            return;
        }
        try {
            Class<?> aClass = Class.forName("kd.hr.expt.common.plugin.UserExportPluginEngine");
            Method fireUserPluginEvent = aClass.getMethod("fireUserPluginEvent", List.class, String.class, AbstractEventArgs.class);
            fireUserPluginEvent.invoke(null, userPlugins, evt, args);
        } catch (Throwable e) {
            log.error(e);
        }
    }

}
