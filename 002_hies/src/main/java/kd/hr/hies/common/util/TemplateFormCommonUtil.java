/*
 * Static helpers for a template configuration form that hosts one child form per entity inside the
 * tab control "objtabap" and keeps the parent entry "tpltreeentryentity" in step with each child's
 * "treeentryentity". Tab pages are built at run time from TabPageAp metadata and a child form is
 * shown inside each one; the tab definitions and child page ids are stored as JSON maps in the
 * parent page cache under "tabPage" and "tabPageId", and later lookups, refreshes and removals
 * read them back. Edits in a child grid are copied to the parent rows that match by entity and
 * field number, and each copy ends with sendFormAction so the other view syncs. Rows removed from
 * a child tree are serialized into the child page cache under "disableEntry" so they can be
 * rebuilt when checked again. Other helpers build must-input and relation field lists from the
 * parent model and turn dotted property paths into display names through entity metadata.
 */
package kd.hr.hies.common.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dtx.util.DynamicObjectSerializeUtil;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.report.CellStyle;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.container.Tab;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.field.ComboItem;
import kd.bos.metadata.entity.businessfield.BillStatusField;
import kd.bos.metadata.entity.businessfield.ModifierField;
import kd.bos.metadata.entity.businessfield.PrintCountField;
import kd.bos.metadata.entity.businessfield.UserAvatarField;
import kd.bos.metadata.entity.commonfield.AttachmentCountField;
import kd.bos.metadata.entity.commonfield.AttachmentField;
import kd.bos.metadata.entity.commonfield.CheckBoxField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.commonfield.IconField;
import kd.bos.metadata.entity.commonfield.PictureField;
import kd.bos.metadata.entity.commonfield.RadioField;
import kd.bos.metadata.entity.commonfield.RadioGroupField;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.container.TabPageAp;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.portal.util.SerializationUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hies.common.dto.CustomTabPage;
import kd.hr.hies.common.dto.CustomTabPageId;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Declares only static members; every method works through the views, models and page caches
 * passed to it, so the class holds no state of its own.
 */
public class TemplateFormCommonUtil {

  /**
   * Appended to a tab page key to make the key and id of the flex panel nested in that page; a tab
   * key "abc" gives the panel "abcpanel".
   */
  private static final String KEY_PANEL_SUFFIX = "panel";

  public static String getResIfImportTip() {
    // Loads the localized text stored under resource id TemplateFieldUtil_1 in the
    // hrmp-hies-import project; the Chinese literal is the default text.
    return ResManager.loadKDString("是否引入", "TemplateFieldUtil_1", "hrmp-hies-import");
  }

  public static String getResIfExportTip() {
    // Same lookup as the import tip, using resource id TemplateFieldUtil_2.
    return ResManager.loadKDString("是否引出", "TemplateFieldUtil_2", "hrmp-hies-import");
  }

  /**
   * @param iDataModel
   * @param listKey
   * @param idPropertyName
   * @return
   */
  public static Set<String> getAllListIdSet(IDataModel iDataModel, String listKey, String idPropertyName) {
    // Collects the distinct ids found in one column of an entry; the set removes duplicates, so
    // three rows that point to the same record give one id.
    Set<String> idSet = new HashSet<>();
    // The row count comes from the model, while the rows themselves are read from the entry
    // collection, so both must describe the same entry.
    int listRowCount = iDataModel.getEntryRowCount(listKey);
    String id = null;
    DynamicObjectCollection entryEntity = iDataModel.getEntryEntity(listKey);
    for (int index = 0; index < listRowCount; index++) {
      // The column may hold a plain string id, a base data object (its primary key is used) or a
      // Long id; every kind is reduced to a string.
      Object value = entryEntity.get(index).get(idPropertyName);
      if (value instanceof String) {
        id = (String) value;
      } else if (value instanceof DynamicObject) {
        id = ((DynamicObject) value).getPkValue().toString();
      } else if (value instanceof Long) {
        id = value.toString();
      }
      // Empty strings are not added, so a row whose value is an empty string contributes nothing.
      if (!StringUtils.isEmpty(id)) {
        idSet.add(id);
      }
    }
    return idSet;
  }

  /**
   * @param iDataModel
   * @param listKey
   * @param propertyName
   * @return
   */
  public static Map<String, String> getAllListPropSet(IDataModel iDataModel, String listKey, String propertyName) {
    // Builds a map from each row's "number" to the JSON form of that row's multilingual value in
    // the given column.
    Map<String, String> propMap = Maps.newHashMapWithExpectedSize(16);
    int listRowCount = iDataModel.getEntryRowCount(listKey);
    DynamicObjectCollection entryEntity = iDataModel.getEntryEntity(listKey);
    for (int index = 0; index < listRowCount; index++) {
      // If two rows share the same number, the later row's value replaces the earlier one in the
      // map.
      String key = (String) entryEntity.get(index).get("number");
      // The column must hold a multilingual value; any other type fails at this cast with a
      // ClassCastException.
      OrmLocaleValue display = (OrmLocaleValue) entryEntity.get(index).get(propertyName);
      propMap.put(key, SerializationUtils.toJsonString(display));
    }
    return propMap;
  }

  public static void addTabPageNew(IFormView formView, CustomTabPage tabPage, String number, boolean isImport,
      boolean isDownloadCond, Boolean isOpen, Boolean isClear, Boolean canEdit, Boolean baseCanEdit, String uniqueval,
      Map<String, LinkedHashMap<String, Object>> dataMap, OperationStatus operationStatus) {
    // Builds a tab page at run time: a TabPageAp keyed by the tab page key, holding one flex panel
    // keyed by the same key plus the panel suffix.
    Container container = formView.getControl("objtabap");
    TabPageAp tabPageAp = new TabPageAp();
    tabPageAp.setId(tabPage.getTabPageKey());
    tabPageAp.setKey(tabPage.getTabPageKey());
    tabPageAp.setName(new LocaleString(tabPage.getTabPageName()));
    FlexPanelAp flexPanelAp = new FlexPanelAp();
    flexPanelAp.setKey(tabPage.getTabPageKey() + KEY_PANEL_SUFFIX);
    flexPanelAp.setId(tabPage.getTabPageKey() + KEY_PANEL_SUFFIX);
    flexPanelAp.createControl();
    // The panel becomes the tab page's only item, so the child form later shown in this tab has a
    // panel inside the page.
    tabPageAp.getItems().add(flexPanelAp);
    // Adds the new tab page to the tab container, and updateView pushes the changed container to
    // the client before the child form is shown into it.
    container.addControls(Lists.newArrayList(tabPageAp.createControl()));
    formView.updateView("objtabap");
    // These parameters travel with the child form's show parameter; the capacity of 10 matches the
    // ten entries put below.
    Map<String, Object> customParams = Maps.newHashMapWithExpectedSize(10);
    customParams.put("entityId", number);
    customParams.put("isImport", isImport);
    customParams.put("isOpen", isOpen);
    customParams.put("isClear", isClear);
    customParams.put("canEdit", canEdit);
    customParams.put("baseCanEdit", baseCanEdit);
    customParams.put("isDownloadCond", isDownloadCond);
    customParams.put("mainentityuniqueval", uniqueval);
    // The nested data map is passed as a JSON string, so the receiving form has to parse it back;
    // operationStatus is passed by name through toString, so a null status throws here.
    customParams.put("datamap", JSON.toJSONString(dataMap));
    customParams.put("operationStatus", operationStatus.toString());
    // 缓存自定义TabPage信息
    putTabPageToCache(formView, tabPage);
    // The tab page key doubles as the container target, so the child form opens inside this new
    // tab; showFormInContainer also records the child page id under that key.
    showFormInContainer(formView, "hies_tplfieldconf_new", tabPage.getTabPageKey(), customParams);
  }

  /**
   * 添加 TabPage
   *
   * @param formView
   * @param tabPage
   * @param number
   */
  public static void addTabPage(IFormView formView, CustomTabPage tabPage, String number, boolean isImport,
      boolean isDownloadCond, Boolean isOpen, Boolean isClear, Boolean canEdit, Boolean baseCanEdit, String uniqueval,
      Map<String, LinkedHashMap<String, Object>> dataMap, OperationStatus operationStatus) {
    // Runs the same steps as addTabPageNew with the same parameters: build the tab page and panel,
    // refresh "objtabap", cache the tab page, then show "hies_tplfieldconf_new" inside it.
    Container container = formView.getControl("objtabap");
    TabPageAp tabPageAp = new TabPageAp();
    tabPageAp.setId(tabPage.getTabPageKey());
    tabPageAp.setKey(tabPage.getTabPageKey());
    tabPageAp.setName(new LocaleString(tabPage.getTabPageName()));
    FlexPanelAp flexPanelAp = new FlexPanelAp();
    flexPanelAp.setKey(tabPage.getTabPageKey() + KEY_PANEL_SUFFIX);
    flexPanelAp.setId(tabPage.getTabPageKey() + KEY_PANEL_SUFFIX);
    flexPanelAp.createControl();
    tabPageAp.getItems().add(flexPanelAp);
    container.addControls(Lists.newArrayList(tabPageAp.createControl()));
    formView.updateView("objtabap");
    Map<String, Object> customParams = Maps.newHashMapWithExpectedSize(10);
    customParams.put("entityId", number);
    customParams.put("isImport", isImport);
    customParams.put("isOpen", isOpen);
    customParams.put("isClear", isClear);
    customParams.put("canEdit", canEdit);
    customParams.put("baseCanEdit", baseCanEdit);
    customParams.put("isDownloadCond", isDownloadCond);
    customParams.put("mainentityuniqueval", uniqueval);
    customParams.put("datamap", JSON.toJSONString(dataMap));
    customParams.put("operationStatus", operationStatus.toString());
    // 缓存自定义TabPage信息
    putTabPageToCache(formView, tabPage);
    showFormInContainer(formView, "hies_tplfieldconf_new", tabPage.getTabPageKey(), customParams);
  }

