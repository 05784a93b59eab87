/*
 * Builds the column headers used to export the rows of one entry grid on a form, based on the
 * current user's saved column layout for that grid. getExpHeader resolves the entry key and reads
 * the layout through getSettingFieldInfo, which drops sequence and operation columns. initCaptions
 * then walks the layout's "cwg" column list in saved order and emits a fixed id column first. It
 * calls getFieldCaption for each visible control; that call may add several KeyValue captions, and
 * every caption takes the next value of one shared AtomicInteger column counter. Grouped columns
 * become a nested KeyValue, and required fields get a "*" prefix. Separate helpers collect the
 * entry's field properties and the main properties of its base data fields.
 */
package kd.hrmp.hies.entry.business;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.KeyValue;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.IBasedataField;
import kd.bos.entity.property.LargeTextProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.ext.hr.metadata.edit.QueryEdit;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.OperationColumn;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.BasedataPropEdit;
import kd.bos.form.field.DateRangeEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.TimeRangeEdit;
import kd.bos.inte.api.EnabledLang;
import kd.bos.inte.api.IInteService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.metadata.form.control.EntryFieldGroupAp;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.user.UserConfigServiceHelper;
import kd.hr.hies.common.util.MethodUtil;
import kd.hrmp.hies.entry.common.dto.FieldHeaderWriterFormat;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

public class ExportEntryDataHelper {
  private static final Log LOGGER = LogFactory.getLog(ExportEntryDataHelper.class);

  public ExportEntryDataHelper() {}

  /**
   * Treats "hr_entryId" as an item id inside the form's runtime entity metadata, which is found by
   * the "formId" form number, and returns that item's key. It returns null only when the id is
   * missing or empty; an unknown form or item id is not checked here.
   */
  public static String getEntryKey(Map<String, Object> customParams) {
    String operateKey = (String)customParams.get("hr_entryId");
    if (StringUtils.isEmpty(operateKey)) {
      return null;
    } else {
      String formId = (String)customParams.get("formId");
      EntityMetadata entityMetadata =
          (EntityMetadata)
                  MetadataDao.readRuntimeMeta(
                      MetadataDao.getIdByNumber(formId, MetaCategory.Form),
                      MetaCategory.Entity);
      EntityItem<?> itemById = entityMetadata.getItemById(operateKey);
      return itemById.getKey();
    }
  }

  /**
   * Passes a null filter array, so no condition narrows which "hies_diaesysparam" record
   * loadSingle returns.
   */
  public static DynamicObject getSysparam() {
    QFilter[] qFilters = null;
    return BusinessDataServiceHelper.loadSingle("hies_diaesysparam", qFilters);
  }

  /**
   * Returns true for both multi-value and single-value base data properties; every other property
   * type returns false.
   */
  public static boolean isBDType(IDataEntityProperty field) {
    if (!(field instanceof MulBasedataProp) && !(field instanceof BasedataProp)) {
      return false;
    }
    return true;
  }

