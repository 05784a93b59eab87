/*
 * Drives a popup where the user sets a default value for one field of another entity. Each handler
 * reads the custom params "childentity" and "fieldnumber", finds that field's property in the
 * cached entity metadata, and branches on its property class. getEntityType clones the form's
 * entity type and registers a property with the same name and kind, so the model can hold the
 * value. createDynamicPanel builds the matching editor and loads the incoming "defvalprop", and
 * onGetControl supplies the runtime edit control for that key. On OK the current value goes back
 * to the parent with the entity and field numbers, while large and multilingual text use fixed
 * form controls instead of a dynamic one.
 */
package kd.hr.hies.formplugin;

import com.google.common.collect.Lists;

import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.RefEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.CreateDateProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LargeTextProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulComboProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.property.TimeProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.ext.hr.metadata.edit.PersonEdit;
import kd.bos.ext.hr.metadata.field.PersonField;
import kd.bos.ext.hr.metadata.prop.QueryProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.DateTimeEdit;
import kd.bos.form.field.DecimalEdit;
import kd.bos.form.field.IntegerEdit;
import kd.bos.form.field.MulComboEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.TimeEdit;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.entity.commonfield.ComboField;
import kd.bos.metadata.entity.commonfield.ComboItem;
import kd.bos.metadata.entity.commonfield.DateField;
import kd.bos.metadata.entity.commonfield.DateTimeField;
import kd.bos.metadata.entity.commonfield.DecimalField;
import kd.bos.metadata.entity.commonfield.IntegerField;
import kd.bos.metadata.entity.commonfield.MulComboField;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.entity.commonfield.TimeField;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.portal.util.SerializationUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.hr.hies.common.util.MethodUtil;

/**
 * @Description 模板字段默认值配置弹框表单插件
 */
public class TemplateFieldDefValConfPlugin extends HRDynamicFormBasePlugin {

    private static final Log LOGGER = LogFactory.getLog(TemplateFieldDefValConfPlugin.class);

    private static final String STATUS_VIEW = "VIEW";
    /**
     * Control keys on the popup form. flexpanelap receives the dynamic field, while flexpanelap2
     * holds the fixed personfield, largetextfield and mulilangtextfield controls used for text
     * types.
     */
    public final static String KEY_BTN_OK = "btnok";
    public final static String KEY_BTN_CANCEL = "btncancel";
    public final static String PREFIX_START_DATE = "startdate";
    public final static String PREFIX_END_DATE = "enddate";
    public final static String KEY_PERSONFIELD = "personfield";
    public final static String KEY_LARGETEXTFIELD = "largetextfield";
    public final static String KEY_MULILANGTEXTFIELD = "mulilangtextfield";
    public final static String KEY_FLEXPANELAP = "flexpanelap";
    public final static String KEY_FLEXPANELAP2 = "flexpanelap2";
    /**
     * Person entity names passed to PersonEdit and PersonField, chosen by the base entity id of a
     * query property in onGetControl and createDynamicPanel.
     */
    private static final String DEPEMP = "232VD0Y2N471";
    private static final String PERSON = "232TTR3RNKXO";
    private static final String EMPLOYEE = "232UKG3Y7W56";