  /**
   * 
   * @param parentView
   * @param tabPageKey
   * @param mustInputField
   * @param cancelUnique
   */
  public static void refreshTabPage(IFormView parentView, String tabPageKey, String mustInputField,
      String cancelUnique, Boolean isEnable) {
    // Finds the child form shown in this tab through the page id stored by showFormInContainer; if
    // that tab was never shown, nothing happens.
    CustomTabPageId customTabPageId = getTabPageIdCache(parentView, tabPageKey);
    IDataModel parentModel = parentView.getModel();
    String tmpltype = (String) parentModel.getValue("tmpltype");
    // The template counts as an import template only when "tmpltype" equals "IMPT" ignoring case;
    // any other value, including null, skips both flag updates below.
    boolean isImport = "IMPT".equalsIgnoreCase(tmpltype);
    if (ObjectUtils.isNotEmpty(customTabPageId)) {
      IFormView childView = parentView.getView(customTabPageId.getTabPageId());
      IDataModel model = childView.getModel();
      // Refreshes the child grid before its rows are read and changed.
      childView.updateView("treeentryentity");
      DynamicObjectCollection dynColl = model.getEntryEntity("treeentryentity");
      for (int i = 0; i < dynColl.size(); i++) {
        DynamicObject dyn = dynColl.get(i);
        String fieldNumber = (String) dyn.get("fieldnumber");
        String fieldName = dyn.getString("fieldname");
        // Rows with a blank field name are group rows; their description, display name, import
        // description and attribute columns are locked.
        if (isParentNode(fieldName)) {
          childView.setEnable(false, i,
              new String[] { "entitydescription", "displayname", "fieldimportdesc", "imptattr", "exptattr" });
        }
        if (!StringUtils.isBlank(fieldNumber)) {
          // 唯一性
          if (isUniqueval(mustInputField, fieldNumber) && isImport) {
            // A field named in the must-input list is forced to be imported and must-input, and
            // this only happens for import templates.
            model.setValue("isimport", true, i);
            model.setValue("ismustinput", true, i);
          }
          // 取消唯一性
          if (isCancelUnique(cancelUnique, fieldNumber) && isImport) {
            // The cancel list is applied after the must-input list, so a field found in both ends
            // up neither imported nor must-input; with mustInputField "a,b" and cancelUnique "b",
            // row "b" is set true then false.
            model.setValue("ismustinput", false, i);
            model.setValue("isimport", false, i);
          }
        }

      }
      // Applies the grid's enable, style and parent must-input rules again after the row values
      // have changed.
      refreshChildEntryFieldDisplay(childView);
      // 发送同步消息
      parentView.sendFormAction(childView);
    }
  }
  
  /**
   * 
   * @param view
   */
  public static void refreshTabPage(IFormView view) {
    // Works on a view that is itself the child form: the parent view supplies the template type
    // and the given view supplies the grid.
    IFormView parentView = view.getParentView();
    IDataModel parentModel = parentView.getModel();
    String tmpltype = (String) parentModel.getValue("tmpltype");
    boolean isImport = "IMPT".equalsIgnoreCase(tmpltype);
    IFormView childView = view;
    IDataModel model = childView.getModel();
    // Refreshes the child grid before its rows are scanned.
    childView.updateView("treeentryentity");
    DynamicObjectCollection dynColl = model.getEntryEntity("treeentryentity");
    for (int i = 0; i < dynColl.size(); i++) {
      DynamicObject dyn = dynColl.get(i);
      String fieldNumber = (String) dyn.get("fieldnumber");
      String fieldName = (String) dyn.get("fieldname");
      // Locks the descriptive and attribute columns of group rows, the rows whose field name is
      // blank.
      if (isParentNode(fieldName)) {
        childView.setEnable(false, i,
            new String[] { "entitydescription", "displayname", "fieldimportdesc", "imptattr", "exptattr" });
      }
      if (!StringUtils.isBlank(fieldNumber)) {
        // Each row that has a field number triggers a full pass of refreshChildEntryFieldDisplay
        // over the whole grid.
        refreshChildEntryFieldDisplay(childView);
      }

    }
  }

  private static boolean isParentNode(String fieldName) {
    // Blank means null, empty or whitespace only; such a row is treated as a group row, not a
    // field row.
    return StringUtils.isBlank(fieldName);
  }

  /**
   * 
   * @param parentView
   * @param tabPageKey
   */
  public static void clearDisplayName(IFormView parentView, String tabPageKey) {
    // Does nothing when no child page id is stored for this tab key.
    CustomTabPageId customTabPageId = getTabPageIdCache(parentView, tabPageKey);
    if (ObjectUtils.isNotEmpty(customTabPageId)) {
      IFormView childView = parentView.getView(customTabPageId.getTabPageId());
      IDataModel model = childView.getModel();
      DynamicObjectCollection dynColl = model.getEntryEntity("treeentryentity");
      // The two columns are cleared for every row between beginInit and endInit, the model's
      // initialization mode, and the grid is then refreshed explicitly with updateView.
      model.beginInit();
      for (int i = 0; i < dynColl.size(); i++) {
        model.setValue("entitydescription", "", i);
        model.setValue("displayname", "", i);
      }
      model.endInit();
      childView.updateView("treeentryentity");
      // 发送同步消息
      parentView.sendFormAction(childView);
    }
  }

  /**
   * @param mainentityuniqueval
   * @param fieldNumber
   * @return
   */
  private static boolean isUniqueval(String mainentityuniqueval, String fieldNumber) {
    // Splits the comma list and tests for an exact match with no trimming; "number,name" matches
    // "name", but "number, name" does not, because that item keeps its leading space.
    boolean isUniqueval = false;
    // A null or blank list never matches, so the method returns false.
    if (StringUtils.isNotBlank(mainentityuniqueval)) {
      String[] split = mainentityuniqueval.split(",");
      List<String> uniquevalList = Arrays.asList(split);
      if (uniquevalList.contains(fieldNumber)) {
        isUniqueval = true;
      }
    }
    return isUniqueval;
  }

  /**
   * @param cancelUnique
   * @param fieldNumber
   * @return
   */
  private static boolean isCancelUnique(String cancelUnique, String fieldNumber) {
    // Uses the same exact comma-list match as isUniqueval; a null or blank list returns false.
    boolean isCancelUnique = false;
    if (StringUtils.isNotBlank(cancelUnique)) {
      String[] split = cancelUnique.split(",");
      List<String> uniquevalList = Arrays.asList(split);
      if (uniquevalList.contains(fieldNumber)) {
        isCancelUnique = true;
      }
    }
    return isCancelUnique;
  }

  /**
   * 在TabPage中展示 formView
   * 
   * @param formView
   * @param formId
   * @param containerKey
   * @param customParams
   */
  public static void showFormInContainer(IFormView formView, String formId, String containerKey,
      Map<String, Object> customParams) {
    // Starts from a generic show parameter built from a one-entry map that names the form id.
    Map<String, Object> param = Maps.newHashMapWithExpectedSize(1);
    param.put("formId", formId);
    FormShowParameter showParameter = FormShowParameter.createFormShowParameter(param);
    // Custom parameters are attached only when the map is non-empty; a null or empty map leaves
    // the show parameter without them.
    if (!CollectionUtils.isEmpty(customParams)) {
      showParameter.setCustomParams(customParams);
    }
    // InContainer with a target key places the form inside the control that has that key, here the
    // tab page created by the caller.
    showParameter.getOpenStyle().setShowType(ShowType.InContainer);
    showParameter.getOpenStyle().setTargetKey(containerKey);
    formView.showForm(showParameter);
    // Stores the pair of container key and page id in the "tabPageId" cache; getTabPageIdCache and
    // parentView.getView later depend on this pair to reach the child view.
    putTabPageIdToCache(formView, new CustomTabPageId(containerKey, showParameter.getPageId()));
  }

  /**
   * 根据 tabPageKey 删除指定的 TabPage
   * 
   * @param view
   * @param tabPageKey
   */
  public static void removeTabPage(IFormView view, String tabPageKey) {
    // Deletes the tab control first, then removes its "tabPage" cache entry, so getTabPageCache
    // stops listing it.
    Tab tab = view.getControl("objtabap");
    tab.deleteControls(new String[] { tabPageKey });
    removeTabPageCache(view, tabPageKey);
    // 设置展示选中主表的 TabPage
    activeMainEntityTabPage(view);
  }
  
  /**
   * 根据 tabPageKey 删除指定的 TabPage
   * 
   * @param view
   * @param tabPageKey
   */
  public static void removeTabPageAndEntry(IFormView view, String tabPageKey) {
    Tab tab = view.getControl("objtabap");
    tab.deleteControls(new String[] { tabPageKey });
    removeTabPageCache(view, tabPageKey);
    // 设置展示选中主表的 TabPage
    activeMainEntityTabPage(view);
    // Besides the tab, deletes every parent entry row whose child entity value equals the tab page
    // key.
    IDataModel model = view.getModel();
    int rows = model.getEntryRowCount("tpltreeentryentity");
    // Walks from the last row down, so deleting a row never shifts the rows still to be visited;
    // with rows 1 and 2 matching, row 2 is deleted before row 1.
    for (int i = rows - 1; i >= 0; i--) {
      // Every row is expected to have a childentity value, because toString is called on it.
      String id = model.getValue("childentity", i).toString();
      if (id.equals(tabPageKey)) {
        model.deleteEntryRow("tpltreeentryentity", i);
      }
    }
  }