  /**
   * Appends the captions for one control to the given list. Each caption advances the shared
   * columnIndex once, so indexes stay contiguous across successive calls. BasedataPropEdit
   * controls and empty controls add nothing and leave the counter unchanged.
   */
  private static void getFieldCaption(
      List<KeyValue> captions,
      AtomicInteger columnIndex,
      IFormView view,
      Control control,
      String baseinfoformat) {
    if (control instanceof BasedataPropEdit) {
      return;
    }
    if (ObjectUtils.isEmpty(control)) {
      ExportEntryDataHelper.LOGGER.error(
          "ControlAp_is_null,getFieldCation_columnIndex=" + columnIndex.get());
      return;
    }
    // Every control that reaches this point is treated as a FieldEdit, and its bound property
    // decides which branch below runs.
    FieldEdit fieldEdit = (FieldEdit)control;
    IDataEntityProperty field = fieldEdit.getProperty();
    // A base data field expands into one column for each entry from prepareBasedataProps, in that
    // map's insertion order (number before name). Only the first column carries the must-input
    // flag and the "*" prefix. For example, a required field with format "number" yields
    // "*Dept.Code" and then "Dept.Name".
    if (isBDType(field)) {
      Map<String, Map<String, String>> baseDataPropNames =
          prepareBasedataProps(control, baseinfoformat);
      int index = 0;
      for (Map<String, String> item : baseDataPropNames.values()) {
        KeyValue keyValue;
        String display = item.get("text");
        boolean mustInput = isMustInput(field);
        FieldHeaderWriterFormat format = new FieldHeaderWriterFormat();
        format.setMustInput(mustInput && index == 0);
        if (format.isMustInput()) {
          display = "*" + display;
        }
        keyValue =
            new KeyValue(
                item.get("name"),
                display,
                new Object[] {format},
                columnIndex.incrementAndGet());
        captions.add(keyValue);
        ++index;
      }
    } else if (control instanceof DateRangeEdit) {
      DateRangeEdit dateRangeEdit = (DateRangeEdit)control;
      IDataEntityProperty startProperty = view.getModel().getProperty(dateRangeEdit.getStartDateFieldKey());

      if (startProperty == null) {
        return;
      }
      FieldHeaderWriterFormat startFormat = new FieldHeaderWriterFormat();
      startFormat.setMustInput(isMustInput(startProperty));
      KeyValue keyValue =
          new KeyValue(
              dateRangeEdit.getStartDateFieldKey(),
              getFinallyFieldName(
                  startProperty, startProperty.getDisplayName().getLocaleValue(), false),
              new Object[] {startFormat},
              columnIndex.incrementAndGet());
      captions.add(keyValue);
      IDataEntityProperty endProperty = view.getModel().getProperty(dateRangeEdit.getEndDateFieldKey());
      if (endProperty == null) {
        return;
      }
      FieldHeaderWriterFormat endFormat = new FieldHeaderWriterFormat();
      endFormat.setMustInput(isMustInput(endProperty));
      keyValue =
          new KeyValue(
              dateRangeEdit.getEndDateFieldKey(),
              getFinallyFieldName(
                  endProperty, endProperty.getDisplayName().getLocaleValue(), false),
              new Object[] {endFormat},
              columnIndex.incrementAndGet());
      captions.add(keyValue);
    } else if (control instanceof TimeRangeEdit) {
      TimeRangeEdit timeRangeEdit = (TimeRangeEdit)control;
      IDataEntityProperty startProperty = view.getModel().getProperty(timeRangeEdit.getStartDateFieldKey());

      if (startProperty == null) {
        return;
      }
      FieldHeaderWriterFormat startFormat = new FieldHeaderWriterFormat();
      startFormat.setMustInput(isMustInput(startProperty));
      KeyValue keyValue =
          new KeyValue(
              timeRangeEdit.getStartDateFieldKey(),
              getFinallyFieldName(
                  startProperty, startProperty.getDisplayName().getLocaleValue(), false),
              new Object[] {startFormat},
              columnIndex.incrementAndGet());
      captions.add(keyValue);
      IDataEntityProperty endProperty = view.getModel().getProperty(timeRangeEdit.getEndDateFieldKey());
      if (endProperty == null) {
        return;
      }
      FieldHeaderWriterFormat endFormat = new FieldHeaderWriterFormat();
      endFormat.setMustInput(isMustInput(endProperty));
      keyValue =
          new KeyValue(
              timeRangeEdit.getEndDateFieldKey(),
              getFinallyFieldName(
                  endProperty, endProperty.getDisplayName().getLocaleValue(), false),
              new Object[] {endFormat},
              columnIndex.incrementAndGet());
      captions.add(keyValue);
    } else if (field instanceof LargeTextProp) {
      FieldHeaderWriterFormat fieldFormat = new FieldHeaderWriterFormat();
      fieldFormat.setMustInput(isMustInput(field));
      KeyValue keyValue =
          new KeyValue(
              control.getKey(),
              getFinallyFieldName(field, field.getDisplayName().getLocaleValue(), false),
              new Object[] {fieldFormat},
              columnIndex.incrementAndGet());
      captions.add(keyValue);
      IDataEntityProperty tagProperty =
          (IDataEntityProperty)
              field.getParent().getProperties().get(control.getKey() + "_tag");
      FieldHeaderWriterFormat tagFormat = new FieldHeaderWriterFormat();
      tagFormat.setMustInput(isMustInput(field));
      keyValue =
          new KeyValue(
              (control.getKey() + "_tag"),
              getFinallyFieldName(field, tagProperty.getDisplayName().getLocaleValue(), false),
              new Object[] {tagFormat},
              columnIndex.incrementAndGet());
      captions.add(keyValue);
    } else if (field instanceof MuliLangTextProp) {

      IInteService service =
          (IInteService)ServiceFactory.getService(IInteService.class);
      List<EnabledLang> enableLangs = service.getMultiLangEnabledLang();
      List<String> items = new ArrayList<>(enableLangs.size());
      String currLang = RequestContext.getOrCreate().getLang().name();
      // Maps each column key to the language's display name, which forms the header text
      // "<caption>.<language name>".
      HashMap<String, String> langMap = Maps.newHashMapWithExpectedSize(3);
      for (EnabledLang lang : enableLangs) {
        if (lang.number.equals(currLang)) {
          items.add(0, field.getName() + "." + lang.number);
        } else {
          items.add(field.getName() + "." + lang.number);
        }
        langMap.put(field.getName() + "." + lang.number, lang.name);
      }
      int index = 0;
      for (String item : items) {
        FieldHeaderWriterFormat format = new FieldHeaderWriterFormat();
        format.setMustInput(isMustInput(field) && index == 0);
        KeyValue keyValue =
            new KeyValue(
                item,
                getFinallyFieldName(
                    field,
                    field.getDisplayName().getLocaleValue()
                        + "."
                        + langMap.get(item),
                    index == 0),
                new Object[] {format},
                columnIndex.incrementAndGet());
        captions.add(keyValue);
        ++index;
      }

    } else {
      // Any other field becomes a single column keyed by the control key; a control without a
      // bound property adds nothing.
      if (field == null) {
        return;
      }
      FieldHeaderWriterFormat format = new FieldHeaderWriterFormat();
      format.setMustInput(isMustInput(field));
      KeyValue keyValue =
          new KeyValue(
              control.getKey(),
              getFinallyFieldName(field, field.getDisplayName().getLocaleValue(), false),
              new Object[] {format},
              columnIndex.incrementAndGet());
      captions.add(keyValue);
    }
  }