    @Override
    public void initialize() {
        super.initialize();
        // Registers both buttons so click receives their events; click compares the keys ignoring
        // case.
        addClickListeners(KEY_BTN_OK, KEY_BTN_CANCEL);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control ctlSource = (Control) evt.getSource();
        if (KEY_BTN_OK.equalsIgnoreCase(ctlSource.getKey())) {
            IFormView view = this.getView();
            // The parent passes childentity and fieldnumber. fieldnumber must name a field in
            // childentity's getAllFields map, because every branch below dereferences the property
            // found there.
            Map<String, Object> customParams = view.getFormShowParameter().getCustomParams();
            String entityNumber = (String) customParams.get("childentity");
            String fieldNumber = (String) customParams.get("fieldnumber");
            MainEntityType mainType = EntityMetadataCache.getDataEntityType(entityNumber);
            Map<String, IDataEntityProperty> fields = mainType.getAllFields();
            IDataEntityProperty property = fields.get(fieldNumber);
            // Capacity 3 matches the three keys put below: childentity, fieldnumber and
            // defvalprop.
            HashMap<String, Object> returnData = new HashMap<>(3);
            returnData.put("childentity", entityNumber);
            returnData.put("fieldnumber", fieldNumber);
            // Basedata and every other non-text type read the model under the field's own name,
            // the property that registerDynamicProps added to this form's entity type.
            if (property instanceof BasedataProp) {
                returnData.put("defvalprop", getModel().getValue(property.getName()));
            } else if (property instanceof MuliLangTextProp) {
                returnData.put("defvalprop", getModel().getValue(KEY_MULILANGTEXTFIELD));
            } else if (property instanceof LargeTextProp) {
                returnData.put("defvalprop", getModel().getValue(KEY_LARGETEXTFIELD));
            } else {
                returnData.put("defvalprop", getModel().getValue(property.getName()));
            }
            // Data is handed to the parent before closing, so the parent's close callback can read
            // it. Cancel closes without returning anything.
            view.returnDataToParent(returnData);
            view.close();
        } else if (KEY_BTN_CANCEL.equalsIgnoreCase(ctlSource.getKey())) {
            IFormView view = this.getView();
            view.close();
        }
    }

    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
        super.loadCustomControlMetas(e);
        Map<String, Object> customParams = ((FormShowParameter) e.getSource()).getCustomParams();
        String entityNumber = (String) customParams.get("childentity");
        String fieldNumber = (String) customParams.get("fieldnumber");
        MainEntityType mainType = EntityMetadataCache.getDataEntityType(entityNumber);
        Map<String, IDataEntityProperty> fields = mainType.getAllFields();
        IDataEntityProperty property = fields.get(fieldNumber);
        // For ordinary fields the built panel's "items" are attached under the id flexpanelap, so
        // the one dynamic field's metadata lands inside the existing flexpanelap container.
        if (!(property instanceof LargeTextProp || property instanceof MuliLangTextProp)) {
            // setDefVal is false here because the model is not bound yet; only layout metadata is
            // needed.
            FlexPanelAp headAp = createDynamicPanel(customParams,false);
            Map<String, Object> mapHead = new HashMap<>();
            mapHead.put("id", KEY_FLEXPANELAP);
            mapHead.put("items", headAp.createControl().get("items"));
            e.getItems().add(mapHead);
        } else {
            // For large or multilingual text no items are added. The returned panel is dropped,
            // and the call only switches panel visibility, which createDynamicPanel does only when
            // getView() is non-null.
            createDynamicPanel(customParams, false);
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String entityNumber = (String) customParams.get("childentity");
        String fieldNumber = (String) customParams.get("fieldnumber");
        MainEntityType mainType = EntityMetadataCache.getDataEntityType(entityNumber);
        Map<String, IDataEntityProperty> fields = mainType.getAllFields();
        IDataEntityProperty property = fields.get(fieldNumber);
        if (!(property instanceof LargeTextProp || property instanceof MuliLangTextProp)) {
            // Rebuilds the same single-field panel, this time loading defvalprop into the model.
            FlexPanelAp dynamicPanel = createDynamicPanel(customParams, true);
            Container fieldPanel = getView().getControl(KEY_FLEXPANELAP);
            // buildRuntimeControl turns the layout panel into runtime controls. Their items are
            // appended to the existing flexpanelap container.
            fieldPanel.getItems().addAll(((Container) dynamicPanel.buildRuntimeControl()).getItems());
            // Indexes the newly added controls so the view can find them by key.
            getView().createControlIndex(fieldPanel.getItems());
        } else {
            // Text types only need visibility switching and the default value written to their
            // fixed control.
            createDynamicPanel(customParams, true);
        }
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String entityNumber = (String) customParams.get("childentity");
        String fieldNumber = (String) customParams.get("fieldnumber");
        MainEntityType mainType = EntityMetadataCache.getDataEntityType(entityNumber);
        Map<String, IDataEntityProperty> fields = mainType.getAllFields();
        IDataEntityProperty property = fields.get(fieldNumber);
        // Only the dynamically added field's key gets a control here. Any other key falls through,
        // so the platform keeps its default control.
        String name = property.getName();
        if (e.getKey().equals(name)) {
            if (property instanceof BasedataProp) {
                // A QueryProp reaching this point is also a BasedataProp and gets a person picker
                // instead of a plain basedata editor.
                if (property instanceof QueryProp) {
                    QueryProp prop = (QueryProp) property;
                    String baseEntityId = prop.getBaseEntityId();
                    PersonEdit personEdit = new PersonEdit();
                    // The base entity id selects the person entity name and the list form used by
                    // the picker. For any other id both stay unset, and only the remaining
                    // settings below apply.
                    if ("hrpi_employeef7query".equals(baseEntityId)) {
                        personEdit.setPersonEntityName(EMPLOYEE);
                        personEdit.setBillFormId("hrpi_employeef7querylist");
                    } else if ("hrpi_depempf7query".equals(baseEntityId)) {
                        personEdit.setPersonEntityName(DEPEMP);
                        personEdit.setBillFormId("hrpi_depempf7querylist");
                    } else if ("hrpi_personf7query".equals(baseEntityId)) {
                        personEdit.setPersonEntityName(PERSON);
                        personEdit.setBillFormId("hrpi_personf7querylist");
                    }
                    // The display and search props come from the "name" and "number" entries of
                    // the map MethodUtil returns for the base entity. The same lookup is used in
                    // createDynamicPanel, so the control and the layout field agree.
                    Map<String, Object> hrPersonMainProp = MethodUtil.getHRPersonMainProp(prop.getBaseEntityId());
                    String personFieldName = (String) hrPersonMainProp.get("name");
                    String personFieldNumber = (String) hrPersonMainProp.get("number");
                    personEdit.setDisplayProp(personFieldName);
                    personEdit.setEditSearchProp(personFieldNumber);
                    personEdit.setListModel("list");
                    personEdit.setKey(name);
                    personEdit.setView(this.getView());
                    e.setControl(personEdit);
                } else {
                    BasedataEdit baseEdit = new BasedataEdit();
                    baseEdit.setKey(name);
                    baseEdit.setView(this.getView());
                    e.setControl(baseEdit);
                }
            } else if ((property instanceof ComboProp) || (property instanceof BooleanProp)) {
                if (property instanceof MulComboProp) {
                    MulComboEdit mulComboEdit = new MulComboEdit();
                    mulComboEdit.setKey(name);
                    mulComboEdit.setView(this.getView());
                    e.setControl(mulComboEdit);
                } else {
                    ComboEdit comboEdit = new ComboEdit();
                    comboEdit.setKey(name);
                    comboEdit.setView(this.getView());
                    e.setControl(comboEdit);
                }
            } else if (property instanceof DateProp) {
                DateEdit dateEdit = new DateEdit();
                dateEdit.setKey(name);
                dateEdit.setView(this.getView());
                e.setControl(dateEdit);
            } else if (property instanceof DateTimeProp) {
                DateTimeEdit dateTimeEdit = new DateTimeEdit();
                dateTimeEdit.setKey(name);
                dateTimeEdit.setView(this.getView());
                e.setControl(dateTimeEdit);
            } else if (property instanceof TimeProp) {
                TimeEdit timeEdit = new TimeEdit();
                timeEdit.setKey(name);
                timeEdit.setView(this.getView());
                e.setControl(timeEdit);
            } else if (property instanceof IntegerProp) {
                IntegerEdit integerEdit = new IntegerEdit();
                integerEdit.setKey(name);
                integerEdit.setView(this.getView());
                e.setControl(integerEdit);
            } else if (property instanceof DecimalProp) {
                DecimalEdit decimalEdit = new DecimalEdit();
                decimalEdit.setKey(name);
                decimalEdit.setView(this.getView());
                e.setControl(decimalEdit);
            } else if (!(property instanceof LargeTextProp || property instanceof MuliLangTextProp)) {
                TextEdit textEdit = new TextEdit();
                textEdit.setKey(name);
                textEdit.setView(this.getView());
                e.setControl(textEdit);
            }
        }

    }

    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String entityNumber = (String) customParams.get("childentity");
        String fieldNumber = (String) customParams.get("fieldnumber");
        MainEntityType mainType = EntityMetadataCache.getDataEntityType(entityNumber);
        Map<String, IDataEntityProperty> fields = mainType.getAllFields();
        IDataEntityProperty property = fields.get(fieldNumber);
        String name = property.getName();
        // Only plain basedata fields get this metadata update. Query properties return early and
        // keep the metadata the person picker was given.
        if (property instanceof BasedataProp) {
            if (property instanceof QueryProp) {
                return;
            } else {
                // The same "qan" flag is set to false on both the field and its nested "item"
                // editor map, then sent to the control keyed by the field's name.
                Map<String, Object> prop = new HashMap<>();
                prop.put("qan", false);
                Map<String, Object> editor = new HashMap<>();
                editor.put("qan", false);
                prop.put("item", editor);
                getView().updateControlMetadata(name, prop);
            }
        }

    }

    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        MainEntityType oldMainType = e.getOriginalEntityType();
        MainEntityType newMainType = null;
        try {
            // The dynamic property is registered on a clone of the type handed in, and the clone
            // becomes this form's entity type through setNewEntityType.
            newMainType = (MainEntityType) oldMainType.clone();
        } catch (CloneNotSupportedException exp) {
            // A failed clone is wrapped in a KDException that carries the original exception and
            // its message.
            throw new KDException(exp, new ErrorCode("LoadCustomControlMetasSample", exp.getMessage()));
        }
        registerDynamicProps(newMainType);
        e.setNewEntityType(newMainType);
    }


    /**
     * 创建动态字段
     */
    private FlexPanelAp createDynamicPanel(Map<String, Object> customParams, boolean setDefVal) {
        // Builds a one-field panel for the configured field and, when setDefVal is true, loads
        // defvalprop into the model. loadCustomControlMetas calls it with false, for layout only.
        // beforeBindData calls it with true, once the model property from registerDynamicProps
        // exists. Large text and multilingual text only switch to the fixed controls in
        // flexpanelap2. For them the returned panel holds a FieldAp with no field set.
        String entityNumber = (String) customParams.get("childentity");
        String fieldNumber = (String) customParams.get("fieldnumber");
        // defvalprop arrives as a string, or null when the parent sends none. Each branch below
        // converts it to the type its model property expects.
        String defVal = (String) customParams.get("defvalprop");
        MainEntityType mainType = EntityMetadataCache.getDataEntityType(entityNumber);
        Map<String, IDataEntityProperty> fields = mainType.getAllFields();
        IDataEntityProperty property = fields.get(fieldNumber);
        FlexPanelAp headPanelAp = new FlexPanelAp();

        headPanelAp.setKey("headAp");

        String name = property.getName();
        LocaleString displayName = property.getDisplayName();
        FieldAp fieldAp = new FieldAp();
        fieldAp.setId(name);
        fieldAp.setKey(name);
        fieldAp.setName(displayName);
        // Makes edits to this field fire update events.
        fieldAp.setFireUpdEvt(true);

        IFormView view = this.getView();
        if (view != null) {
            // Defaults to showing the dynamic panel and hiding the fixed one. The large and
            // multilingual text branches reverse this, so the last setVisible call wins.
            view.setVisible(true, new String[]{KEY_FLEXPANELAP});
            view.setVisible(false, new String[]{KEY_FLEXPANELAP2});//默认控件
        }

        if (property instanceof BasedataProp) {
            if (property instanceof QueryProp) {
                QueryProp queryProp = (QueryProp) property;
                // Looks up the same name/number map onGetControl uses, so the layout field and the
                // runtime PersonEdit share display and search props.
                Map<String, Object> hrPersonMainProp = MethodUtil.getHRPersonMainProp(queryProp.getBaseEntityId());
                String personFieldName = (String) hrPersonMainProp.get("name");
                String personFieldNumber = (String) hrPersonMainProp.get("number");
                PersonField personField = new PersonField();
                personField.setId(name);
                personField.setKey(name);
                personField.setDisplayProp(personFieldName);
                personField.setEditSearchProp(personFieldNumber);
                // The number prop reuses the "number" entry, the same value as the edit search
                // prop.
                personField.setNumberProp(personFieldNumber);//number
                String baseEntityId = queryProp.getBaseEntityId();
                if ("hrpi_employeef7query".equals(baseEntityId)) {
                    personField.setPersonEntityName(EMPLOYEE);
                } else if ("hrpi_depempf7query".equals(baseEntityId)) {
                    personField.setPersonEntityName(DEPEMP);
                } else if ("hrpi_personf7query".equals(baseEntityId)) {
                    personField.setPersonEntityName(PERSON);
                }
                fieldAp.setField(personField);
                // A query default must be a numeric id string, for example "1024" becomes 1024L.
                // Blank values are skipped, and a non-numeric string makes Long.valueOf throw
                // NumberFormatException.
                if (setDefVal && StringUtils.isNotBlank(defVal)) {
                    getModel().setValue(name,Long.valueOf(defVal));
                }
            } else {
                BasedataProp bdProp = (BasedataProp) property;
                BasedataField basedataField = new BasedataField();
                basedataField.setId(name);
                basedataField.setKey(name);
                // The layout field points at the same base entity as the source property, matching
                // the complex property registerDynamicProps registered under this name.
                basedataField.setBaseEntityId(bdProp.getBaseEntityId());
                fieldAp.setField(basedataField);
                // This branch has no blank check, so defVal is handed to setValue exactly as
                // received, including null.
                if (setDefVal) {
                    getModel().setValue(name, defVal);
                }
            }
        } else if ((property instanceof ComboProp) || (property instanceof BooleanProp)) {
            List<ComboItem> comboItemList;
            // Boolean fields become a two-item combo with stored values "1" and "0" and captions
            // localized through ResManager from the hrmp-hies-common resources.
            if (property instanceof BooleanProp) {
                comboItemList = Lists.newArrayListWithExpectedSize(2);
                ComboItem comboItem = new ComboItem();
                comboItem.setValue("1");
                comboItem.setCaption(new LocaleString(ResManager.loadKDString("是", "TemplateFieldDefValConfPlugin_0", "hrmp-hies-common")));
                comboItemList.add(comboItem);
                ComboItem comboItem2 = new ComboItem();
                comboItem2.setValue("0");
                comboItem2.setCaption(new LocaleString(ResManager.loadKDString("否", "TemplateFieldDefValConfPlugin_1", "hrmp-hies-common")));
                comboItemList.add(comboItem2);
            } else {
                ComboProp comboProp = (ComboProp) property;
                // Copies each value/name pair from the source combo property in its original
                // order. The list is pre-sized to the number of items.
                List<ValueMapItem> valueMapItems = comboProp.getComboItems();
                comboItemList = Lists.newArrayListWithExpectedSize(valueMapItems.size());
                valueMapItems.forEach(valueMapItem -> {
                    ComboItem comboItem = new ComboItem();
                    comboItem.setValue(valueMapItem.getValue());
                    comboItem.setCaption(valueMapItem.getName());
                    comboItemList.add(comboItem);
                });
            }
            // Multi-select combos reuse the same item list with a MulComboField. Both kinds take
            // the raw defVal string as their value.
            if (property instanceof MulComboProp) {
                MulComboField mulComboField = new MulComboField();
                mulComboField.setKey(name);
                mulComboField.setId(name);
                mulComboField.setItems(comboItemList);
                fieldAp.setField(mulComboField);
            } else {
                ComboField comboField = new ComboField();
                comboField.setKey(name);
                comboField.setId(name);
                comboField.setItems(comboItemList);
                fieldAp.setField(comboField);
            }
            if (setDefVal) {
                getModel().setValue(name, defVal);
            }
        } else if (property instanceof DateProp) {
            DateField dateField = new DateField();
            dateField.setKey(name);
            dateField.setId(name);
            fieldAp.setField(dateField);
            // Dates travel as milliseconds since the epoch, for example "86400000" is one day
            // after it. Blank values are skipped, and non-numeric text makes Long.parseLong throw
            // NumberFormatException.
            if (setDefVal && StringUtils.isNotBlank(defVal)) {
                getModel().setValue(name,new Date(Long.parseLong(defVal)));
            }
        } else if ((property instanceof DateTimeProp) || (property instanceof CreateDateProp)) {
            DateTimeField dateTimeField = new DateTimeField();
            dateTimeField.setKey(name);
            dateTimeField.setId(name);
            fieldAp.setField(dateTimeField);
            if (setDefVal && StringUtils.isNotBlank(defVal)) {
                getModel().setValue(name,new Date(Long.parseLong(defVal)));
            }
        } else if (property instanceof TimeProp) {
            TimeField timeField = new TimeField();
            timeField.setKey(name);
            timeField.setId(name);
            fieldAp.setField(timeField);
            // Time, integer and decimal defaults are passed to setValue as the raw string, with no
            // blank check.
            if (setDefVal) {
                getModel().setValue(name, defVal);
            }
        } else if (property instanceof IntegerProp) {
            IntegerField integerField = new IntegerField();
            integerField.setKey(name);
            integerField.setId(name);
            fieldAp.setField(integerField);
            if (setDefVal) {
                getModel().setValue(name, defVal);
            }
        } else if (property instanceof DecimalProp) {
            DecimalField decimalField = new DecimalField();
            decimalField.setKey(name);
            decimalField.setId(name);
            fieldAp.setField(decimalField);
            if (setDefVal) {
                getModel().setValue(name, defVal);
            }
        } else if (property instanceof LargeTextProp) {
            // Large text hides the dynamic panel and shows flexpanelap2, then hides the person and
            // multilingual controls so only largetextfield stays visible. Without a view, nothing
            // is hidden and no default is loaded.
            if (view != null) {
                view.setVisible(false, new String[]{KEY_FLEXPANELAP});
                view.setVisible(true, new String[]{KEY_FLEXPANELAP2});
                view.setVisible(false, new String[]{KEY_PERSONFIELD});
                view.setVisible(false, new String[]{KEY_MULILANGTEXTFIELD});//默认控件
                if (setDefVal) {
                    getModel().setValue(KEY_LARGETEXTFIELD, defVal);
                }
            }
        } else if (property instanceof MuliLangTextProp) {
            // Multilingual text mirrors the large-text case, leaving only mulilangtextfield
            // visible in flexpanelap2.
            if (view != null) {
                getView().setVisible(false, new String[]{KEY_FLEXPANELAP});
                getView().setVisible(true, new String[]{KEY_FLEXPANELAP2});
                view.setVisible(false, new String[]{KEY_PERSONFIELD});
                getView().setVisible(false, new String[]{KEY_LARGETEXTFIELD});//默认控件
                // The multilingual default is JSON text deserialized into a LocaleString. Empty
                // values are skipped.
                if (setDefVal && !ObjectUtils.isEmpty(defVal)) {
                    getModel().setValue(KEY_MULILANGTEXTFIELD, SerializationUtils.fromJsonString(defVal, LocaleString.class));
                }
            }
        } else {
            // Any property type not matched above becomes a plain text field. Its default is set
            // only when non-empty.
            TextField textField = new TextField();
            textField.setKey(name);
            textField.setId(name);
            fieldAp.setField(textField);
            if (setDefVal && !ObjectUtils.isEmpty(defVal)) {
                getModel().setValue(name, defVal);
            }
        }
        // The panel always holds exactly this one FieldAp, whether or not a field was set on it.
        headPanelAp.getItems().add(fieldAp);
        return headPanelAp;

    }

    private void registerProperties(DynamicObjectType type, BasedataProp bdProp) {
        // 添加主键字段
        String pkName = "pkid";

        DynamicSimpleProperty pkProp = new LongProp();
        pkProp.setName(pkName);
        pkProp.setPrimaryKey(true);
        pkProp.setAlias("F" + pkName);
        type.registerSimpleProperty(pkProp);

        BasedataProp baseProp = new BasedataProp();
        MainEntityType baseEntityType = EntityMetadataCache.getDataEntityType(bdProp.getBaseEntityId());
        baseProp.setBaseEntityId(baseEntityType.getName());
        baseProp.setAlias("FBasedataId");
        baseProp.setName("fbasedataid");
        baseProp.setDisplayProp("name");
        baseProp.setDisplayName(bdProp.getDisplayName());
        baseProp.setEditSearchProp("name");
        baseProp.setDbIgnore(true);
        baseProp.setComplexType(baseEntityType);

        String refIdPropName = "fbasedataid_id";
        DynamicSimpleProperty refIdProp = baseProp.createRefIDProp();
        refIdProp.setName(refIdPropName);
        refIdProp.setAlias("FBasedataId");
        refIdProp.setDbIgnore(false);
        baseProp.setRefIdProp(refIdProp);
        baseProp.setRefIdPropName(refIdPropName);
        type.registerComplexProperty(baseProp);
        type.registerSimpleProperty(refIdProp);
    }

    private void registerDynamicProps(MainEntityType newMainType) {
        // Reads the custom params through getView(), so this runs from getEntityType only once the
        // view and its show parameter exist.
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String entityNumber = (String) customParams.get("childentity");
        String fieldNumber = (String) customParams.get("fieldnumber");
        MainEntityType mainType = EntityMetadataCache.getDataEntityType(entityNumber);
        Map<String, IDataEntityProperty> fields = mainType.getAllFields();
        IDataEntityProperty property = fields.get(fieldNumber);
        // The new property reuses the source field's name, which is the key that
        // createDynamicPanel, onGetControl and click all use.
        String name = property.getName();
        if (property instanceof BasedataProp) {
            if (property instanceof QueryProp) {
                // Query fields get a new QueryProp whose complex type is a RefEntityType named
                // after the base entity id. Its number and edit search props come from the
                // "number" entry of MethodUtil's map.
                QueryProp bdProp = (QueryProp) property;
                String displayProp = bdProp.getDisplayProp();
                Map<String, Object> hrPersonMainProp = MethodUtil.getHRPersonMainProp(bdProp.getBaseEntityId());
                RefEntityType refEntityType = new RefEntityType();
                refEntityType.setName(bdProp.getBaseEntityId());
                refEntityType.setEntityTypeId(bdProp.getBaseEntityId());
                MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(bdProp.getBaseEntityId());
                BasedataProp basedataProp = new QueryProp();
                basedataProp.setName(name);//字段名
                basedataProp.setAlias("");
                basedataProp.setNumberProp((String) hrPersonMainProp.get("number"));
                basedataProp.setBaseEntityId(bdProp.getBaseEntityId());
                basedataProp.setDisplayProp(displayProp);
                basedataProp.setComplexType(refEntityType);
                // The ref id property is set here from the base entity's "id" property, then
                // replaced below by the dedicated LongProp.
                basedataProp.setRefIdProp(dataEntityType.getProperty("id"));
                basedataProp.setDisplayName(bdProp.getDisplayName());//显示名称
                basedataProp.setEditSearchProp((String) hrPersonMainProp.get("number"));
                // Marked to be ignored by the database layer, like every property registered here,
                // so the value lives only in the popup's model.
                basedataProp.setDbIgnore(true);
                newMainType.registerComplexProperty(basedataProp);
                // The id property name is the base entity id plus "_id", for example
                // hrpi_personf7query gives hrpi_personf7query_id. It is registered alongside the
                // complex property after the complex property is added.
                String idPropName = bdProp.getBaseEntityId() + "_id";
                LongProp idProp = new LongProp(true);
                idProp.setName(bdProp.getBaseEntityId() + "_id");
                idProp.setDisplayName(new LocaleString(bdProp.getBaseEntityId() + "_id"));
                idProp.setDbIgnore(true);
                basedataProp.setRefIdProp(idProp);
                basedataProp.setRefIdPropName(idPropName);
                newMainType.registerSimpleProperty(idProp);
            } else {
                // Plain basedata fields get a new BasedataProp whose complex type is the base
                // entity's cached type, with an id property named "<baseEntityId>_id".
                BasedataProp bdProp = (BasedataProp) property;
                BasedataProp newBasedataProp = new BasedataProp();
                newBasedataProp.setDbIgnore(true);
                newBasedataProp.setName(name);
                newBasedataProp.setDisplayName(bdProp.getDisplayName());
                newBasedataProp.setAlias("");
                newBasedataProp.setBaseEntityId(bdProp.getBaseEntityId());
                EntityType dataEntityType = EntityMetadataCache.getDataEntityType(bdProp.getBaseEntityId());
                newBasedataProp.setComplexType(dataEntityType);
                String refIdPropName = bdProp.getBaseEntityId() + "_id";
                DynamicSimpleProperty refIdProp = newBasedataProp.createRefIDProp();
                refIdProp.setName(refIdPropName);
                refIdProp.setDbIgnore(true);
                newBasedataProp.setRefIdProp(refIdProp);
                newBasedataProp.setRefIdPropName(refIdPropName);
                // Here the id property is registered before the complex property that refers to
                // it.
                newMainType.registerSimpleProperty(refIdProp);
                newMainType.registerComplexProperty(newBasedataProp);
            }
        } else if ((property instanceof ComboProp) || (property instanceof BooleanProp)) {
            // Combo properties are registered without items. The options come from the ComboField
            // or MulComboField layout built in createDynamicPanel, and BooleanProp is registered
            // as a single-select ComboProp.
            if (property instanceof MulComboProp) {
                MulComboProp mulComboProp = new MulComboProp();
                mulComboProp.setName(name);
                mulComboProp.setDbIgnore(true);
                newMainType.registerSimpleProperty(mulComboProp);
            } else {
                ComboProp comboProp = new ComboProp();
                comboProp.setName(name);
                comboProp.setDbIgnore(true);
                newMainType.registerSimpleProperty(comboProp);
            }
        } else if (property instanceof DateProp) {
            DateProp dateProp = new DateProp();
            dateProp.setName(name);
            dateProp.setDbIgnore(true);
            newMainType.registerSimpleProperty(dateProp);
        } else if ((property instanceof DateTimeProp) || (property instanceof CreateDateProp)) {
            DateTimeProp dateTimeProp = new DateTimeProp();
            dateTimeProp.setName(name);
            dateTimeProp.setDbIgnore(true);
            newMainType.registerSimpleProperty(dateTimeProp);
        } else if (property instanceof TimeProp) {
            TimeProp timeProp = new TimeProp();
            timeProp.setName(name);
            timeProp.setDbIgnore(true);
            newMainType.registerSimpleProperty(timeProp);
        } else if (property instanceof IntegerProp) {
            IntegerProp integerProp = new IntegerProp();
            integerProp.setName(name);
            integerProp.setDbIgnore(true);
            newMainType.registerSimpleProperty(integerProp);
        } else if (property instanceof DecimalProp) {
            DecimalProp decimalProp = new DecimalProp();
            decimalProp.setName(name);
            decimalProp.setDbIgnore(true);
            newMainType.registerSimpleProperty(decimalProp);
        } else if (!(property instanceof LargeTextProp || property instanceof MuliLangTextProp)) {
            TextProp textProp = new TextProp();
            textProp.setName(name);
            textProp.setDbIgnore(true);
            newMainType.registerSimpleProperty(textProp);
        }
    }
}