  /**
   * 删除所有自定义的 TabPage
   * 
   * @param formView
   */
  public static void removeAllTabPage(IFormView formView) {
    IDataModel model = formView.getModel();
    // The cache is read once before the loop and removeTabPage rewrites the cache on each call,
    // but the loop walks this parsed copy, so the removals do not disturb it.
    LinkedHashMap<String, CustomTabPage> tabPageCache = getTabPageCache(formView);
    for (Map.Entry<String, CustomTabPage> customTabPageEntry : tabPageCache.entrySet()) {
      String key = customTabPageEntry.getKey();
      // 删除指定的 TabPage
      removeTabPage(formView, key);
    }
    // Clears both the field entry and the entity relation entry inside initialization mode after
    // all tabs are gone.
    model.beginInit();
    model.deleteEntryData("tpltreeentryentity");
    model.deleteEntryData("entityrelation");
    model.endInit();
  }
  
  /**
   * 删除所有自定义的 TabPage
   * 
   * @param formView
   */
  public static void removeAllTabPageExEntity(IFormView formView) {
    // Removes every cached tab page like removeAllTabPage but leaves the "tpltreeentryentity" and
    // "entityrelation" entries untouched.
    LinkedHashMap<String, CustomTabPage> tabPageCache = getTabPageCache(formView);
    for (Map.Entry<String, CustomTabPage> customTabPageEntry : tabPageCache.entrySet()) {
      String key = customTabPageEntry.getKey();
      // 删除指定的 TabPage
      removeTabPage(formView, key);
    }
  }

  /**
   * 删除所有自定义的 TabPage
   * 
   * @param formView
   */
  public static void removeTabPage(IFormView formView) {
    // Same loop as removeAllTabPageExEntity: removes every cached tab page and reactivates the
    // main entity's tab, without touching any entry data.
    LinkedHashMap<String, CustomTabPage> tabPageCache = getTabPageCache(formView);
    for (Map.Entry<String, CustomTabPage> customTabPageEntry : tabPageCache.entrySet()) {
      String key = customTabPageEntry.getKey();
      // 删除指定的 TabPage
      removeTabPage(formView, key);
    }
  }

  /**
   * 获取所有实体
   * 
   * @param formView
   * @return
   */
  public static LinkedHashMap<String, String> getAllEntity(IFormView formView) {
    // Keys have the form id:number and values are entity names; a main entity with id "123",
    // number "abc" and name "X" gives "123:abc" mapped to "X".
    LinkedHashMap<String, String> objectMap = new LinkedHashMap<>(16);
    DynamicObject mainDyObj = (DynamicObject) formView.getModel().getValue("entity");
    // Adds the main entity first, when it is set, so it heads the insertion-ordered map.
    if (Objects.nonNull(mainDyObj)) {
      // 构建 id,number 主键
      objectMap.put(mainDyObj.getString("id") + ":" + mainDyObj.getString("number"), mainDyObj.getString("name"));
    }
    DynamicObjectCollection subEntityCollection = formView.getModel()
        .getEntryEntity("entityrelation");
    // Related entities follow in relation row order, and rows without a related entity are
    // skipped; a repeated key keeps its first position but takes the later name.
    if (subEntityCollection.size() > 0) {
      subEntityCollection.stream()
          .filter(entityDynamicObject -> Objects.nonNull(entityDynamicObject.get("rentity"))).forEach(entityDynamicObject -> {
            // 构建 id,number 主键
            objectMap.put(((DynamicObject) entityDynamicObject.get("rentity")).getString("id") + ":"
                + ((DynamicObject) entityDynamicObject.get("rentity")).getString("number"),
                ((DynamicObject) entityDynamicObject.get("rentity")).getString("name"));
          });
    }
    return objectMap;
  }

  /**
   * 存储 formView 中自定义的 CustomTabPage
   * 
   * @param formView
   * @param tabPage
   */
  public static void putTabPageToCache(IFormView formView, CustomTabPage tabPage) {
    // Performs a read-modify-write of the JSON map stored under "tabPage"; the map is parsed back
    // as a LinkedHashMap so that tab order is kept.
    LinkedHashMap<String, CustomTabPage> tabPageMap;
    String cacheTabPage = formView.getPageCache().get("tabPage");
    if (StringUtils.isBlank(cacheTabPage)) {
      tabPageMap = new LinkedHashMap<>();
      tabPageMap.put(tabPage.getTabPageKey(), tabPage);
    } else {
      tabPageMap = JSON.parseObject(cacheTabPage, new TypeReference<LinkedHashMap<String, CustomTabPage>>() {});
      // Putting an existing key replaces its tab page but keeps the key's original position in the
      // order.
      tabPageMap.put(tabPage.getTabPageKey(), tabPage);
    }
    formView.getPageCache().put("tabPage", JSON.toJSONString(tabPageMap));
  }

  /**
   * 存储 formView 中自定义的 CustomTabPageId
   * 
   * @param formView
   * @param tabPageId
   */
  public static void putTabPageIdToCache(IFormView formView, CustomTabPageId tabPageId) {
    // Performs the same read-modify-write as putTabPageToCache, on the "tabPageId" map of tab keys
    // to child page ids.
    LinkedHashMap<String, CustomTabPageId> tabPageMap;
    String cacheTabPage = formView.getPageCache().get("tabPageId");
    if (StringUtils.isBlank(cacheTabPage)) {
      tabPageMap = new LinkedHashMap<>();
      tabPageMap.put(tabPageId.getTabPageKey(), tabPageId);
    } else {
      tabPageMap = JSON.parseObject(cacheTabPage, new TypeReference<LinkedHashMap<String, CustomTabPageId>>() {});
      tabPageMap.put(tabPageId.getTabPageKey(), tabPageId);
    }
    formView.getPageCache().put("tabPageId", JSON.toJSONString(tabPageMap));
  }

  /**
   * 获取自定义的 CustomTabPage
   * 
   * @param formView
   * @return
   */
  public static LinkedHashMap<String, CustomTabPage> getTabPageCache(IFormView formView) {
    // Parses a new map on every call, so changing the returned map does not change the cache;
    // changes must go through putTabPageToCache or removeTabPageCache.
    LinkedHashMap<String, CustomTabPage> tabPageMap;
    String cacheTabPage = formView.getPageCache().get("tabPage");
    if (StringUtils.isBlank(cacheTabPage)) {
      tabPageMap = new LinkedHashMap<>();
    } else {
      tabPageMap = JSON.parseObject(cacheTabPage, new TypeReference<LinkedHashMap<String, CustomTabPage>>() {});
    }
    return tabPageMap;
  }
  
  /**
   * 获取自定义的 CustomTabPageId
   * 
   * @param formView
   * @return
   */
  public static LinkedHashMap<String, CustomTabPageId> getTabPageIdCache(IFormView formView) {
    // Returns every stored tab key to page id pair, or an empty map when nothing has been cached
    // yet.
    LinkedHashMap<String, CustomTabPageId> tabPageMap;
    String cacheTabPage = formView.getPageCache().get("tabPageId");
    if (StringUtils.isBlank(cacheTabPage)) {
      tabPageMap = new LinkedHashMap<>();
    } else {
      tabPageMap = JSON.parseObject(cacheTabPage, new TypeReference<LinkedHashMap<String, CustomTabPageId>>() {});
    }
    return tabPageMap;
  }
  /**
   * 获取自定义的 CustomTabPageId
   * @param tabPageIdKey TabPageKey
   * @param formView
   * @return
   */
  public static CustomTabPageId getTabPageIdCache(IFormView formView,String tabPageIdKey) {
    // Returns null when the cache is blank or the key is absent, which is why callers test the
    // result with isNotEmpty before use.
    LinkedHashMap<String, CustomTabPageId> tabPageMap;
    String cacheTabPage = formView.getPageCache().get("tabPageId");
    if (StringUtils.isBlank(cacheTabPage)) {
      tabPageMap = new LinkedHashMap<>();
    } else {
      tabPageMap = JSON.parseObject(cacheTabPage, new TypeReference<LinkedHashMap<String, CustomTabPageId>>() {});
    }
    return tabPageMap.get(tabPageIdKey);
  }

  /**
   * 从缓存中删除指定的 CustomTabPage
   * 
   * @param formView
   * @param tabPageKey
   */
  public static void removeTabPageCache(IFormView formView, String tabPageKey) {
    // Writes the map back even when the cache was blank, leaving an empty JSON object under
    // "tabPage".
    LinkedHashMap<String, CustomTabPage> tabPageMap;
    String cacheTabPage = formView.getPageCache().get("tabPage");
    if (StringUtils.isBlank(cacheTabPage)) {
      tabPageMap = new LinkedHashMap<>();
    } else {
      tabPageMap = JSON.parseObject(cacheTabPage, new TypeReference<LinkedHashMap<String, CustomTabPage>>() {});
      tabPageMap.remove(tabPageKey);
    }
    formView.getPageCache().put("tabPage", JSON.toJSONString(tabPageMap));
  }

  /**
   * 激活指定 TabPage
   * 
   * @param formView
   * @param tabPageKey
   */
  public static void activeTabPage(IFormView formView, String tabPageKey) {
    Tab tab = formView.getControl("objtabap");
    // The key must be one of the tab page keys currently in "objtabap".
    tab.activeTab(tabPageKey);
  }

  /**
   * 激活主表 TabPage
   * 
   * @param formView
   */
  public static void activeMainEntityTabPage(IFormView formView) {
    // Activates the tab keyed by the main entity's primary key; nothing happens when no main
    // entity is selected.
    Tab tab = formView.getControl("objtabap");
    IDataModel model = formView.getModel();
    DynamicObject mainDyObj = (DynamicObject) model.getValue("entity");
    if (Objects.nonNull(mainDyObj)) {
      tab.activeTab(mainDyObj.getPkValue().toString());
    }
  }

