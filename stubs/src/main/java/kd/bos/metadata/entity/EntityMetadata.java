// Part of the stand-in for the host platform (not the real host).
package kd.bos.metadata.entity;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.MetadataLoader;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.entity.commonfield.Field;

/** An entity's fields and entries as design items; item ids are the "id" of the file entries, else their keys. */
public class EntityMetadata extends AbstractMetadata {
    private final List<EntityItem<?>> items = new ArrayList<>();

    public EntityItem<?> getItemById(String id) {
        for (EntityItem<?> i : items) {
            if (id != null && (id.equals(i.getId()) || id.equals(i.getKey()))) {
                return i;
            }
        }
        return null;
    }

    public static EntityMetadata build(String number) {
        EntityMetadata m = new EntityMetadata();
        m.setId(number);
        m.setKey(number);
        add(m.items, MetadataLoader.readFile(number), null);
        return m;
    }

    private static void add(List<EntityItem<?>> items, JSONObject level, String parentId) {
        JSONArray fields = level.getJSONArray("fields");
        for (int i = 0; fields != null && i < fields.size(); i++) {
            Field<?> f = Field.fromJson(fields.getJSONObject(i));
            f.setParentId(parentId);
            items.add(f);
        }
        JSONArray entries = level.getJSONArray("entries");
        for (int i = 0; entries != null && i < entries.size(); i++) {
            JSONObject e = entries.getJSONObject(i);
            EntryEntity ee = new EntryEntity();
            ee.setKey(e.getString("key"));
            ee.setId(e.containsKey("id") ? e.getString("id") : ee.getKey());
            ee.setParentId(parentId);
            items.add(ee);
            add(items, e, ee.getId());
        }
    }
}