  /**
   * Returns an insertion-ordered map keyed "number", "name" or "number_name". Each value holds
   * "name", the export column key, and "text", the header. QueryEdit controls use the fixed
   * properties "name" and "number". Other controls take the name and number properties declared by
   * the referenced base data type.
   */
  public static Map<String, Map<String, String>> prepareBasedataProps(
      Control control, String baseinfoformat) {
    LinkedHashMap<String, Map<String, String>> basedataProps =
        Maps.newLinkedHashMapWithExpectedSize(2);
    String imptPropName = "";
    String imptPropNumber = "";
    String imptProp = "";
    boolean isHrQueryBd = false;
    BasedataEdit basedataEdit = (BasedataEdit)control;
    IDataEntityProperty prop = basedataEdit.getProperty();
    BasedataEntityType refPropType =
        (BasedataEntityType)((IBasedataField)prop).getComplexType();
    DataEntityPropertyCollection properties = refPropType.getProperties();
    String nameField;
    String numberField;
    if (control instanceof QueryEdit) {
      isHrQueryBd = true;
      nameField = "name";
      numberField = "number";
    } else {
      nameField = refPropType.getNameProperty();
      numberField = refPropType.getNumberProperty();
    }
    // "number" adds a number column, and also a name column when the name and number properties
    // differ case-insensitively. "name" adds only a name column, and "number_name" adds one
    // combined column. Any other value leaves the map empty, so the field contributes no columns.
    switch (baseinfoformat) {
      case "number":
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
    }
    // For example, control key "dept" with number property "number" gives column "dept.number" and
    // header "<field caption>.<number property caption>". For QueryEdit controls the suffix is a
    // localized resource label instead of the property caption.
    if (StringUtils.isNotEmpty(imptPropNumber)) {
      IDataEntityProperty refProp =
          (IDataEntityProperty)properties.get(imptPropNumber);
      Map<String, String> attr =
          basedataProps.computeIfAbsent(
              "number",
              (val) -> {
                return new HashMap<>(6);
              });
      attr.put("name", control.getKey() + "." + imptPropNumber);
      String text = getDisplayName(refProp);
      if (isHrQueryBd) {
        text =
            ResManager.loadKDString(
                "工号",
                "ExportWriterBuilder_27",
                "hrmp-hies-import",
                new Object[0]);
      }
      attr.put("text", basedataEdit.getProperty().getDisplayName().getLocaleValue() + '.' + text);
      basedataProps.put("number", attr);
    }
    // Builds the name column the same way as the number column, keyed
    // "<controlKey>.<nameProperty>"; for QueryEdit controls the suffix comes from a localized
    // resource label.
    if (StringUtils.isNotEmpty(imptPropName)) {
      IDataEntityProperty refProp =
          (IDataEntityProperty)properties.get(imptPropName);
      Map<String, String> attr =
          basedataProps.computeIfAbsent(
              "name",
              (val) -> {
                return new HashMap<>(6);
              });
      attr.put("name", control.getKey() + "." + imptPropName);
      String text = getDisplayName(refProp);
      if (isHrQueryBd) {
        text =
            ResManager.loadKDString(
                "姓名", "ExportEntryDataHelper_1", "hrmp-hies-entry", new Object[0]);
      }
      attr.put("text", basedataEdit.getProperty().getDisplayName().getLocaleValue() + '.' + text);
      basedataProps.put("name", attr);
    }
    // The combined format uses the bare control key as the column key and the field caption
    // without a suffix as the header.
    if (StringUtils.isNotEmpty(imptProp)) {
      Map<String, String> attr =
          Maps.newHashMapWithExpectedSize(2);
      attr.put("name", control.getKey());
      attr.put("text", basedataEdit.getProperty().getDisplayName().getLocaleValue());
      basedataProps.put("number_name", attr);
    }
    return basedataProps;
  }