  /**
   * 获取实体中所有必填字段
   * 
   * @param model
   * @param entityNumber
   * @return
   */
  public static String getEntityMustInputField(IDataModel model, String entityNumber) {
    // Joins the unique fields and the relation fields of one entity with a comma; unique "number"
    // and relation ",org," give "number,,org,".
    Map<String, Map<String, Object>> uniqueMap = TemplateFormCommonUtil.getAllEntityUnique(model);
    Map<String, Object> uniqueDataMap = uniqueMap.get(entityNumber);
    // An entity missing from the map contributes an empty string instead of failing.
    String uniqueVal = ObjectUtils.isEmpty(uniqueDataMap) ? "" : (String) uniqueDataMap.get("uniqueVal");
    // 关联字段
    Map<String, Map<String, Object>> relationFieldMap = TemplateFormCommonUtil.getAllEntityRelationField(model);
    Map<String, Object> relationFieldDataMap = relationFieldMap.get(entityNumber);
    // The relation field list is also stored under "uniqueVal", the same key used by
    // getAllEntityUnique.
    String relationField = ObjectUtils.isEmpty(relationFieldDataMap) ? "" : (String) relationFieldDataMap.get("uniqueVal");
    // 合并系统必填字段
    return uniqueVal + "," + relationField;
  }

  /**
   * 获取所有实体中所有必填字段
   * 
   * @param model
   * @return
   */
  public static String getAllEntityMustInputField(IDataModel model) {
    // Prefixes every value with a comma, across all entities; unique values "a" and "b" and one
    // relation value ",c," give ",a,b,,c,".
    StringBuilder sb = new StringBuilder();
    Map<String, Map<String, Object>> uniqueMap = TemplateFormCommonUtil.getAllEntityUnique(model);
    for (Map.Entry<String, Map<String, Object>> entry : uniqueMap.entrySet()) {
      Map<String, Object> uniqueDataMap = entry.getValue();
      String uniqueVal = ObjectUtils.isEmpty(uniqueDataMap) ? "" : (String) uniqueDataMap.get("uniqueVal");
      // Empty items that come from the leading and repeated commas are harmless for the comma-list
      // checks, because those compare only non-blank field numbers.
      sb.append(",").append(uniqueVal);
    }
    // 关联字段
    Map<String, Map<String, Object>> relationFieldMap = TemplateFormCommonUtil.getAllEntityRelationField(model);
    for (Map.Entry<String, Map<String, Object>> entry : relationFieldMap.entrySet()) {
      Map<String, Object> relationFieldDataMap = entry.getValue();
      String relationField = ObjectUtils.isEmpty(relationFieldDataMap) ? "" : (String) relationFieldDataMap.get("uniqueVal");
      sb.append(",").append(relationField);
    }
    // 合并系统必填字段
    return sb.toString();
  }
  /**
   * 获取实体中元数据所有必填字段
   * 
   * @param entityNumber
   * @return
   */
  public static String getEntityMetaMustInputField(IDataModel model, String entityNumber) {
    // Reads the parent field entry and returns, with a trailing comma, the numbers of this
    // entity's fields whose name contains "*", the marker treated here as must-input.
    DynamicObjectCollection dynColl = model.getEntryEntity("tpltreeentryentity");
    StringBuilder sb = new StringBuilder();
    for(DynamicObject dyn : dynColl) {
      String fieldNumber = (String)dyn.get("fieldnumber");
      String fieldName = dyn.getString("fieldname");
      String childEntityNumber = (String)dyn.get("childentity");
      if(HRStringUtils.equals(childEntityNumber,entityNumber)) {
        // A row needs both a field number and a field name to qualify, so group rows are never
        // listed; a row "name" named "Name*" adds "name,".
        boolean isMustInput = StringUtils.isNotBlank(fieldNumber)&&StringUtils.isNotBlank(fieldName) && fieldName.contains("*");
        if(isMustInput) {
          sb.append(fieldNumber).append(",");
        }
      }
    }
    return sb.toString();
  }

  /**
   * 获取所有实体的唯一性
   * 
   * @param model
   * @return
   */
  public static Map<String, Map<String, Object>> getAllEntityUnique(IDataModel model) {
    // Maps each entity number to its unique fields under "uniqueVal" and an empty "cancelUnique"
    // list; the main entity comes first.
    Map<String, Map<String, Object>> uniqueMap = new LinkedHashMap<>(16);
    DynamicObject mainDyObj = (DynamicObject) model.getValue("entity");
    if (Objects.nonNull(mainDyObj)) {
      String entityNumber = mainDyObj.getString("number");
      Map<String, Object> data = new HashMap<>(2);
      // The main entity's unique fields come from the header field "mainentityuniqueval", while
      // related entities use the "entityuniqueval" column of their relation row.
      String value = (String) model.getValue("mainentityuniqueval");
      data.put("uniqueVal", value);
      data.put("cancelUnique", new ArrayList<String>());
      uniqueMap.put(entityNumber, data);
    }
    DynamicObjectCollection subEntityCollection = model.getEntryEntity("entityrelation");
    if (subEntityCollection.size() > 0) {
      subEntityCollection.stream()
          .filter(entityDynamicObject -> Objects.nonNull(entityDynamicObject.get("rentity"))).forEach(entityDynamicObject -> {
            String entityNumber = ((DynamicObject) entityDynamicObject.get("rentity")).getString("number");
            String uniqueVal = entityDynamicObject.getString("entityuniqueval");
            Map<String, Object> data = new HashMap<>(2);
            data.put("uniqueVal", uniqueVal);
            data.put("cancelUnique", new ArrayList<String>());
            // A related entity whose number equals the main entity's replaces the main entity's
            // entry.
            uniqueMap.put(entityNumber, data);
          });
    }
    return uniqueMap;
  }

  /**
   * 获取所有实体关联字段
   * 
   * @param model
   * @return
   */
  public static Map<String, Map<String, Object>> getAllEntityRelationField(IDataModel model) {
    // Builds relation fields in two passes: the main entity gets the right-hand properties of all
    // relation rows, and each related entity gets its own left-hand property.
    Map<String, Map<String, Object>> relationFieldMap = new LinkedHashMap<>(16);
    DynamicObjectCollection subEntityCollection = model.getEntryEntity("entityrelation");
    DynamicObject mainDyObj = (DynamicObject) model.getValue("entity");
    if (Objects.nonNull(mainDyObj)) {
      String mainEntityNumber = mainDyObj.getString("number");
      // The main entity's entry exists only when there is at least one relation row, even if every
      // row is filtered out for a missing related entity.
      if (subEntityCollection.size() > 0) {
        StringBuilder sb = new StringBuilder();
        subEntityCollection.stream()
            .filter(entityDynamicObject -> Objects.nonNull(entityDynamicObject.get("rentity")))
            .forEach(entityDynamicObject -> {
              String rightPropVal = entityDynamicObject.getString("relationrightprop");
              if (StringUtils.isNotBlank(rightPropVal)) {
                // Splits the property path on dots: three parts take the middle segment and two
                // parts take the last, so "e.org.name" and "e.org" both give "org", and other
                // lengths give "".
                String[] split = rightPropVal.split("\\.");
                String propVal = "";
                if (split.length == 3) {
                  propVal = split[1];
                } else if (split.length == 2) {
                  propVal = split[split.length - 1];
                }
                // The comma is appended even when no segment was taken, so a one-part path still
                // adds an empty item.
                sb.append(propVal).append(",");
              }
            });
        Map<String, Object> data = new HashMap<>(2);
        data.put("uniqueVal", sb.toString());
        data.put("cancelUnique", new ArrayList<String>());
        relationFieldMap.put(mainEntityNumber, data);
      }
    }

    if (subEntityCollection.size() > 0) {
      subEntityCollection.stream()
          .filter(entityDynamicObject -> Objects.nonNull(entityDynamicObject.get("rentity"))).forEach(entityDynamicObject -> {
            String entityNumber = ((DynamicObject) entityDynamicObject.get("rentity")).getString("number");
            String leftPropVal = entityDynamicObject.getString("relationleftprop");
            Map<String, Object> data = new HashMap<>(2);
            String propVal = "";
            if (StringUtils.isNotBlank(leftPropVal)) {
              String[] split = leftPropVal.split("\\.");
              if (split.length == 3) {
                propVal = split[1];
              } else if (split.length == 2) {
                propVal = split[split.length - 1];
              }
            }
            // Wraps the single property in commas, for example ",org,", so that joining it after
            // another list still leaves a separator.
            data.put("uniqueVal", "," + propVal + ",");
            data.put("cancelUnique", new ArrayList<String>());
            // A related entity that repeats, or that equals the main entity, replaces the entry
            // written earlier for that number.
            relationFieldMap.put(entityNumber, data);
          });
    }
    return relationFieldMap;
  }

  /**
   * @param view
   * @param rowIndex
   * @param propertyName
   * @param newValue
   */
  public static void updateParentEntry(IFormView view, int rowIndex, String propertyName, Object newValue) {
    // Identifies the child row by its field number and child entity, then updates every parent row
    // with the same pair.
    DynamicObject rowEntity = view.getModel().getEntryRowEntity("treeentryentity", rowIndex);
    String fieldNumber = rowEntity.getString("fieldnumber");
    String entityId = rowEntity.getString("childentity");

    // The parent view's model owns "tpltreeentryentity", so this must be called from a child form
    // that has a parent view.
    IDataModel parentDataModel = view.getParentView().getModel();
    DynamicObjectCollection collection = parentDataModel.getEntryEntity("tpltreeentryentity");
    for (DynamicObject dynamicObject : collection) {
      boolean isEntityId = entityId.equals(dynamicObject.getString("childentity"));
      boolean isFieldNumber = fieldNumber.equals(dynamicObject.getString("fieldnumber"));
      if (isEntityId && isFieldNumber) {
        Object obj = dynamicObject.get(propertyName);
        // A multilingual property is copied from the child row's locale string, carrying all
        // languages, instead of newValue; any other property takes newValue inside initialization
        // mode.
        if (obj instanceof OrmLocaleValue) {
          ILocaleString localeString = rowEntity.getLocaleString(propertyName);
          dynamicObject.set(propertyName, localeString);
        } else {
          parentDataModel.beginInit();
          dynamicObject.set(propertyName, newValue);
          parentDataModel.endInit();
        }
      }
    }
    // Refreshes the parent grid and then sends the sync action so the client sees the changed
    // rows.
    view.getParentView().updateView("tpltreeentryentity");
    // 发送同步消息
    view.sendFormAction(view.getParentView());
  }

