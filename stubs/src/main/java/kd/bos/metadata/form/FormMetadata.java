// Part of the stand-in for the host platform (not the real host).
package kd.bos.metadata.form;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.MetadataLoader;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.metadata.form.control.FieldAp;

/**
 * A form's controls, all levels in one list: a FieldAp per field of the main level (no parent),
 * an EntryAp per entry with a FieldAp per entry field (parent: the entry), then the controls the
 * file's "form.controls" declares ({"key", "type"}).
 */
public class FormMetadata extends AbstractMetadata {
    private final List<ControlAp<?>> items = new ArrayList<>();

    public List<ControlAp<?>> getItems() {
        return items;
    }

    public static FormMetadata build(String number) {
        FormMetadata m = new FormMetadata();
        m.setId(number);
        m.setKey(number);
        JSONObject f = MetadataLoader.readFile(number);
        m.add(f, null);
        JSONObject form = f.getJSONObject("form");
        JSONArray controls = form == null ? null : form.getJSONArray("controls");
        for (int i = 0; controls != null && i < controls.size(); i++) {
            JSONObject c = controls.getJSONObject(i);
            ControlAp<?> ap = new ControlAp<>();
            ap.setKey(c.getString("key"));
            ap.setId(ap.getKey());
            ap.setType(c.getString("type"));
            ap.setParentId(c.getString("parent"));
            ap.setIndex(i);
            m.items.add(ap);
        }
        return m;
    }

    private void add(JSONObject level, EntryAp parent) {
        JSONArray fields = level.getJSONArray("fields");
        for (int i = 0; fields != null && i < fields.size(); i++) {
            Field<?> field = Field.fromJson(fields.getJSONObject(i));
            FieldAp ap = new FieldAp();
            ap.setKey(field.getKey());
            ap.setId(field.getKey());
            ap.setName(field.getName());
            ap.setField(field);
            ap.setIndex(i);
            if (parent != null) {
                ap.setParentId(parent.getId());
                parent.getItems().add(ap);
            }
            items.add(ap);
        }
        JSONArray entries = level.getJSONArray("entries");
        for (int i = 0; entries != null && i < entries.size(); i++) {
            JSONObject e = entries.getJSONObject(i);
            EntryAp ap = new EntryAp();
            ap.setKey(e.getString("key"));
            ap.setId(ap.getKey());
            ap.setName(new LocaleString(e.getString("name")));
            ap.setIndex(i);
            ap.setParentId(parent == null ? null : parent.getId());
            items.add(ap);
            add(e, ap);
        }
    }
}
