/*
 * Drives a form with two entries. "treeentryentity" is built from a JSON map that the parent page
 * passes in. "cusfieldentryentity" lists fields that carry a default value. Clicking the
 * field-name or default-value box of a selected row opens a field-picker tree or a default-value
 * form. Each popup's callback id ends in the row index, so closedCallBack knows which row to write
 * the choice back to. Every default value that is set, cleared or deleted here is also pushed to
 * the parent page through TemplateFormCommonUtil.updateParentEntry, keyed by entity number and
 * field number, so the parent's "defvalprop" matches this form.
 */
package kd.hr.hies.formplugin;

import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.google.common.collect.Lists;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;
import java.math.BigDecimal;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.designer.query.QueryEntityTreeBuildParameter;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.TimeProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.ext.hr.metadata.prop.QueryProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.TextEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.DatePattern;
import kd.hr.hbp.common.util.DateUtils;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.hr.hies.common.util.EntityTreeServiceHelper;
import kd.hr.hies.common.util.MethodUtil;
import kd.hr.hies.common.util.TemplateEntityFieldUtil;
import kd.hr.hies.common.util.TemplateExportAttrUtil;
import kd.hr.hies.common.util.TemplateFormCommonUtil;

/**
 * 实体自定义字段配置插件
 *
 */
public class TemplateCusFieldConfPlugin extends HRDynamicFormBasePlugin {

    private static final Log LOGGER = LogFactory.getLog(TemplateCusFieldConfPlugin.class);
    /**
     * 数据显示状态：浏览态
     */
    private static final String STATUS_VIEW = "VIEW";
    /**
     * 弹窗标记-导出字段配置
     */
    private static final String CALLBACK_SELECTREFPROPS = "selectrefprops";
    /**
     * 字段名称控件
     */
    private static final String FIELD_DEFFIELDNAME = "deffieldname";
    /**
     * 关联实体字段
     */
    private static final String FIELD_DEFFIELDNUMBER = "deffieldnumber";
    /**
     * 默认值名称
     */
    private static final String FIELD_DEFFIELDVALNAME = "deffieldvalname";
    /**
     * 默认值配置
     */
    private static final String FIELD_DEFFIELDVALPROP = "deffieldvalprop";
    /**
     * 已选择字段动态表单
     */
    private static final String FIELD_SELECT_FORM = "hies_subentityfieldf7";

    @Override
    public void beforeBindData(EventObject eventObject) {
        // 按父页面传入的 datamap 初始化字段分录（自定义字段的行内码即其 cusfieldid）及已保存的默认值分录
        String dataMap = (String) this.getView().getFormShowParameter().getCustomParam("datamap");
        // Without a datamap, both entries stay as the model created them and nothing is sent to
        // the parent.
        if (StringUtils.isBlank(dataMap)) {
            return;
        }
        String entityNumber = (String) this.getView().getFormShowParameter().getCustomParam("entityId");
        DynamicObjectType rowType = this.getModel().getEntryEntity("treeentryentity").getDynamicObjectType();
        DynamicObjectType defRowType = this.getModel().getEntryEntity("cusfieldentryentity").getDynamicObjectType();
        // OrderedField keeps the JSON key order, so rows are created in the order the parent wrote
        // them; only the map values are used, the outer keys are ignored.
        for (Object value : JSON.parseObject(dataMap, Feature.OrderedField).values()) {
            Map<String, Object> data = (Map<String, Object>) value;
            DynamicObject row = new DynamicObject(rowType);
            data.forEach((key, val) -> {
                // Keys with no matching property on the row type are skipped, so extra data from
                // the parent does not fail the set.
                if (rowType.getProperty(key) != null) {
                    row.set(key, val);
                }
            });
            // Every row gets the same entity number; closedCallBack later relies on this when it
            // reads the entity from row 0 only.
            row.set("childentity", entityNumber);
            // Rows not flagged iscusfield get 0 instead of their id.
            row.set("cusfieldid", row.getBoolean("iscusfield") ? row.get("id") : 0L);
            this.getModel().createNewEntryRow("treeentryentity", row);
            // A default-value row is created only when the saved defvalprop is non-blank. Its
            // display text is copied as saved, not rebuilt from the field type.
            if (StringUtils.isNotBlank((String) data.get("defvalprop"))) {
                DynamicObject defRow = new DynamicObject(defRowType);
                defRow.set(FIELD_DEFFIELDNUMBER, data.get("fieldnumber"));
                defRow.set(FIELD_DEFFIELDNAME, getDefFieldName(data.get("fieldname"), data.get("fieldnumber")));
                defRow.set(FIELD_DEFFIELDVALNAME, data.get("defvalname"));
                defRow.set(FIELD_DEFFIELDVALPROP, data.get("defvalprop"));
                this.getModel().createNewEntryRow("cusfieldentryentity", defRow);
            }
        }
    }