  /**
   * Returns the caption of the control's bound property in the current locale.
   */
  private static String getControlDisplayName(Control control) {
    FieldEdit fieldEdit = (FieldEdit)control;
    return fieldEdit.getProperty().getDisplayName().getLocaleValue();
  }

  /**
   * Falls back in two steps: a null property gives an empty string, and a property without a
   * display name gives its property name.
   */
  private static String getDisplayName(IDataEntityProperty prop) {
    if (prop == null) {
      return "";
    }
    LocaleString displayName = prop.getDisplayName();
    if (displayName == null) {
      return prop.getName();
    }
    return displayName.toString();
  }

  /**
   * Reads the required flag from whichever of the three property classes applies, and a null
   * property counts as not required. Any property that is neither kind of base data property is
   * handled as a FieldProp.
   */
  private static boolean isMustInput(IDataEntityProperty field) {

    if (field == null) {
      return false;
    }

    boolean result;
    if (field instanceof MulBasedataProp) {
      MulBasedataProp fieldProp = (MulBasedataProp)field;
      result = fieldProp.isMustInput();
    } else if (field instanceof BasedataProp) {
      BasedataProp fieldProp = (BasedataProp)field;
      result = fieldProp.isMustInput();
    } else {
      FieldProp fieldProp = (FieldProp)field;
      result = fieldProp.isMustInput();
    }

    return result;
  }

  /**
   * Adds "*" to the names of required fields, except for multi-language text columns outside the
   * current language. For example, for a required multi-language field, only the current-language
   * column reads "*Name.English", and the other language columns have no star.
   */
  private static String getFinallyFieldName(
      IDataEntityProperty field, String name, boolean isCurrentLang) {
    if (isMustInput(field)) {
      if (field instanceof MuliLangTextProp && !isCurrentLang) {
        return name;
      }
      return "*" + name;
    } else {
      return name;
    }
  }