  /**
   * 更新分录是否引入状态
   * 
   * @param checkedNode
   * @param treeNode
   * @param view
   * @param entityId
   * @param fieldNumber
   * @param newValue
   */
  public static void updateEntryField(Set<TreeNode> checkedNode,TreeNode treeNode, IFormView view, String entityId, String fieldNumber,
      Boolean newValue) {
    // Checking adds tree rows back from the "disableEntry" cache and unchecking removes the row,
    // with the parent entry mirrored in both cases.
    IDataModel model = view.getModel();
    String tmpltype = (String) view.getParentView().getModel().getValue("tmpltype");
    DynamicObjectCollection collection = model.getEntryEntity("treeentryentity");
    Iterator<DynamicObject> iterator = collection.iterator();
    int i = 0;
    int targetIndex = 0;
    // Stops at the first row with the same entity and field number; targetIndex stays 0 both when
    // that row is row 0 and when no row matches.
    while (iterator.hasNext()) {
      DynamicObject dynamicObject = iterator.next();
      boolean isEntityId = entityId.equals(dynamicObject.getString("childentity"));
      boolean isFieldNumber = fieldNumber.equals(dynamicObject.getString("fieldnumber"));
      if (isEntityId && isFieldNumber) {
        targetIndex = i;
        dynamicObject.set("ischecked", newValue);
        dynamicObject.set("isimport", newValue);
        // The two flags are copied to the parent rows right after the child row changes.
        updateParentEntry(view, entityId, fieldNumber, "ischecked", newValue);
        updateParentEntry(view, entityId, fieldNumber, "isimport", newValue);
        break;
      }
      i++;
    }
    // newValue is unboxed here, so a null value throws.
    if (newValue) {
      // A node already recorded as checked returns early, without rebuilding rows or refreshing
      // the grid.
      for(TreeNode node: checkedNode){
        if (Objects.nonNull(node)&&node.getId().equals(treeNode.getId())) {
          return;
        }
      }
      // 从缓存获取数据
      DynamicObject dynamicObject = getEntryFromCache(view,treeNode.getId());
      // 创建父节点
      createParentNode(view, dynamicObject);
      // 创建新的节点
      createNode(view, dynamicObject);
      // Records the node so that a repeated check of the same node returns early above.
      checkedNode.add(treeNode);
      updateParentEntry(view, entityId, fieldNumber, "ischecked", newValue);
      updateParentEntry(view, entityId, fieldNumber, "isimport", newValue);
    } else{
      // Row 0 is never removed here, which covers both a match on the first row and no match at
      // all.
      if (targetIndex != 0) {
        // Passes the node id as the cache key, so the row is serialized under that id before it is
        // deleted and the node leaves the checked set.
        unchecked(checkedNode,treeNode.getId(), view, treeNode.getId(), targetIndex);
      }
    }
    // Pushes the changed collection into the model's entry cache before the grid is redrawn.
    view.getModel().updateEntryCache(collection);
    view.updateView("treeentryentity");
  }

  private static void createNode(IFormView view, DynamicObject dynamicObject) {
    // 创建子节点
    String fieldNumber = dynamicObject.getString("fieldnumber");
    // All values are read from the source row before the new row is created, then copied onto it.
    Object entitydescription = dynamicObject.get("entitydescription");
    Object displayname = dynamicObject.get("displayname");
    Object defvalprop = dynamicObject.get("defvalprop");
    Object defvalname = dynamicObject.get("defvalname");
    // A rebuilt row is always imported and checked, whatever was cached; the other values come
    // from the source row.
    Object isimport = true;
    Object ismustinput = dynamicObject.get("ismustinput");
    Object ischecked = true;
    Object isfield = dynamicObject.get("isfield");
    Object isdownloadcond = dynamicObject.get("isdownloadcond");
    Object imptAttr = dynamicObject.get("imptattr");
    Object exptAttr = dynamicObject.get("exptattr");
    Object iscondgetdata = dynamicObject.get("iscondgetdata");
    Object fieldimportdesc = dynamicObject.get("fieldimportdesc");
    boolean isCusField = dynamicObject.getBoolean("iscusfield");

    int newEntryRow = 0;
    // Rows without a field number go through the overload that also takes 1, while field rows use
    // the two-argument overload; both return the index of the new row, which is read back below.
    if (StringUtils.isBlank(fieldNumber)) {
      newEntryRow = view.getModel().createNewEntryRow("treeentryentity", 1, dynamicObject);
    } else {
      newEntryRow = view.getModel().createNewEntryRow("treeentryentity", dynamicObject);
    }
    DynamicObject newObject = view.getModel().getEntryEntity("treeentryentity").get(newEntryRow);
    newObject.set("entitydescription", entitydescription);
    newObject.set("displayname", displayname);
    newObject.set("defvalprop", defvalprop);
    newObject.set("defvalname", defvalname);
    newObject.set("isimport", isimport);
    newObject.set("ischecked", ischecked);
    newObject.set("isfield", isfield);
    newObject.set("ismustinput", ismustinput);
    newObject.set("isdownloadcond", isdownloadcond);
    newObject.set("iscondgetdata", iscondgetdata);
    newObject.set("fieldimportdesc", fieldimportdesc);
    newObject.set("iscusfield", isCusField);
    newObject.set("imptattr", imptAttr);
    newObject.set("exptattr", exptAttr);

  }

  /**
   * Rebuilds the tree rows a field row needs before it is added again from the cache.
   */
  private static void createParentNode(IFormView view, DynamicObject dynamicObject) {
    // 创建头节点
    DynamicObjectCollection entryEntity = view.getModel().getEntryEntity("treeentryentity");
    // An empty grid first gets its root row from the cache key "0", which deleteParentNode writes
    // when it removes the last row.
    if (org.apache.commons.collections4.CollectionUtils.isEmpty(entryEntity)) {
      DynamicObject rootEntry = getEntryFromCache(view,"0");
      createNode(view, rootEntry);
      TreeEntryGrid entryGrid = view.getControl("treeentryentity");
      entryGrid.setCollapse(false);
    }
    // When no row has the field's pid as its id, one parent row is rebuilt from the cache keyed by
    // that pid; only one level is restored.
    if (Objects.isNull(getParentNode(view, dynamicObject))) {
      Long pid = dynamicObject.getLong("pid");
      DynamicObject entryFromCache = getEntryFromCache(view,String.valueOf(pid));
      createNode(view, entryFromCache);
      TreeEntryGrid entryGrid = view.getControl("treeentryentity");
      entryGrid.setCollapse(false);
    }

  }

  /**
   * Scans every row and keeps the last row whose id equals the given row's pid; returns null when
   * none matches.
   */
  private static DynamicObject getParentNode(IFormView view, DynamicObject dynamicObject) {
    DynamicObjectCollection entryEntity = view.getModel().getEntryEntity("treeentryentity");
    DynamicObject parentObj = null;
    long pid = dynamicObject.getLong("pid");
    for (DynamicObject dyn : entryEntity) {
      long id = dyn.getLong("id");
      if (pid == id) {
        parentObj = dyn;
      }
    }

    return parentObj;
  }

  private static void refreshEdit(IFormView view, int targetIndex, boolean newValue, boolean isCusField, String tmpltype) {
  }

  /**
   * Chooses the import or the export attribute column from the template type, and acts only on
   * rows marked as imported.
   */
  private static void changeImportBtn(IFormView view, boolean isImport, int row, String tmpltype,String oldVal,String isSheet) {
    String type = "IMPT".equalsIgnoreCase(tmpltype) ? "imptattr" : "exptattr";
    String typeTemp = "IMPT".equalsIgnoreCase(tmpltype) ? "imptattrtemp" : "exptattrtemp";
    IDataModel model = view.getModel();
    if (isImport) {
      String fieldnumber = (String) model.getValue("fieldnumber", row);
      // The entity number is taken from the first grid row, so every row is expected to belong to
      // that entity.
      String entityNumber = (String) model.getEntryRowEntity("treeentryentity", 0).get("childentity");
      if ("IMPT".equalsIgnoreCase(tmpltype)) {
        // Import templates use the import format configuration for the entity, and other templates
        // use the export configuration with the export handler.
        Map<String, Map<String, Object>> importF7BdFormatConfig = TemplateEntityFieldUtil.getImportF7BdFormatConfig(entityNumber);
        updateImptExptAttr(view,type, typeTemp, row, importF7BdFormatConfig, fieldnumber, oldVal,isSheet);
      } else {
        Map<String, Map<String, Object>> exportF7BdFormatConfig = TemplateEntityFieldUtil.getExportF7BdFormatConfig(entityNumber);
        updateExptExptAttr(view,entityNumber,type, typeTemp, row, exportF7BdFormatConfig, fieldnumber);
      }
    }
  }

  /**
   * 
   * @param type
   * @param typeTemp
   * @param row
   * @param f7BdFormatConfig
   * @param fieldnumber
   */
  private static void updateImptExptAttr(IFormView view, String type, String typeTemp,
      int row, Map<String, Map<String, Object>> f7BdFormatConfig, String fieldnumber,String oldVal,String isSheet) {
    IDataModel model = view.getModel();
    // Fields without a configuration entry are left as they are.
    Map<String, Object> fieldFormatConfig = f7BdFormatConfig.get(fieldnumber);
    if (fieldFormatConfig != null) {
      String newVal = (String) fieldFormatConfig.get("val");
      // The row's existing value wins over the configured default: an empty oldVal with a default
      // of "number" stores "number", while an oldVal of "name" keeps "name".
      String val =kd.bos.dataentity.utils.StringUtils.isNotEmpty(oldVal)?oldVal:newVal;
      // The sheet flag defaults to "0" when the row has none.
      String newIsSheet = kd.bos.dataentity.utils.StringUtils.isNotEmpty(isSheet)?isSheet:"0";
      model.setValue(type, val, row);
      model.setValue("issheet", newIsSheet, row);
      view.updateView("treeentryentity", row);
      // The attribute column is editable only when the configuration's canEdit is Boolean.TRUE,
      // compared by reference; any other value locks it.
      if (fieldFormatConfig.get("canEdit") == Boolean.TRUE) {
        view.setEnable(true, row, new String[] { type });
      } else {
        view.setEnable(false, row, new String[] { type });
      }
      // The parent row receives the same value that was stored in the child row.
      updateParentEntry(view, row, type, val);
      // The sheet flag column is enabled for every configured row, after
      // refreshChildEntryFieldDisplay has disabled it.
      view.setEnable(true, row, new String[] {"issheet"});
    }
  }
  
