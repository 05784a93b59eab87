// Part of the stand-in for the host platform (not the real host).
package kd.bos.dtx.util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * Data entities as JSON text and back into the same type: every value that is set, references and entry rows as
 * nested objects; numbers, dates and locale texts are written with a type mark so they come back as they were.
 */
public final class DynamicObjectSerializeUtil {
    private DynamicObjectSerializeUtil() {
    }

    public static String serialize(Object[] entities, DynamicObjectType type) {
        JSONArray arr = new JSONArray();
        for (Object e : entities) {
            arr.add(e == null ? null : write((DynamicObject) e));
        }
        return arr.toJSONString();
    }

    public static Object[] deserialize(String text, DynamicObjectType type) {
        JSONArray arr = JSON.parseArray(text);
        Object[] out = new Object[arr.size()];
        for (int i = 0; i < out.length; i++) {
            out[i] = arr.get(i) == null ? null : read(arr.getJSONObject(i), type);
        }
        return out;
    }

    private static JSONObject write(DynamicObject obj) {
        JSONObject json = new JSONObject(true);
        for (IDataEntityProperty p : obj.getDynamicObjectType().getProperties()) {
            Object v = obj.getRawValue(p.getName());
            if (v != null) {
                json.put(p.getName(), value(v));
            }
        }
        return json;
    }

    private static Object value(Object v) {
        if (v instanceof DynamicObject) {
            return write((DynamicObject) v);
        }
        if (v instanceof LocaleString) {
            return mark("S", new JSONObject(new java.util.LinkedHashMap<>((LocaleString) v)));
        }
        if (v instanceof Iterable) {
            JSONArray rows = new JSONArray();
            ((Iterable<?>) v).forEach(r -> rows.add(value(r)));
            return rows;
        }
        if (v instanceof Long) {
            return mark("L", v.toString());
        }
        if (v instanceof Integer) {
            return mark("I", v.toString());
        }
        if (v instanceof BigDecimal) {
            return mark("D", ((BigDecimal) v).toPlainString());
        }
        if (v instanceof Date) {
            return mark("T", String.valueOf(((Date) v).getTime()));
        }
        return v;
    }

    private static JSONObject mark(String t, Object v) {
        JSONObject m = new JSONObject(true);
        m.put("$t", t);
        m.put("$v", v);
        return m;
    }

    private static DynamicObject read(JSONObject json, DynamicObjectType type) {
        DynamicObject obj = new DynamicObject(type);
        for (Map.Entry<String, Object> e : json.entrySet()) {
            IDataEntityProperty p = type.getProperty(e.getKey());
            if (p != null) {
                obj.set(p, back(e.getValue(), p));
            }
        }
        return obj;
    }

    private static Object back(Object v, IDataEntityProperty p) {
        if (v instanceof JSONArray && p instanceof DynamicCollectionProperty) {
            DynamicObjectType item = ((DynamicCollectionProperty) p).getItemType();
            List<DynamicObject> rows = new ArrayList<>();
            for (Object r : (JSONArray) v) {
                rows.add(read((JSONObject) r, item));
            }
            return rows;
        }
        if (!(v instanceof JSONObject)) {
            return v;
        }
        JSONObject j = (JSONObject) v;
        String t = j.getString("$t");
        if (t == null) {
            return p instanceof DynamicComplexProperty && ((DynamicComplexProperty) p).getComplexType() instanceof DynamicObjectType
                    ? read(j, (DynamicObjectType) ((DynamicComplexProperty) p).getComplexType()) : j;
        }
        switch (t) {
            case "L": return Long.valueOf(j.getString("$v"));
            case "I": return Integer.valueOf(j.getString("$v"));
            case "D": return new BigDecimal(j.getString("$v"));
            case "T": return new Date(Long.parseLong(j.getString("$v")));
            default:
                LocaleString ls = new LocaleString();
                j.getJSONObject("$v").forEach((k, x) -> ls.put(k, x == null ? null : x.toString()));
                return ls;
        }
    }
}
