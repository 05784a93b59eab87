// Part of the stand-in for the host platform (not the real host).
package kd.bos.metadata.form.control;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.form.control.Control;
import kd.bos.form.field.FieldEdit;
import kd.bos.metadata.form.ContainerAp;
import kd.bos.metadata.entity.commonfield.Field;

/** The control of a field; its runtime control is the edit of the field's kind. */
public class FieldAp extends ContainerAp<FieldAp> {
    private Field<?> field;
    private boolean fireUpdEvt;

    public Field<?> getField() {
        return field;
    }

    public void setField(Field<?> field) {
        this.field = field;
    }

    public void setFireUpdEvt(boolean fireUpdEvt) {
        this.fireUpdEvt = fireUpdEvt;
    }

    @Override
    public String getType() {
        return field == null ? "FieldAp" : field.getClass().getSimpleName().replaceAll("Field$", "") + "Field";
    }

    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> m = super.createControl();
        m.put("fireUpdEvt", fireUpdEvt);
        if (field != null) {
            Map<String, Object> f = new LinkedHashMap<>();
            f.put("key", field.getKey());
            f.put("type", field.getClass().getSimpleName());
            field.fillMeta(f);
            m.put("field", f);
        }
        return m;
    }

    @Override
    public Control buildRuntimeControl() {
        FieldEdit e = field == null ? new FieldEdit() : field.createEdit();
        e.setKey(getKey());
        e.getMeta().putAll(createControl());
        return e;
    }
}