  /**
   * 
   * @param type
   * @param typeTemp
   * @param row
   * @param f7BdFormatConfig
   * @param fieldnumber
   */
  private static void updateExptExptAttr(IFormView view,String entityId, String type, String typeTemp,
      int row, Map<String, Map<String, Object>> f7BdFormatConfig, String fieldnumber) {
    IDataModel model = view.getModel();
    IDataModel parentModel = view.getParentView().getModel();
    DynamicObjectCollection entryEntity = parentModel.getEntryEntity("tpltreeentryentity");
    String exptAttr = "";
    // The first parent row with the same entity and field number supplies the saved export
    // attribute value.
    for (DynamicObject parentRow : entryEntity) {
      String entityNumber = parentRow.getString("childentity");
      String field = parentRow.getString("fieldnumber");
      if (HRStringUtils.equals(entityNumber, entityId) && HRStringUtils.equals(field, fieldnumber)) {
        exptAttr = parentRow.getString("exptattr");
        break;
      }
    }
    // Fetches the reference properties available for this field; their count decides below whether
    // the column can be edited.
    List<ComboItem> refProps = TemplateExportAttrUtil.getRefProps(entityId, fieldnumber, view.getParentView());
    Map<String, Object> fieldFormatConfig = f7BdFormatConfig.get(fieldnumber);
    // Rows act only when the configuration exists and has a non-empty default value.
    if (fieldFormatConfig != null && !kd.bos.dataentity.utils.ObjectUtils.isEmpty(fieldFormatConfig.get("val"))) {
      String newVal = (String) fieldFormatConfig.get("val");
      // A saved value wins over the default; the value is a comma list of property keys.
      String val =kd.bos.dataentity.utils.StringUtils.isNotEmpty(exptAttr)?exptAttr:newVal;
      List<String> lists = Arrays.asList(kd.bos.dataentity.utils.StringUtils.split(val, ","));
      // The child row shows display text built from the key list, while the parent row receives
      // the raw comma list val.
      String displayName = TemplateExportAttrUtil.getExportPropsDisplayName(entityId, view, lists, row);
      model.setValue(type, displayName, row);
      view.updateView("treeentryentity", row);
      // The column is editable only when more than one reference property exists; with one or none
      // there is nothing to choose.
      if (kd.bos.util.CollectionUtils.isNotEmpty(refProps) && refProps.size() > 1) {
        view.setEnable(true, row, new String[] { type });
      } else {
        view.setEnable(false, row, new String[] { type });
      }
      updateParentEntry(view, row, type, val);
      
    }
  }
  

  private static void unchecked(Set<TreeNode> checkedNode,String nodeId, IFormView view, int index, int targetIndex) {
    // Caches the row under its integer index before the delete, because the cache call reads the
    // row at targetIndex.
    cacheDisableEntry(view, index, targetIndex);
    view.getModel().deleteEntryRow("treeentryentity", targetIndex);
    checkedNode.removeIf(e -> e.getId().equals(nodeId));
  }

  @SuppressWarnings("unchecked")
  private static DynamicObject getEntryFromCache(IFormView view, int index) {
    // Looks up the entry under the string form of the index, the same form the integer keys take
    // once the map has been through JSON.
    String jsonStr = view.getPageCache().get("disableEntry");
    Map<String, String> disableEntryMap = null;
    if (StringUtils.isNotBlank(jsonStr)) {
      disableEntryMap = (Map<String, String>) SerializationUtils.fromJsonString(jsonStr, Map.class);
    } else {
      disableEntryMap = new HashMap<>(16);
    }
    DynamicObjectType dynamicObjectType = view.getModel().getEntryEntity("treeentryentity").getDynamicObjectType();
    Object[] cacheObject = DynamicObjectSerializeUtil.deserialize(disableEntryMap.get(String.valueOf(index)), dynamicObjectType);
    // Returns the first object decoded from the stored payload, since each payload holds exactly
    // one row.
    return (DynamicObject) cacheObject[0];
  }
  
  private static void unchecked(Set<TreeNode> checkedNode,String nodeId, IFormView view, String fieldNumber, int targetIndex) {
    // The row must be cached before it is deleted, because caching reads the row at targetIndex;
    // null entries in the node set are skipped when matching by id.
    cacheDisableEntry(view, fieldNumber, targetIndex);
    view.getModel().deleteEntryRow("treeentryentity", targetIndex);
    checkedNode.removeIf(e->Objects.nonNull(e)&&e.getId().equals(nodeId));
  }

  @SuppressWarnings("unchecked")
  private static DynamicObject getEntryFromCache(IFormView view, String fieldNumber) {
    String jsonStr = view.getPageCache().get("disableEntry");
    Map<String, String> disableEntryMap = null;
    if (StringUtils.isNotBlank(jsonStr)) {
      disableEntryMap = (Map<String, String>) SerializationUtils.fromJsonString(jsonStr, Map.class);
    } else {
      disableEntryMap = new HashMap<>(16);
    }
    DynamicObjectType dynamicObjectType = view.getModel().getEntryEntity("treeentryentity").getDynamicObjectType();
    // Reads the row stored under the given key, which may be a field number, a tree node id or "0"
    // for the root row.
    Object[] cacheObject = DynamicObjectSerializeUtil.deserialize(disableEntryMap.get(fieldNumber), dynamicObjectType);
    return (DynamicObject) cacheObject[0];
  }

  /**
   * 获取分录字段对应缓存
   * @param view
   * @return
   */
  @SuppressWarnings("unchecked")
  public static Map<String,String> getDisableEntryFromCache(IFormView view) {
    // Returns a newly parsed map of cache key to serialized row, or a new empty map when nothing
    // has been cached.
    String jsonStr = view.getPageCache().get("disableEntry");
    Map<String, String> disableEntryMap = null;
    if (StringUtils.isNotBlank(jsonStr)) {
      disableEntryMap = (Map<String, String>) SerializationUtils.fromJsonString(jsonStr, Map.class);
    } else {
      disableEntryMap = new HashMap<>(16);
    }
    return disableEntryMap;
  }

  /**
   * Stores the row at targetIndex in serialized form under an integer key in the "disableEntry"
   * map.
   */
  private static void cacheDisableEntry(IFormView view, int index, int targetIndex) {
    DynamicObjectType dynamicObjectType = view.getModel().getEntryEntity("treeentryentity").getDynamicObjectType();
    DynamicObject dynamicObject = view.getModel().getEntryEntity("treeentryentity").get(targetIndex);
    String jsonStr = view.getPageCache().get("disableEntry");
    Map<Integer, String> disableEntryMap = null;
    if (StringUtils.isNotBlank(jsonStr)) {
      disableEntryMap = (Map<Integer, String>) SerializationUtils.fromJsonString(jsonStr, Map.class);
    } else {
      disableEntryMap = new HashMap<>(16);
    }
    String objectSerialization = DynamicObjectSerializeUtil.serialize(new Object[] { dynamicObject }, dynamicObjectType);
    disableEntryMap.put(index, objectSerialization);
    view.getPageCache().put("disableEntry", SerializationUtils.toJsonString(disableEntryMap));
  }

  /**
   * Serializes the row at targetIndex, so it must run before that row is deleted; a key that is
   * already stored is overwritten.
   */
  public static void cacheDisableEntry(IFormView view, String fieldNumber, int targetIndex) {
    DynamicObjectType dynamicObjectType = view.getModel().getEntryEntity("treeentryentity").getDynamicObjectType();
    DynamicObject dynamicObject = view.getModel().getEntryEntity("treeentryentity").get(targetIndex);
    String jsonStr = view.getPageCache().get("disableEntry");
    Map<String, String> disableEntryMap = null;
    if (StringUtils.isNotBlank(jsonStr)) {
      disableEntryMap = (Map<String, String>) SerializationUtils.fromJsonString(jsonStr, Map.class);
    } else {
      disableEntryMap = new HashMap<>(16);
    }
    String objectSerialization = DynamicObjectSerializeUtil.serialize(new Object[] { dynamicObject }, dynamicObjectType);
    // Each entry holds one row serialized with the grid's own row type, which lets
    // getEntryFromCache decode it with the same type.
    disableEntryMap.put(fieldNumber, objectSerialization);
    view.getPageCache().put("disableEntry", SerializationUtils.toJsonString(disableEntryMap));
  }
  
  
  /**
   * 更新字段是否引入状态
   * 
   * @param view
   * @param entityId
   * @param fieldNumber
   * @param propertyName
   * @param newValue
   */
  public static void updateFieldVisble(IFormView view, String entityId, String fieldNumber, String propertyName,
      Object newValue) {
    // Sets only the checked flag on every child row with the same entity and field number and
    // redraws the grid; the parent entry is not touched.
    IDataModel model = view.getModel();
    DynamicObjectCollection collection = model.getEntryEntity("treeentryentity");
    for (DynamicObject dynamicObject : collection) {
      boolean isEntityId = entityId.equals(dynamicObject.getString("childentity"));
      boolean isFieldNumber = fieldNumber.equals(dynamicObject.getString("fieldnumber"));
      if (isEntityId && isFieldNumber) {
        dynamicObject.set("ischecked", newValue);
      }
    }
    view.updateView("treeentryentity");
  }

