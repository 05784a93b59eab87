// Part of the stand-in for the host platform (not the real host).
package kd.bos.metadata.entity.commonfield;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.field.FieldEdit;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.Features;

/**
 * A design field. The kind comes from "designField" of the file's field entry (a simple class name
 * in commonfield or businessfield), else from the property type.
 */
public class Field<T> extends EntityItem<T> {
    private final Features features = new Features();
    private boolean mustInput;

    public Features getFeatures() {
        return features;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    /** The runtime edit control of this field. */
    public FieldEdit createEdit() {
        return new kd.bos.form.field.TextEdit();
    }

    /** Extra attributes of the field for the control metadata. */
    public void fillMeta(java.util.Map<String, Object> meta) {
    }

    private static final String[][] BY_PROP = {
        {"MulComboProp", "MulComboField"}, {"ComboProp", "ComboField"}, {"BooleanProp", "CheckBoxField"},
        {"DateProp", "DateField"}, {"CreateDateProp", "DateTimeField"}, {"DateTimeProp", "DateTimeField"},
        {"TimeProp", "TimeField"}, {"IntegerProp", "IntegerField"}, {"BigIntProp", "IntegerField"},
        {"DecimalProp", "DecimalField"}, {"AmountProp", "DecimalField"}, {"AttachmentProp", "AttachmentField"},
        {"BasedataProp", "BasedataField"}, {"OrgProp", "BasedataField"}, {"QueryProp", "BasedataField"},
        {"HisModelBasedataProp", "BasedataField"}, {"ItemClassProp", "BasedataField"}, {"FlexProp", "BasedataField"}};

    public static Field<?> fromJson(JSONObject j) {
        String kind = j.getString("designField");
        if (kind == null) {
            kind = "TextField";
            for (String[] m : BY_PROP) {
                if (m[0].equals(j.getString("type"))) {
                    kind = m[1];
                }
            }
        }
        Field<?> f = null;
        for (String pkg : new String[] {"kd.bos.metadata.entity.commonfield.", "kd.bos.metadata.entity.businessfield."}) {
            try {
                f = (Field<?>) Class.forName(pkg + kind).getDeclaredConstructor().newInstance();
                break;
            } catch (ClassNotFoundException e) {
                // try the next package
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        if (f == null) {
            f = new TextField();
        }
        f.setKey(j.getString("key"));
        f.setId(j.containsKey("id") ? j.getString("id") : f.getKey());
        f.setName(new LocaleString(j.containsKey("name") ? String.valueOf(j.get("name")) : f.getKey()));
        f.setMustInput(j.getBooleanValue("mustInput"));
        f.getFeatures().setImportable(!Boolean.FALSE.equals(j.getBoolean("importable")));
        f.getFeatures().setExportable(!Boolean.FALSE.equals(j.getBoolean("exportable")));
        if (f instanceof kd.bos.metadata.entity.businessfield.BasedataField) {
            ((kd.bos.metadata.entity.businessfield.BasedataField) f).setBaseEntityId(j.getString("refEntity"));
        }
        if (f instanceof ComboField && j.getJSONArray("items") != null) {
            java.util.List<ComboItem> items = new java.util.ArrayList<>();
            for (Object o : j.getJSONArray("items")) {
                ComboItem it = new ComboItem();
                it.setValue(((JSONObject) o).getString("value"));
                it.setCaption(new LocaleString(((JSONObject) o).getString("name")));
                items.add(it);
            }
            ((ComboField) f).setItems(items);
        }
        return f;
    }
}