  /**
   * Returns the entry's caption in the current locale. An empty caption falls back to the entry
   * key, and a missing caption falls back to a localized resource message.
   */
  public static String getEntryName(String entryKey, IDataModel dataModel) {

    LocaleString caption = dataModel.getProperty(entryKey).getDisplayName();
    if (caption != null) {
      return StringUtils.isEmpty(caption.toString())
          ? entryKey
          : caption.getLocaleValue();
    } else {
      return ResManager.loadKDString(
          "无单据体名称。", "ExcortEntry_1", "hrmp-hies-entry", new Object[0]);
    }
  }

  /**
   * Main entry point: it resolves the entry key from the parameters, loads the user's saved layout
   * for that entry, and builds the ordered header list.
   */
  public static List<KeyValue> getExpHeader(
      Map<String, Object> params,
      IFormView view,
      String defaultBaseinfoformat,
      Map<String, String> f7formatCfg) {

    String entryKey = getEntryKey(params);
    return initCaptions(
        entryKey,
        view,
        getSettingFieldInfo(view, entryKey),
        defaultBaseinfoformat,
        f7formatCfg);
  }

  /**
   * Returns true as soon as any "cwg" item in the user's saved layout has a "children" key,
   * meaning the layout contains at least one column group.
   */
  public static boolean hasMergeColumn(
      String entryKey,
      String entityId,
      IFormView view,
      String defaultBaseinfoformat,
      Map<String, String> f7formatCfg) {
    Map<String, Object> visibleFieldInfo = getSettingFieldInfo(view, entryKey);
    JSONArray cwgNames = (JSONArray)visibleFieldInfo.get("cwg");

    for (Object cwgName : cwgNames) {
      JSONObject cwgNameJsonObject = (JSONObject)cwgName;
      Object children = cwgNameJsonObject.get("children");
      if (children != null) {
        return true;
      }
    }

    return false;
  }