  /**
   * @param view
   * @param entityId
   * @param fieldNumber
   * @param propertyName
   * @param newValue
   */
  public static void updateParentEntry(IFormView view, String entityId, String fieldNumber, String propertyName,
      Object newValue) {
    // Updates every parent row with the same entity and field number, each write wrapped in
    // initialization mode.
    IDataModel parentDataModel = view.getParentView().getModel();
    DynamicObjectCollection collection = parentDataModel.getEntryEntity("tpltreeentryentity");
    for (DynamicObject dynamicObject : collection) {
      boolean isEntityId = entityId.equals(dynamicObject.getString("childentity"));
      boolean isFieldNumber = fieldNumber.equals(dynamicObject.getString("fieldnumber"));
      if (isEntityId && isFieldNumber) {
        parentDataModel.beginInit();
        dynamicObject.set(propertyName, newValue);
        parentDataModel.endInit();
      }
    }
    // Redraws the parent grid and sends the sync action after all matching rows are set.
    view.getParentView().updateView("tpltreeentryentity");
    // 发送同步消息
    view.sendFormAction(view.getParentView());
  }

  /**
   * @param view
   */
  public static void refreshChildEntryFieldDisplay(IFormView view) {
    String tmpltype = (String)view.getParentView().getModel().getValue("tmpltype");
    // Here the template type must equal "IMPT" exactly, with case counted.
    boolean isImport = "IMPT".equals(tmpltype);
    EntryGrid entryGrid = view.getControl("treeentryentity");
    DynamicObjectCollection dynColl = view.getModel().getEntryEntity("treeentryentity");
    // An empty grid returns at once, before row 0 is read below.
    if (CollectionUtils.isEmpty(dynColl)) {
      return;
    }
    int index = 0;
    // The entity number is taken from the first row, on the basis that all rows belong to one
    // entity.
    String entityNumber = (String) view.getModel().getEntryRowEntity("treeentryentity", 0).get("childentity");
    AbstractGrid grid = view.getControl("treeentryentity");
    List<CellStyle> csList = new ArrayList<>();
    Map<String, Map<String, Object>> importF7BdFormatConfig = TemplateEntityFieldUtil.getImportF7BdFormatConfig(entityNumber);
    for (DynamicObject row : dynColl) {
      String fieldName = row.getString("fieldname");
      String imptAttr = row.getString("imptattr");
      String isSheet = row.getString("issheet");
      boolean isCusField = row.getBoolean("iscusfield");
      boolean isfield = row.getBoolean("isfield");
      // The three attribute columns are locked on every row first; changeImportBtn may enable the
      // attribute column again for imported rows that have a format configuration.
      view.setEnable(false, index, new String[] { "imptattr","exptattr","issheet" });
      boolean isimport = row.getBoolean("isimport");
      changeImportBtn(view, isimport, index, tmpltype, imptAttr,isSheet);
      // Group rows that are not custom fields get their descriptive columns locked and their move,
      // new and delete actions hidden.
      if (isParentNode(fieldName) && !isCusField) {
        view.setEnable(false, index,
            new String[] { "entitydescription", "displayname", "fieldimportdesc", "imptattr", "exptattr" });
        entryGrid.hideOperateItems("operationcolumnap", index,
            Lists.newArrayList("moveentryup", "moveentrydown", "new", "delete"));
      }
      // Export templates hide the "new" action on every row.
      if (!isImport) {
        entryGrid.hideOperateItems("operationcolumnap", index,
            Lists.newArrayList("new"));
      }
      // Custom field rows lock their display name, sheet and attribute columns and colour their
      // tplentityname cell; csList grows each time and the whole list is sent again.
      if (isCusField) {
        view.setEnable(false, index, new String[] { "displayname", "issheet", "imptattr", "exptattr" });
        CellStyle cellStyle = new CellStyle();
        cellStyle.setForeColor("#1BA854");
        cellStyle.setFieldKey("tplentityname");
        cellStyle.setRow(index);
        csList.add(cellStyle);
        grid.setCellStyle(csList);
      } else {
        // For other rows, display name and import description are editable only when the row is a
        // field.
        view.setEnable(isfield, index, new String[] { "displayname", "fieldimportdesc" });
      }
      // Field number and field name stay editable only on custom field rows.
      view.setEnable(isCusField, index, new String[] { "fieldnumber", "fieldname"});
      // 子节点非必填时，将父节点设置为非必填
      setParentEntryInput(view, dynColl, row);
      index++;
    }
  }

  /**
   * 子节点非必填时，将父节点设置为非必填
   * 
   * @param view
   * @param collection
   * @param dynamicObject
   */
  private static DynamicObject setParentEntryInput(IFormView view,DynamicObjectCollection collection, DynamicObject dynamicObject) {
    Iterator<DynamicObject> iterator = collection.iterator();
    int index = 0;
    DynamicObject targetObj = null;
    int targetIndex = 0;
    // The pid is unboxed in the comparison below, so every row must carry a pid.
    Long pId = dynamicObject.getLong("pid");
    while (iterator.hasNext()) {
      DynamicObject dyn = iterator.next();
      long id = dyn.getLong("id");
      // The last row whose id equals the pid is taken as the parent, together with its index.
      if (pId == id) {
        targetObj = dyn;
        targetIndex = index;
      }
      index++;
    }
    boolean isMustInput = dynamicObject.getBoolean("ismustinput");
    // A child that is not must-input clears its parent's must-input flag; a must-input child
    // leaves the parent unchanged.
    if(!isMustInput) {
      if (targetObj != null) {
        targetObj.set("ismustinput",false);
        // Redraws only the must-input cell of the parent row.
        view.updateView("ismustinput",targetIndex);
      }
    }
    // Always returns null; callers ignore the result.
    return null;
  }

  /**
   * @param view
   * @return
   */
  public static List<Map<String, Object>> getCustomTplAttData(IFormView view) {
    AttachmentPanel attachmentPanel = view.getControl("attpanelapcustomtpl");
    // Returns the attachment data currently held by the custom template attachment panel.
    return attachmentPanel.getAttachmentData();
  }
  
  /**
   * @param view
   * @return true 为自定义方案
   */
  public static boolean isCustomTpl(IFormView view) {
    List<Map<String, Object>> attachmentData = getCustomTplAttData(view);
    // Returns true when the panel holds no attachments, and false once any file is attached.
    return CollectionUtils.isEmpty(attachmentData);
  }

  /**
   * @param entityNumber
   * @param prop
   * @return
   */
  public static String getDisplayName(String entityNumber,String prop) {
    // Searches all fields of the entity, entry fields included, and returns "" when the property
    // is not found.
    MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
    Map<String, IDataEntityProperty> allFields = mainEntityType.getAllFields();
    IDataEntityProperty dataEntityProperty = allFields.get(prop);
    if(Objects.nonNull(dataEntityProperty)) {
      return dataEntityProperty.getDisplayName().toString();
    }
    return "";
  }

  /**
   * @param rightProp
   * @return
   */
  public static String getDisplayName(String rightProp) {
    String mainEntityNumber = "";
    String propName = "";
    String baseData = "";
    String subData = "";
    String displayName = null;
    // Splits a dotted path: one part returns "", two parts are entity.prop, three are
    // entity.basedata.prop, and four are entity.basedata.subbasedata.prop.
    String[] split = rightProp.split("\\.");
    if (split.length == 1) {
      mainEntityNumber = rightProp;
      return "";
    }
    if (split.length == 2) {
      // 取第二个
      mainEntityNumber = split[0];
      propName = split[1];
    } else if (split.length == 3) {
      mainEntityNumber = split[0];
      baseData = split[1];
      propName = split[2];
    } else if (split.length == 4) {
      mainEntityNumber = split[0];
      baseData = split[1];
      subData = split[2];
      propName = split[3];
    }
    
    // A property named "billhead" has no display name and returns "".
    if("billhead".equals(propName)) {
      return "";
    }
    
    MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(mainEntityNumber);
    DataEntityPropertyCollection mainEntityProperties = mainEntityType.getProperties();
    // For four parts, walks from the base data property into its type, then into the nested base
    // data type, and joins the three display names as "Base.Sub.Prop".
    if (StringUtils.isNotBlank(subData)) {
      // 基础资料的下级（可能是多个也可能是一个）
      DataEntityPropertyCollection properties;
      DataEntityPropertyCollection baseProperties = ((BasedataProp) mainEntityProperties.get(baseData))
          .getComplexType().getProperties();
      BasedataProp subEntityProperty = ((BasedataProp) baseProperties.get(subData));
      properties = subEntityProperty.getComplexType().getProperties();
      // Each step uses the property's display name when it has one and falls back to the property
      // name when it does not.
      propName = properties.get(propName).getDisplayName() == null
          ? properties.get(propName).getName()
          : properties.get(propName).getDisplayName().getLocaleValue();
      baseData = mainEntityProperties.get(baseData).getDisplayName() == null
          ? mainEntityProperties.get(baseData).getName()
          : mainEntityProperties.get(baseData).getDisplayName().getLocaleValue();
      subData = baseProperties.get(subData).getDisplayName() == null
          ? baseProperties.get(subData).getName()
          : baseProperties.get(subData).getDisplayName().getLocaleValue();
      displayName = baseData+"."+subData+"."+propName;
    } else if (StringUtils.isNotBlank(baseData)) {
      DataEntityPropertyCollection baseProperties;
      IDataEntityProperty dataEntityProperty = mainEntityProperties.get(baseData);
      if (dataEntityProperty instanceof BasedataProp) {
        baseProperties = ((BasedataProp) mainEntityProperties.get(baseData)).getComplexType().getProperties();
        propName = baseProperties.get(propName).getDisplayName() == null
            ? baseProperties.get(propName).getName()
            : baseProperties.get(propName).getDisplayName().getLocaleValue();
        baseData = mainEntityProperties.get(baseData).getDisplayName() == null
            ? mainEntityProperties.get(baseData).getName()
            : mainEntityProperties.get(baseData).getDisplayName().getLocaleValue();
        displayName = baseData+"."+propName;
      } else if(dataEntityProperty instanceof EntryProp){
        Map<String, IDataEntityProperty> allFields = mainEntityType.getAllFields();
        propName = allFields.get(propName).getDisplayName() == null
            ? allFields.get(propName).getName()
            : allFields.get(propName).getDisplayName().getLocaleValue();
        displayName = propName;
      }
    } else {
      // For two parts, the property is looked up directly on the entity header, so "e.name" gives
      // the display name of name.
      propName = mainEntityProperties.get(propName).getDisplayName() == null
          ? mainEntityProperties.get(propName).getName()
          : mainEntityProperties.get(propName).getDisplayName().getLocaleValue();
      displayName = propName;
    }
    return displayName;
  }