    /**
     * Builds the "name(number)" label through a localisable pattern; for example "Gender" and
     * "gender" give "Gender(gender)". Locale.ROOT keeps the formatting independent of the user's
     * locale.
     */
    private static String getDefFieldName(Object fieldName, Object fieldNumber) {
        return String.format(Locale.ROOT, ResManager.loadKDString("%1$s(%2$s)", "TemplateCusFieldConfPlugin_0",
                "hrmp-hies-import"), fieldName, fieldNumber);
    }

    @Override
    public void registerListener(final EventObject evt) {
        super.registerListener(evt);
        // Clicks on these two text boxes reach click() below; without this registration neither
        // popup could open.
        TextEdit fieldNameText = this.getView().getControl(FIELD_DEFFIELDNAME);
        TextEdit fieldValNameText = this.getView().getControl(FIELD_DEFFIELDVALNAME);
        fieldNameText.addClickListener(this);
        fieldValNameText.addClickListener(this);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        if (evt.getSource() instanceof TextEdit) {
            TextEdit source = (TextEdit) evt.getSource();
            String entryKey = source.getEntryKey();
            // A form opened in view status opens no popup, so a read-only form cannot change
            // anything.
            if (source.getView().getFormShowParameter().getStatus().name().equalsIgnoreCase(STATUS_VIEW)) {
                return;
            }
            if ("cusfieldentryentity".equals(entryKey)) {
                EntryGrid entryGrid = this.getView().getControl("cusfieldentryentity");
                int rowNum;
                int[] selectRows = entryGrid.getSelectRows();
                // With no selected row there is no index to put into the callback id, so the click
                // does nothing.
                if (selectRows == null || selectRows.length == 0) {
                    return;
                } else {
                    // When several rows are selected, only the first one is edited.
                    rowNum = selectRows[0];
                }

                String fieldKey = source.getKey();
                if (HRStringUtils.equals(FIELD_DEFFIELDNAME, fieldKey)) {
                    // 弹出单据-实体树形结构
                    openUnSelectedFieldForm(rowNum, source);
                } else if (HRStringUtils.equals("exptattr", fieldKey)) {
                    // 导出字段配置
                    TemplateExportAttrUtil.showSelectExportPropForm(this.getView(), this);
                } else if (HRStringUtils.equals(FIELD_DEFFIELDVALNAME, fieldKey)) {
                    // 配置字段默认值
                    showDefValForm(rowNum, source);
                }
            }
        }
    }


    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        super.propertyChanged(args);
        String propName = args.getProperty().getName();
        ChangeData[] changeSet = args.getChangeSet();
        // Only the first change in the set is read, so a batch change acts on its first row alone.
        Object newValue = changeSet[0].getNewValue();
        int row = changeSet[0].getRowIndex();
        String entityNumber = (String) this.getView().getFormShowParameter().getCustomParam("entityId");
        switch (propName) {
            case FIELD_DEFFIELDNAME:
                if (StringUtils.isBlank((String) newValue)) {
                    DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("cusfieldentryentity");
                    DynamicObject dynamicObject = entryEntity.get(row);
                    // The field number is read before it is cleared, because the parent update
                    // below needs it to find the field whose default must be emptied.
                    String fieldNumber = dynamicObject.getString(FIELD_DEFFIELDNUMBER);
                    //字段名称清空时，字段编码与默认值一并置空，并清空父页面的默认值
                    dynamicObject.set(FIELD_DEFFIELDNUMBER, "");
                    dynamicObject.set(FIELD_DEFFIELDVALNAME, "");
                    dynamicObject.set(FIELD_DEFFIELDVALPROP, "");
                    TemplateFormCommonUtil.updateParentEntry(this.getView(), entityNumber, fieldNumber, "defvalprop", "");
                    // The values are set on the row object rather than through the model, so the
                    // grid is refreshed explicitly to show the blanks.
                    this.getView().updateView("cusfieldentryentity");
                }
                break;
            default:
                break;
        }
    }

    /**
     * Opens the "hies_fielddefaultval" modal at 600 by 300. It passes the entity, the field number
     * and the currently stored value so the popup can prefill. A field must be chosen on the row
     * first.
     */
    private void showDefValForm(int rowNum, TextEdit source) {
        String entityNumber = (String) this.getView().getFormShowParameter().getCustomParam("entityId");
        DynamicObject row = this.getModel().getEntryRowEntity("cusfieldentryentity", rowNum);
        String fieldNumber = row.getString("deffieldnumber");
        if (StringUtils.isBlank(fieldNumber)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择字段", "TemplateFieldConfPlugin_2", "hrmp-hies-import"));
            return;
        }
        String defValProp = row.getString("deffieldvalprop");
        // The field's display name is used only for the caption.
        String fieldName = TemplateFormCommonUtil.getDisplayName(entityNumber, fieldNumber);
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setCaption(ResManager.loadKDString("%s字段默认值配置", "TemplateFieldConfPlugin_1", "hrmp-hies-import", fieldName));
        showParameter.setFormId("hies_fielddefaultval");
        showParameter.getCustomParams().put("childentity", entityNumber);
        showParameter.getCustomParams().put("fieldnumber", fieldNumber);
        showParameter.getCustomParams().put("defvalprop", defValProp);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        StyleCss styleCss = new StyleCss();
        styleCss.setWidth("600");
        styleCss.setHeight("300");
        showParameter.getOpenStyle().setInlineStyleCss(styleCss);

        // For row 2 the id is "deffieldvalname_2"; closedCallBack splits it on "_" and parses the
        // second part as the row index, so neither constant may contain an underscore.
        showParameter.setCloseCallBack(new CloseCallBack(this, FIELD_DEFFIELDVALNAME + '_' + rowNum));
        this.getView().showForm(showParameter);
    }

    /**
     * Builds the field tree of the current entity, filtered by getFieldFilter, and opens the
     * picker with callback id "deffieldname_<row>". The entity's display name is used as the
     * alias.
     */
    private void openUnSelectedFieldForm(int rowNum, TextEdit source) {

        final String entityNumber = (String) this.getView().getFormShowParameter().getCustomParam("entityId");
        MainEntityType mainType = EntityMetadataCache.getDataEntityType(entityNumber);
        String entityName = mainType.getName();
        String caption = ResManager.loadKDString("实体字段选择", "TemplateAddSubEntityPlugin_13",
                "hrmp-hies-common");

        // An empty parent id makes the entity node the root of the tree sent to the picker.
        showFieldForm(buildTreeNodesByEntityType(entityNumber, "", getFieldFilter()),
                entityNumber,
                entityName,
                FIELD_DEFFIELDNAME + "_" + rowNum,
                caption);
    }

    /**
     * Hands the tree to the picker form as a JSON custom parameter together with the entity number
     * and alias. The close callback is bound to clickKey.
     */
    private void showFieldForm(TreeNode treenode, String entityNumber, String entityAlias,
                               String clickKey, String caption) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(FIELD_SELECT_FORM);
        final String nodesJson = SerializationUtils.toJsonString(treenode);
        showParameter.getCustomParams().put("treenodes", nodesJson);
        showParameter.getCustomParams().put("entityalias", entityAlias);
        showParameter.getCustomParams().put("entitynumber", entityNumber);
        // The picker always receives 0 here; the row that is actually edited travels in clickKey
        // instead.
        showParameter.getCustomParams().put("rowindex", 0);
        showParameter.setCloseCallBack(new CloseCallBack(this, clickKey));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCaption(caption);
        this.getView().showForm(showParameter);
    }

    //封装字段过滤方法--获取已选择的子实体字段
    private List<String> getFieldFilter() {
        // The filter starts with the ids of the nodes checked in this view's entity tree; null
        // nodes are skipped.
        Set<TreeNode> checkedNode = EntityTreeServiceHelper.getCheckedNode(this.getView());
        List<String> fieldList = Lists.newArrayListWithExpectedSize(checkedNode.size());
        for (TreeNode treeNode : checkedNode) {
            if (Objects.nonNull(treeNode)) {
                fieldList.add(treeNode.getId());
            }
        }
        // Field numbers already used on default-value rows are added, so the filter covers both
        // checked fields and fields that already have a default. The result is a list, so an id
        // can appear twice.
        Set<String> fieldNumberList = TemplateFormCommonUtil.getAllListIdSet(getModel(),"cusfieldentryentity",
                "deffieldnumber");
        fieldList.addAll(fieldNumberList);
        return fieldList;
    }


    //封装查询实体字段方法
    private TreeNode buildTreeNodesByEntityType(String entityNumber, String parentId, List<String> filter) {
        // 获取实体对象
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
        // The tree build is told to leave out the entity's primary-key field, so it cannot be
        // offered as a default-value field.
        QueryEntityTreeBuildParameter parameter = new QueryEntityTreeBuildParameter(mainEntityType);
        parameter.setIncludePKField(false);
        TreeNode childNode = TemplateEntityFieldUtil.buildBillTreeNodes(this.getView(), parameter, false, "", true, filter);
        // The root returned by the builder is attached under the given parent id.
        childNode.setParentid(parentId);
        return childNode;
    }


    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        // For example "deffieldname_3" splits into "deffieldname" and "3", which selects row 3 of
        // the default-value entry.
        if (actionId.contains(FIELD_DEFFIELDNAME)) {
            String[] keys = actionId.split("_");
            DynamicObjectCollection dynColl = this.getModel().getEntryEntity("cusfieldentryentity");
            //选择的行索引
            int selectRowIndex = Integer.parseInt(keys[1]);
            DynamicObject dynObject = dynColl.get(selectRowIndex);
            Map returnData = (Map) closedCallBackEvent.getReturnData();
            // If the picker closes without a choice, the return map is empty and the row keeps its
            // field.
            if (!ObjectUtils.isEmpty(returnData)) {
                String currNodeId = (String) returnData.get("currNodeId");
                // The picked node id is turned into the field number and display name, and the row
                // shows them as "name(number)". The parent is not updated until a default value is
                // chosen.
                String fieldNumber = TemplateFormCommonUtil.getFieldNumber(currNodeId);
                String fieldName = TemplateFormCommonUtil.getDisplayName(currNodeId);
                String displayName = getDefFieldName(fieldName, fieldNumber);
                dynObject.set(FIELD_DEFFIELDNUMBER, fieldNumber);
                dynObject.set(FIELD_DEFFIELDNAME, displayName);
                this.getView().updateView("cusfieldentryentity", selectRowIndex);
            }
        } else if (CALLBACK_SELECTREFPROPS.equals(actionId)) {
            List<String> selectedProps = (List) closedCallBackEvent.getReturnData();
            // A null list means the export-property form was closed without confirming, and
            // nothing changes.
            if (selectedProps != null) {
                IDataModel model = this.getModel();
                // The entity number comes from row 0, which works because beforeBindData gives
                // every tree row the same entity; the entry must hold at least one row.
                String entityNumber = (String) model.getEntryRowEntity("treeentryentity", 0).get("childentity");
                TemplateExportAttrUtil.setExportProps(entityNumber, getView(), selectedProps, model.getEntryCurrentRowIndex("treeentryentity"));
                // The parent receives the selection joined with commas; for example ["a","b"]
                // becomes "a,b" in its "exptattr" column.
                TemplateFormCommonUtil.updateParentEntry(this.getView(),
                        model.getEntryCurrentRowIndex("treeentryentity"),
                        "exptattr", String.join(",", selectedProps));
            }
        } else if (actionId.contains(FIELD_DEFFIELDVALNAME)) {
            String[] keys = actionId.split("_");
            DynamicObjectCollection dynColl = this.getModel().getEntryEntity("cusfieldentryentity");
            int selectRowIndex = Integer.parseInt(keys[1]);
            Map returnData = (Map) closedCallBackEvent.getReturnData();
            // An empty return map means the popup was closed without confirming, and the row and
            // the parent stay as they were.
            if (ObjectUtils.isEmpty(returnData)) {
                return;
            }
            DynamicObject dynamicObject = dynColl.get(selectRowIndex);
            // Entity and field come from the popup's return data. The field's property type then
            // decides how the value is shown on the row and how it is stored.
            String entityNumber = (String) returnData.get("childentity");
            String fieldNumber = (String) returnData.get("fieldnumber");
            MainEntityType mainType = EntityMetadataCache.getDataEntityType(entityNumber);
            IDataEntityProperty property = mainType.getAllFields().get(fieldNumber);

            if (property instanceof BasedataProp) {
                // Query fields sit inside the base-data branch. They differ only in where the name
                // property comes from: MethodUtil.getHRPersonMainProp instead of getBdMainProp.
                if(property instanceof QueryProp) {
                    // 查询类型字段
                    DynamicObject dyn = (DynamicObject) returnData.get("defvalprop");
                    Map<String, Object> hrPersonMainProp =
                            MethodUtil.getHRPersonMainProp(((BasedataProp) property).getBaseEntityId());
                    String nameField = (String) hrPersonMainProp.get("name");
                    // The row shows the record's name but stores its primary key. The parent also
                    // gets the key. If no record was picked, both are left as they were.
                    if (!ObjectUtils.isEmpty(dyn)) {
                        dynamicObject.set(FIELD_DEFFIELDVALNAME, dyn.getString(nameField));
                        dynamicObject.set(FIELD_DEFFIELDVALPROP, dyn.getPkValue());
                        TemplateFormCommonUtil.updateParentEntry(this.getView(), entityNumber, fieldNumber,
                                "defvalprop", dyn.getPkValue());
                    }
                }else {
                    // 基础资料类型字段
                    DynamicObject dyn = (DynamicObject) returnData.get("defvalprop");
                    // getBdMainProp gives the name property of the referenced base-data type; the
                    // row shows that property's value and stores the record's primary key.
                    Map<String, Object> bdMainProp = MethodUtil.getBdMainProp(((BasedataProp) property).getBaseEntityId());
                    if (!ObjectUtils.isEmpty(dyn)) {
                        String name = dyn.getString((String) bdMainProp.get("name"));
                        dynamicObject.set(FIELD_DEFFIELDVALNAME, name);
                        dynamicObject.set(FIELD_DEFFIELDVALPROP, dyn.getPkValue());
                        TemplateFormCommonUtil.updateParentEntry(this.getView(), entityNumber, fieldNumber,
                                "defvalprop", dyn.getPkValue());
                    }
                }
            } else if (property instanceof ComboProp) {
                String comboItems = (String) returnData.get("defvalprop");
                // Confirmed without a value: the row and the parent are left as they were.
                if (comboItems == null) {
                    return;
                }
                ComboProp comboProp = (ComboProp) mainType.getAllFields().get(fieldNumber);
                // The stored value is a comma list of item values. Each one becomes its display
                // name, and nulls from getItemByName are skipped. For example "1,2" with items A
                // and B shows "A;B" and still stores "1,2".
                List<String> comboItem = Splitter.on(',').trimResults().omitEmptyStrings().splitToStream(comboItems)
                        .map(item -> comboProp.getItemByName(item)).collect(Collectors.toList());
                //使用分号分隔
                dynamicObject.set(FIELD_DEFFIELDVALNAME, Joiner.on(";").skipNulls().join(comboItem));
                dynamicObject.set(FIELD_DEFFIELDVALPROP, comboItems);
                TemplateFormCommonUtil.updateParentEntry(this.getView(), entityNumber, fieldNumber,
                        "defvalprop", comboItems);
            } else if (property instanceof BooleanProp){
                // 布尔型字段
                String comboItems = (String) returnData.get("defvalprop");
                // Confirmed without a value: the row and the parent are left as they were.
                if (comboItems == null) {
                    return;
                }
                // Each "1" becomes the localised "yes" label and any other item the "no" label.
                // The labels are appended with no separator, so "1,0" shows both labels run
                // together.
                List<String> itemList = Splitter.on(",").trimResults().omitEmptyStrings().splitToList(comboItems);
                StringBuilder sb = new StringBuilder();
                for (String item : itemList) {
                    if("1".equals(item)){
                        sb.append(ResManager.loadKDString("是", "TemplateFieldDefValConfPlugin_0", "hrmp-hies-common"));
                    }else
                        sb.append(ResManager.loadKDString("否", "TemplateFieldDefValConfPlugin_1", "hrmp-hies-common"));
                }
                dynamicObject.set(FIELD_DEFFIELDVALNAME, sb.toString());
                dynamicObject.set(FIELD_DEFFIELDVALPROP, comboItems);
                TemplateFormCommonUtil.updateParentEntry(this.getView(), entityNumber, fieldNumber,
                        "defvalprop", comboItems);
            }else if (property instanceof DateProp) {
                Date date = (Date) returnData.get("defvalprop");
                // Confirmed without a value: the row and the parent are left as they were.
                if (date == null) {
                    return;
                }
                // The row shows the date without its time part, while the row and the parent both
                // store the epoch milliseconds.
                dynamicObject.set(FIELD_DEFFIELDVALNAME, HRDateTimeUtils.getDateStrWithoutMin(date));
                dynamicObject.set(FIELD_DEFFIELDVALPROP, date.getTime());
                TemplateFormCommonUtil.updateParentEntry(this.getView(), entityNumber, fieldNumber,
                        "defvalprop", date.getTime());
            } else if (property instanceof TimeProp) {
                Integer time = (Integer) returnData.get("defvalprop");
                // Time values are shown and stored as the same raw Integer that the popup
                // returned.
                dynamicObject.set(FIELD_DEFFIELDVALNAME, time);
                dynamicObject.set(FIELD_DEFFIELDVALPROP, time);
                TemplateFormCommonUtil.updateParentEntry(this.getView(), entityNumber, fieldNumber,
                        "defvalprop", time);
            } else if (property instanceof IntegerProp) {
                Integer integer = (Integer) returnData.get("defvalprop");
                // The integer is shown and stored as returned, with no formatting.
                dynamicObject.set(FIELD_DEFFIELDVALNAME, integer);
                dynamicObject.set(FIELD_DEFFIELDVALPROP, integer);
                TemplateFormCommonUtil.updateParentEntry(this.getView(), entityNumber, fieldNumber,
                        "defvalprop", integer);
            } else if (property instanceof DecimalProp) {
                BigDecimal decimal = (BigDecimal) returnData.get("defvalprop");
                // The decimal is shown and stored as returned, with no formatting.
                dynamicObject.set(FIELD_DEFFIELDVALNAME, decimal);
                dynamicObject.set(FIELD_DEFFIELDVALPROP, decimal);
                TemplateFormCommonUtil.updateParentEntry(this.getView(), entityNumber, fieldNumber,
                        "defvalprop", decimal);
            } else if (property instanceof MuliLangTextProp) {
                OrmLocaleValue localeValue = (OrmLocaleValue) returnData.get("defvalprop");
                // The parent and the stored column get the JSON form of all languages, while the
                // display column receives the OrmLocaleValue object itself.
                String jsonString = SerializationUtils.toJsonString(localeValue);
                dynamicObject.set(FIELD_DEFFIELDVALNAME, localeValue);
                dynamicObject.set(FIELD_DEFFIELDVALPROP, jsonString);
                TemplateFormCommonUtil.updateParentEntry(this.getView(), entityNumber, fieldNumber,
                        "defvalprop", jsonString);
            } else if (property instanceof DateTimeProp) {
                Date date = (Date) returnData.get("defvalprop");
                // Confirmed without a value: the row and the parent are left as they were.
                if (date == null) {
                    return;
                }
                // Date-time values are shown to the second and stored as epoch milliseconds, the
                // same form the date branch uses.
                dynamicObject.set(FIELD_DEFFIELDVALNAME,
                        DateUtils.dateToString(date, DatePattern.YYYY_MM_DD_HH_MM_SS));
                dynamicObject.set(FIELD_DEFFIELDVALPROP, date.getTime());
                TemplateFormCommonUtil.updateParentEntry(this.getView(), entityNumber, fieldNumber,
                        "defvalprop", date.getTime());
            } else {
                // Any other property type is treated as plain text, and the returned string is
                // both shown and stored.
                String text = (String) returnData.get("defvalprop");
                dynamicObject.set(FIELD_DEFFIELDVALNAME, text);
                dynamicObject.set(FIELD_DEFFIELDVALPROP, text);
                TemplateFormCommonUtil.updateParentEntry(this.getView(), entityNumber, fieldNumber,
                        "defvalprop", text);
            }
            // Only the edited row is refreshed, because all changes above were made directly on
            // the row object.
            this.getView().updateView("cusfieldentryentity", selectRowIndex);
        }
    }

    /**
     * 删除分录前清空父页面对应字段的默认值
     */

    public void beforeDoOperation(BeforeDoOperationEventArgs args){
        // This has to run before "deleteentry" removes the rows, because afterwards their field
        // numbers can no longer be read to clear the parent.
        AbstractOperate op = (AbstractOperate) args.getSource();
        String key = op.getOperateKey();
        if(HRStringUtils.equals(key,"deleteentry")){
            EntryGrid entryGrid = this.getControl("cusfieldentryentity");
            int[] selectRows = entryGrid.getSelectRows();
            if(selectRows == null || selectRows.length == 0){
                return;
            }
            for (int index : selectRows){
                // Each selected row is cleared on the parent by its field number, including rows
                // whose number is still blank.
                DynamicObject dynamicObject = getModel().getEntryRowEntity("cusfieldentryentity",index);
                String entityNumber = (String) this.getView().getFormShowParameter().getCustomParam("entityId");
                String fieldnumber = dynamicObject.getString("deffieldnumber");
                TemplateFormCommonUtil.updateParentEntry(this.getView(), entityNumber,
                        fieldnumber, "defvalprop", "");
            }
        }
    }
    /**
     * 新增分录后刷新分录行选中状态
     */

    public void afterDoOperation(AfterDoOperationEventArgs args) {
        // View status is read here from the "operationStatus" custom parameter, not from the
        // form's own status, which click uses.
        String operationStatus = (String) this.getView().getFormShowParameter().getCustomParam("operationStatus");
        if (OperationStatus.VIEW.toString().equals(operationStatus)) {
            return;
        }
        if (args.getOperateKey().equals("cusnewentry")) {
            EntryGrid entryGrid = getControl("cusfieldentryentity");
            // Selecting rows and then an empty set, with row 0 as focus, leaves the grid with no
            // selected row after "cusnewentry" adds a row.
            entryGrid.selectRows(new int[] {0, 1},  0);
            entryGrid.selectRows(new int[] {}, 0);
        }
    }

}