  /**
   * Column 0 is always the entry's id column, keyed "<entryKey>_id". Its format carries a cell
   * comment built from three localized lines. The remaining columns follow in the order of the
   * saved "cwg" list.
   */
  private static List<KeyValue> initCaptions(
      String entryKey,
      IFormView view,
      Map fieldMap,
      String defaultBaseinfoformat,
      Map<String, String> f7formatCfg) {

    List<KeyValue> captions = new ArrayList<>();
    // Starts at -1 so that the first incrementAndGet gives 0 to the id column.
    AtomicInteger columnIndex = new AtomicInteger(-1);
    FieldHeaderWriterFormat idFormat = new FieldHeaderWriterFormat();
    StringBuilder builder =
        new StringBuilder(
            ResManager.loadKDString(
                "1. 内码是匹配单据体或子单据体的唯一标识，用于确定数据的唯一性；",
                "ExportEntryDataHelper_0",
                "hrmp-hies-entry",
                new Object[0]));
    builder.append('\n');
    builder.append(
        ResManager.loadKDString(
            "2. 若需要更新分录信息，则需要填写内码，新增分录，则不需填写；",
            "ExportEntryDataHelper_3",
            "hrmp-hies-entry",
            new Object[0]));
    builder.append('\n');
    builder.append(
        ResManager.loadKDString(
            "3. 获取内码方式：使用“按引入模板引出”，则可引出分录的内码。",
            "ExportEntryDataHelper_4",
            "hrmp-hies-entry",
            new Object[0]));
    idFormat.setComment(builder.toString());
    KeyValue primaryKV =
        new KeyValue(
            entryKey + "_id",
            ResManager.loadKDString(
                "内码", "ExportEntryDataHelper_2", "hrmp-hies-entry", new Object[0]),
            new Object[] {idFormat},
            columnIndex.incrementAndGet());
    captions.add(primaryKV);
    JSONArray cwgNames = (JSONArray)fieldMap.get("cwg");

    for (Object cwgName : cwgNames) {
      JSONObject cwgNameJsonObject = (JSONObject)cwgName;
      String colId = cwgNameJsonObject.getString("colId");
      String name = cwgNameJsonObject.getString("name");
      Object children = cwgNameJsonObject.get("children");
      if (children != null) {
        // Filled only after the group KeyValue is built and added, by the getFieldCaption calls
        // below.
        List<KeyValue> subCaptions =
            Lists.newArrayListWithExpectedSize(16);
        // The group header takes the next index, and the counter is then stepped back, so the
        // first child column reuses the same index. For example, with the counter at 3 the group
        // gets 4, the counter returns to 3, and the first child also gets 4. The outer KeyValue is
        // keyed by the group's colId, and its value is an inner KeyValue holding the group name
        // and the child captions.
        int index = columnIndex.incrementAndGet();
        KeyValue groupCaption =
            new KeyValue(
                colId,
                new KeyValue(name, subCaptions, index),
                new Object[] {new FieldHeaderWriterFormat()},
                index);
        captions.add(groupCaption);
        columnIndex.decrementAndGet();
        for (Object item : (JSONArray)children) {
          JSONObject childJson = (JSONObject)item;
          String childColId = childJson.getString("colId");
          Control control = view.getControl(childColId);
          // Children with a missing control or an invisible control are skipped without using up
          // an index.
          if (ObjectUtils.isEmpty(control)) {
            ExportEntryDataHelper.LOGGER.error(
                "ControlAp_is_null,getFieldCation_columnIndex=" + columnIndex.get());
            continue;
          }
          if (control.isInvisible()) {
            continue;
          }
          // A format configured for this specific column in f7formatCfg overrides the default base
          // data format.
          String baseinfoformat =
              f7formatCfg.getOrDefault(childColId, defaultBaseinfoformat);
          getFieldCaption(subCaptions, columnIndex, view, control, baseinfoformat);
        }
      } else {
        // Ungrouped columns are appended directly to the top-level caption list, using the same
        // skip rules as group children.
        Control control = view.getControl(colId);
        if (ObjectUtils.isEmpty(control)) {
          ExportEntryDataHelper.LOGGER.error(
              "ControlAp_is_null,getFieldCation_columnIndex=" + columnIndex.get());
          continue;
        }
        if (control.isInvisible()) {
          continue;
        }
        String baseinfoformat = f7formatCfg.getOrDefault(colId, defaultBaseinfoformat);
        getFieldCaption(captions, columnIndex, view, control, baseinfoformat);
      }
    }

    return captions;
  }

  /**
   * Returns the first field of the entry's entity type whose key starts with "entryboid". Which
   * field counts as first follows the iteration order of the map returned by getFields. It returns
   * null when the entry is unknown, has no fields, or has no matching field.
   */
  public static Map.Entry<String, IDataEntityProperty> getEntryBoidEntityProperty(
      String entityId, String entryKey) {

    MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(entityId);
    EntityType entryEntityType =
        dataEntityType.getAllEntities().getOrDefault(entryKey, null);
    if (ObjectUtils.isEmpty(entryEntityType)) {
      return null;
    }
    Map<String, IDataEntityProperty> fields = entryEntityType.getFields();
    if (MapUtils.isEmpty(fields)) {
      return null;
    }
    Optional<Map.Entry<String, IDataEntityProperty>> findFirstEntryBoidKey =
            fields.entrySet().stream()
                    .filter(item -> item.getKey().startsWith("entryboid"))
                    .findFirst();
    if (findFirstEntryBoidKey.isPresent()) {
      return findFirstEntryBoidKey.get();
    }
    return null;
  }