  /**
   * @param prop
   * @return
   */
  public static String getFieldNumber(String prop) {
    String mainEntityNumber = "";
    String propName = "";
    String baseData = "";
    String subData = "";
    // Uses the same path split as getDisplayName but returns only the last segment: "e.org.name"
    // gives "name".
    String[] split = prop.split("\\.");
    if (split.length == 1) {
      mainEntityNumber = prop;
      return "";
    }
    if (split.length == 2) {
      // 取第二个
      mainEntityNumber = split[0];
      propName = split[1];
    } else if (split.length == 3) {
      mainEntityNumber = split[0];
      baseData = split[1];
      propName = split[2];
    } else if (split.length == 4) {
      mainEntityNumber = split[0];
      baseData = split[1];
      subData = split[2];
      propName = split[3];
    }
    // One-part paths and "billhead" give ""; paths of five or more parts also give "", since none
    // of the branches above sets propName for them.
    if("billhead".equals(propName)) {
      return "";
    }
    return propName;
  }
  
  /**
   * 设置分录字段的可编辑状态，非字段行禁用编辑
   * @param view
   */
  public static void setCusFieldEnable(IFormView view) {
    // Locks display name, sheet and import attribute on every row, and on rows that are not fields
    // it also locks entity description and import description.
    DynamicObjectCollection collection = view.getModel().getEntryEntity("treeentryentity");
    String tmpltype = (String) view.getParentView().getModel().getValue("tmpltype");
    Iterator<DynamicObject> iterator = collection.iterator();
    int i = 0;
    while (iterator.hasNext()) {
      DynamicObject dynamicObject = iterator.next();
      boolean isCusField = dynamicObject.getBoolean("iscusfield");
      boolean isField = dynamicObject.getBoolean("isfield");
      boolean isImport = dynamicObject.getBoolean("isimport");
      view.setEnable(false, i, new String[] { "displayname", "issheet", "imptattr" });
      if (isField) {
        refreshEdit(view, i, isImport, isCusField,tmpltype);
      } else {
        view.setEnable(false, i,
            new String[] { "displayname", "issheet", "imptattr", "entitydescription", "fieldimportdesc"  });
      }
      i++;
    }
  }

  /**
   * @param parentView
   * @param mainEntityNumber
   * @param mustInputField
   * @param cancelUniqueVal
   */
  public static void refreshTree(IFormView parentView,String mainEntityNumber ,String mustInputField, String cancelUniqueVal) {
    // Syncs the child form's left tree with the must-input and cancelled field lists, then redraws
    // it and sends the sync action.
    CustomTabPageId customTabPageId = getTabPageIdCache(parentView,mainEntityNumber);
    if (ObjectUtils.isNotEmpty(customTabPageId)) {
      IFormView view = parentView.getView(customTabPageId.getTabPageId());
      // 左侧树必填更新
      List<String> checkFields = Arrays.stream(mustInputField.split(",")).collect(Collectors.toList());
      List<String> uncheckFields = Arrays.stream(cancelUniqueVal.split(",")).collect(Collectors.toList());
      TreeView treeView = view.getControl("treeviewap");
      // The root node is read from the child page cache; when it is absent, the tree is left
      // unchanged.
      String rootNodeStr = view.getPageCache().get("rootNode");
      if (StringUtils.isBlank(rootNodeStr)) {
        return;
      }
      TreeNode rootNode = SerializationUtils.fromJsonString(rootNodeStr, TreeNode.class);
      Set<TreeNode> checkedTreeNode = Sets.newLinkedHashSetWithExpectedSize(16);
      Set<TreeNode> unCheckedTreeNode = Sets.newLinkedHashSetWithExpectedSize(16);
      List<TreeNode> children = rootNode.getChildren();
      if (!CollectionUtils.isEmpty(children)) {
        // The lookup helper is given the root's children and a field list, and fills the set that
        // is passed in.
        EntityTreeServiceHelper.checkNodes(children, checkFields, checkedTreeNode);
      }
      if (!CollectionUtils.isEmpty(children)) {
        EntityTreeServiceHelper.checkNodes(children, uncheckFields, unCheckedTreeNode);
      }
      // Must-input nodes are checked, their parent is checked with them, and they are disabled so
      // that the user cannot uncheck them.
      for (TreeNode treeNode : checkedTreeNode) {
        treeView.checkNode(treeNode);
        // 勾选父节点
        treeView.treeNodeCheck(treeNode.getParentid(), treeNode.getId(), true);
        treeNode.setDisabled(true);
        treeView.updateNode(treeNode);
      }
      // Cancelled nodes are processed after the must-input nodes, so a field that appears in both
      // lists ends up unchecked and enabled.
      for (TreeNode treeNode : unCheckedTreeNode) {
        treeView.uncheckNode(treeNode.getId());
        treeNode.setDisabled(false);
        // 取消勾选父节点
        treeView.treeNodeCheck(treeNode.getParentid(), treeNode.getId(), false);
        treeView.updateNode(treeNode);
      }
      view.updateView("treeviewap");
      parentView.sendFormAction(view);
    }
  }

  /**
   * @param view
   */
  public static void deleteParentNode(IFormView view) {
    DynamicObjectCollection entryEntity = view.getModel().getEntryEntity("treeentryentity");
    Long rootId = null;
    // The root is the first row whose pid is empty or 0.
    for (DynamicObject dynamicObject : entryEntity) {
      Long pid = dynamicObject.getLong("pid");
      if(ObjectUtils.isEmpty(pid)||pid == 0) {
        rootId = dynamicObject.getLong("id");
        break;
      }
    }
    List<DynamicObject> entryNodeList = Lists.newArrayListWithExpectedSize(16);
    // Collects the direct children of the root, the group rows.
    for (DynamicObject dynamicObject : entryEntity) {
      Long pid = dynamicObject.getLong("pid");
      if(pid.equals(rootId)) {
        entryNodeList.add(dynamicObject);
      }
    }
    for(DynamicObject dynamicObject : entryNodeList) {
      Long id = dynamicObject.getLong("id");
      List<DynamicObject> children = Lists.newArrayListWithExpectedSize(16);
      // Counts the rows whose pid is this group's id; a group with none is pruned below.
      for (DynamicObject row : entryEntity) {
        Long pid = row.getLong("pid");
        if(pid.equals(id)) {
          children.add(dynamicObject);
        }
      }
      if(CollectionUtils.isEmpty(children)){
        int targetIndex = 0;
        int i = 0;
        DynamicObjectCollection collection = view.getModel().getEntryEntity("treeentryentity");
        Iterator<DynamicObject> iterator = collection.iterator();
        // Finds the current index of the childless group, since earlier deletions shift row
        // positions.
        while (iterator.hasNext()) {
            boolean isId = id.equals(iterator.next().getLong("id"));
            if (isId) {
                targetIndex = i;
                break;
            }
            i++;
        }
        // Caches the group under its id before deleting it, so createParentNode can restore it
        // later by the pid of a field row.
        cacheDisableEntry(view, String.valueOf(id), targetIndex);
        view.getModel().deleteEntryRow("treeentryentity", targetIndex);
      }
    }
    // 仅剩根节点时，缓存后一并删除
    DynamicObjectCollection collection = view.getModel().getEntryEntity("treeentryentity");
    if(collection.size()==1) {
      DynamicObject dynamicObject = collection.get(0);
      // The last remaining row is cached both under its own id and under "0", the key
      // createParentNode reads when the grid is empty, and only then deleted.
      cacheDisableEntry(view, String.valueOf(dynamicObject.getLong("id")), 0);
      cacheDisableEntry(view, "0", 0);
      view.getModel().deleteEntryRow("treeentryentity", 0);
    }
    
  }

  /**
   * @param nodes
   * @param disabled
   */
  public static void updateChildNodes(List<TreeNode> nodes,boolean disabled) {
    // Sets the disabled state on the whole subtree. A null or empty list ends the recursion.
    if (!CollectionUtils.isEmpty(nodes)) {
      // Recurses depth first, changing each node before its children; the nodes are changed in
      // place and nothing here updates a tree control.
      nodes.forEach(node -> {
        node.setDisabled(disabled);
        List<TreeNode> children = node.getChildren();
        updateChildNodes(children,disabled);
      });
    }
  }

  /**
   * @param field
   * @return
   */
  public static boolean isValid(Field field) {
    // Returns true only for fields whose features allow import and that are not an instance of any
    // of the eleven field classes listed, subclasses included.
    return field.getFeatures().isImportable() && !(field instanceof BillStatusField)// 单据状态
        && !(field instanceof CheckBoxField) && !(field instanceof RadioField) && !(field instanceof RadioGroupField)
        && !(field instanceof ModifierField) && !(field instanceof PictureField) && !(field instanceof UserAvatarField)
        && !(field instanceof IconField) && !(field instanceof AttachmentCountField) && !(field instanceof AttachmentField)
        && !(field instanceof PrintCountField); 
  }

}
