package kd.hr.hies.common.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.IBasedataField;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.PKFieldProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * Export attributes of base data fields: which properties of the referenced base data an export
 * template may write for a field ("exptattr", a comma list such as "number,name").
 */
public class TemplateExportAttrUtil {

    private static final String ENTRY_TREE = "treeentryentity";

    private static final String FIELD_EXPTATTR = "exptattr";

    /**
     * Form that lets the user tick export attributes; it returns the ticked values as a
     * {@code List<String>} to the close callback "selectrefprops".
     */
    private static final String FORM_SELECT_REFPROPS = "hies_selectrefprops";

    /**
     * Referable attributes of a base data field, by property name: the plain fields of the base data
     * (no key, no further base data), number and name first.
     */
    public static Map<String, IDataEntityProperty> getF7ReferAttrsProp(IDataEntityProperty prop) {
        Map<String, IDataEntityProperty> attrs = new LinkedHashMap<>(16);
        String baseEntityId = MethodUtil.getBaseEntityId(prop);
        if (baseEntityId == null) {
            return attrs;
        }
        MainEntityType type = EntityMetadataCache.getDataEntityType(baseEntityId);
        Map<String, Object> mainProp = MethodUtil.getBdMainProp(baseEntityId);
        for (String key : new String[] {"number", "name"}) {
            String propName = (String) mainProp.get(key);
            if (propName != null && type.getProperty(propName) != null) {
                attrs.put(propName, type.getProperty(propName));
            }
        }
        for (IDataEntityProperty property : type.getProperties()) {
            if (property instanceof FieldProp && !(property instanceof PKFieldProp) && !(property instanceof IBasedataField)
                    && !(property instanceof MulBasedataProp) && !"id".equals(property.getName())) {
                attrs.putIfAbsent(property.getName(), property);
            }
        }
        return attrs;
    }

    /**
     * The referable attributes as options (caption, property name); a new list on each call.
     */
    public static List<ComboItem> getF7ReferAttrs(IDataEntityProperty prop) {
        return getF7ReferAttrsProp(prop).values().stream()
                .map(attr -> new ComboItem(attr.getDisplayName() == null ? new LocaleString(attr.getName())
                        : attr.getDisplayName(), attr.getName()))
                .collect(Collectors.toCollection(ArrayList::new));
    }

    /**
     * Export attribute options of a field of an entity: its referable attributes plus the internal
     * id; empty when the field is not a base data field.
     */
    public static List<ComboItem> getRefProps(String entityId, String fieldNumber, IFormView parentView) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityId);
        IDataEntityProperty prop = type.getAllFields().get(fieldNumber);
        List<ComboItem> items = getF7ReferAttrs(prop);
        if (!items.isEmpty()) {
            items.add(new ComboItem(new LocaleString(
                    ResManager.loadKDString("内码", "TemplateFieldUtil_4", "hrmp-hies-import")), "id"));
        }
        return items;
    }

    /**
     * Captions, joined with ",", of the given export attributes of the field on row {@code row} of
     * the field entry; an attribute without option keeps its value.
     */
    public static String getExportPropsDisplayName(String entityId, IFormView view, List<String> props, int row) {
        String fieldNumber = (String) view.getModel().getValue("fieldnumber", row);
        List<ComboItem> refProps = getRefProps(entityId, fieldNumber, view.getParentView());
        List<String> names = new ArrayList<>(props.size());
        for (String prop : props) {
            String caption = prop;
            for (ComboItem item : refProps) {
                if (item.getValue().equalsIgnoreCase(prop.trim())) {
                    caption = item.getCaption().getLocaleValue();
                    break;
                }
            }
            names.add(caption);
        }
        return String.join(",", names);
    }

    /**
     * Shows the chosen export attributes on row {@code row} of the field entry.
     */
    public static void setExportProps(String entityNumber, IFormView view, List<String> props, int row) {
        view.getModel().setValue(FIELD_EXPTATTR, getExportPropsDisplayName(entityNumber, view, props, row), row);
        view.updateView(ENTRY_TREE, row);
    }

    /**
     * Opens the choice of export attributes for the current row of the field entry, with the
     * options of its field and the attributes stored on the template.
     */
    public static void showSelectExportPropForm(IFormView view, AbstractFormPlugin plugin) {
        int row = view.getModel().getEntryCurrentRowIndex(ENTRY_TREE);
        String entityNumber = (String) view.getModel().getEntryRowEntity(ENTRY_TREE, 0).get("childentity");
        String fieldNumber = (String) view.getModel().getValue("fieldnumber", row);
        List<Map<String, String>> options = new ArrayList<>(16);
        for (ComboItem item : getRefProps(entityNumber, fieldNumber, view.getParentView())) {
            Map<String, String> option = new LinkedHashMap<>(2);
            option.put("value", item.getValue());
            option.put("caption", item.getCaption().getLocaleValue());
            options.add(option);
        }
        String selected = "";
        for (DynamicObject parentRow : view.getParentView().getModel().getEntryEntity("tpltreeentryentity")) {
            if (entityNumber.equals(parentRow.getString("childentity"))
                    && fieldNumber.equals(parentRow.getString("fieldnumber"))) {
                selected = parentRow.getString(FIELD_EXPTATTR);
                break;
            }
        }
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(FORM_SELECT_REFPROPS);
        showParameter.setCaption(ResManager.loadKDString("引出属性选择", "TemplateExportAttrUtil_0", "hrmp-hies-common"));
        showParameter.getCustomParams().put("refprops", options);
        showParameter.getCustomParams().put("selectedprops", selected);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCloseCallBack(new CloseCallBack(plugin, "selectrefprops"));
        view.showForm(showParameter);
    }
}