  /**
   * Collects the layout items of each EntryAp whose key matches entryKey case-insensitively, and
   * maps them by key. Field groups are opened one level, so their members are mapped instead of
   * the group itself, and a later item with the same key replaces an earlier one.
   */
  private static Map<String, ControlAp> getEntryControlAps(
      List<ControlAp<?>> allItems, String entryKey) {
    Map<String, ControlAp> map =
        Maps.newHashMapWithExpectedSize(16);
    for (ControlAp<?> item : allItems) {
      if (entryKey.equalsIgnoreCase(item.getKey()) && item instanceof EntryAp) {
        EntryAp entryAp = (EntryAp)item;
        for (ControlAp ap : entryAp.getItems()) {
          if (ap instanceof EntryFieldGroupAp) {
            for (ControlAp groupItemAp : ((EntryFieldGroupAp)ap).getItems()) {
              map.put(groupItemAp.getKey(), groupItemAp);
            }
          } else {
            map.put(ap.getKey(), ap);
          }
        }
      }
    }
    return map;
  }

  /**
   * Loads the current user's setting JSON stored under the form's setting key and takes the object
   * held under entryKey. It returns that object's "cs" array, "cwg" array and "cv" object after
   * the removals below. The removals only change the objects parsed in this call.
   */
  private static Map<String, Object> getSettingFieldInfo(IFormView currView, String entryKey) {
    Map<String, Object> map = Maps.newHashMapWithExpectedSize(6);
    FormShowParameter showParameter = currView.getFormShowParameter();
    String settingkey = showParameter.getShowParameter().getSettingKey();
    String json =
        UserConfigServiceHelper.getSetting(
            Long.parseLong(RequestContext.get().getUserId()), settingkey);
    JSONObject settings = JSON.parseObject(json).getJSONObject(entryKey);
    JSONArray csJsonArray = settings.getJSONArray("cs");
    // 序号列不显示，排除掉
    csJsonArray.removeIf(
        item -> {
          String colId = (String)item;
          return "seq".equalsIgnoreCase(colId);
        });
    JSONArray cwgJsonArray = settings.getJSONArray("cwg");
    // 过滤掉单据体操作列，序号不处理，排除掉
    cwgJsonArray.removeIf(
        item -> {
          JSONObject obj = (JSONObject)item;
          String colId = obj.getString("colId");
          // Operation columns are detected through the view's control for each colId, while
          // sequence columns are matched by their colId alone.
          Control control = currView.getControl(obj.getString("colId"));
          return control instanceof OperationColumn || "seq".equalsIgnoreCase(colId);
        });
    JSONObject cvJsonObject = settings.getJSONObject("cv");
    // The "cv" object also loses its "seq" and "rk" keys, so neither reaches getCurrentEntryField.
    cvJsonObject.remove("seq");
    cvJsonObject.remove("rk");
    map.put("cs", csJsonArray);
    map.put("cwg", cwgJsonArray);
    map.put("cv", cvJsonObject);
    return map;
  }

  /**
   * For each base data field returned by getCurrentEntryField, looks up main property information
   * by the referenced type's name through MethodUtil.getBdMainProp. Results are keyed by the
   * property's own name rather than the map key, and null results are left out.
   */
  public static Map<String, Map<String, Object>> getEntryBdMainProp(
      IFormView view, String entryKey) {
    Map<String, Map<String, Object>> fieldMap =
        Maps.newHashMapWithExpectedSize(16);
    Map<String, IDataEntityProperty> currentEntryField =
        getCurrentEntryField(view, entryKey);
    Iterator<Map.Entry<String, IDataEntityProperty>> iterator =
        currentEntryField.entrySet().iterator();
    while (iterator.hasNext()) {
      Map.Entry<String, IDataEntityProperty> next = iterator.next();
      IDataEntityProperty fldProperty = next.getValue();
      Map<String, Object> bdMainProp = null;
      if (fldProperty instanceof IBasedataField) {
        BasedataEntityType type =
            (BasedataEntityType)((IBasedataField)fldProperty).getComplexType();
        bdMainProp = MethodUtil.getBdMainProp(type.getName());
      }
      if (bdMainProp != null) {
        fieldMap.put(fldProperty.getName(), bdMainProp);
      }
    }
    return fieldMap;
  }

