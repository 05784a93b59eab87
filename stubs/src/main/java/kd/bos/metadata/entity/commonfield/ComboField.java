// Part of the stand-in for the host platform (not the real host).
package kd.bos.metadata.entity.commonfield;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.FieldEdit;

public class ComboField extends Field<ComboField> {
    private List<ComboItem> items = new ArrayList<>();

    public void setItems(List<ComboItem> items) {
        this.items = items;
    }

    @Override
    public FieldEdit createEdit() {
        return new ComboEdit();
    }

    @Override
    public void fillMeta(Map<String, Object> meta) {
        List<Map<String, Object>> l = new ArrayList<>();
        for (ComboItem i : items) {
            l.add(Map.of("value", String.valueOf(i.getValue()), "caption", i.getCaption() == null ? "" : i.getCaption().toString()));
        }
        meta.put("comboItems", l);
    }
}