  /**
   * Starts from all fields of the entry's entity type. It then adds entries for every "cs" column,
   * which may overwrite existing ones, and adds "cv" columns only when their key is not already
   * present.
   */
  public static Map<String, IDataEntityProperty> getCurrentEntryField(
      IFormView view, String entryKey) {
    Map<String, IDataEntityProperty> fields =
        Maps.newHashMapWithExpectedSize(16);
    MainEntityType mainEntityType =
        MetadataServiceHelper.getDataEntityType(view.getEntityId());
    EntityType entityType =
        mainEntityType.getAllEntities().get(entryKey);
    fields.putAll(entityType.getFields());

    Map<String, Object> fieldMap = getSettingFieldInfo(view, entryKey);
    JSONArray csNames = (JSONArray)fieldMap.get("cs");
    // Columns listed in "cs" always go through addField, so a range control here can replace
    // entity fields that share its start or end key.
    for (Object csName : csNames) {
      String colId = (String)csName;
      addField(fields, view, colId, entityType);
    }
    JSONObject cvNames = (JSONObject)fieldMap.get("cv");
    Iterator<Map.Entry<String, Object>> iterator = cvNames.entrySet().iterator();
    while (iterator.hasNext()) {
      Map.Entry<String, Object> next = iterator.next();
      String colId = next.getKey();
      if (!fields.containsKey(colId)) {
        // 只存取展示过的字段
        addField(fields, view, colId, entityType);
      }
    }
    return fields;
  }

  /**
   * Ignores a colId whose control is missing, is a BasedataPropEdit, or is not a FieldEdit. The
   * property is taken from the entity's fields first and from the control's binding otherwise.
   * Range controls register their start and end keys instead of colId, each falling back to that
   * property. For example, date range "period" whose start key exists in the entity but whose end
   * key does not maps the end key to the property resolved for "period".
   */
  private static void addField(
      Map<String, IDataEntityProperty> fields,
      IFormView view,
      String colId,
      EntityType entityType) {
    Control control = view.getControl(colId);
    if (control == null) {
      return;
    }
    if (control instanceof BasedataPropEdit) {
      return;
    }
    if (control instanceof FieldEdit) {
      Map<String, IDataEntityProperty> entityTypeFields = entityType.getFields();
      IDataEntityProperty property = entityTypeFields.get(colId);
      if (property == null) {
        FieldEdit fieldEdit = (FieldEdit)control;
        property = fieldEdit.getProperty();
      }
      if (control instanceof DateRangeEdit) {
        DateRangeEdit dateRangeEdit = (DateRangeEdit)control;
        IDataEntityProperty startProperty = entityTypeFields.get(dateRangeEdit.getStartDateFieldKey());
        if (startProperty != null) {
          fields.put(dateRangeEdit.getStartDateFieldKey(), startProperty);
        } else {
          fields.put(dateRangeEdit.getStartDateFieldKey(), property);
        }
        IDataEntityProperty endProperty = entityTypeFields.get(dateRangeEdit.getEndDateFieldKey());
        if (endProperty != null) {
          fields.put(dateRangeEdit.getEndDateFieldKey(), endProperty);
        } else {
          fields.put(dateRangeEdit.getEndDateFieldKey(), property);
        }
      } else if (control instanceof TimeRangeEdit) {
        TimeRangeEdit timeRangeEdit = (TimeRangeEdit)control;
        IDataEntityProperty startProperty = entityTypeFields.get(timeRangeEdit.getStartDateFieldKey());
        if (startProperty != null) {
          fields.put(timeRangeEdit.getStartDateFieldKey(), startProperty);
        } else {
          fields.put(timeRangeEdit.getStartDateFieldKey(), property);
        }
        IDataEntityProperty endProperty = entityTypeFields.get(timeRangeEdit.getEndDateFieldKey());
        if (endProperty != null) {
          fields.put(timeRangeEdit.getEndDateFieldKey(), endProperty);
        } else {
          fields.put(timeRangeEdit.getEndDateFieldKey(), property);
        }
      } else {
        fields.put(colId, property);
      }
    }
  }
}
