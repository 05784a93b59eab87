// Part of the stand-in for the host platform (not the real host).
package kd.bos.entity;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.SubEntryProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.property.VarcharProp;

/**
 * Reads the metadata files of the stand-in. One JSON file per entity or form number on the
 * classpath, metadata/&lt;number&gt;.json:
 * <pre>
 * { "number": "...", "name": "caption" | {"zh_CN": "..."},
 *   "entityType": "bill" | "base" | "dynamic" | "query",   (MainEntityType / BasedataEntityType / MainEntityType / QueryEntityType)
 *   "appId": "...", "numberProperty": "number", "nameProperty": "name", "mainOrg": "org",
 *   "pkType": "long" | "string",                            (type of the implicit "id" primary key)
 *   "mainEntity": "...", "joinEntities": ["..."],          (query entities)
 *   "fields": [ {"key", "type" (simple class name in kd.bos.entity.property or kd.bos.ext.hr.*), "name",
 *                "mustInput", "sysField", "importable", "exportable", "alias",
 *                "refEntity", "displayProp", "numberProp", "orgProp", "typeProp", "baseProperty",
 *                "items": [{"value", "name", "visible"}], "scale", "maxLength", "minLength"} ],
 *   "entries": [ {"key", "name", "type": "EntryProp" | "SubEntryProp" | "LinkEntryProp", "mustInput",
 *                 "fields": [...], "entries": [...]} ],
 *   "form": { "plugins": [...], "controls": [...] },       (read by the form side through readFile)
 *   "data": [ {"id": 1, "field": value, "entry": [{...}]} ] }   (seed rows, see kd.bos.data.DataStore)
 * </pre>
 * Every entity and entry gets an implicit "id" primary key; entries also get "seq".
 */
public final class MetadataLoader {
    private static final Map<String, JSONObject> FILES = new ConcurrentHashMap<>();
    private static final JSONObject NONE = new JSONObject();
    private static final String[] PROP_PACKAGES = {"kd.bos.entity.property.", "kd.bos.ext.hr.entity.property.",
        "kd.bos.ext.hr.metadata.prop."};

    private MetadataLoader() {
    }

    /** The whole file of a number, or null when there is none. */
    public static JSONObject readFile(String number) {
        if (number == null) {
            return null;
        }
        JSONObject f = FILES.computeIfAbsent(number, MetadataLoader::parse);
        return f == NONE ? null : f;
    }

    private static JSONObject parse(String number) {
        String res = "metadata/" + number + ".json";
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        InputStream in = cl == null ? null : cl.getResourceAsStream(res);
        if (in == null) {
            in = MetadataLoader.class.getClassLoader().getResourceAsStream(res);
        }
        if (in == null) {
            return NONE;
        }
        try (InputStream s = in) {
            return JSON.parseObject(new String(s.readAllBytes(), StandardCharsets.UTF_8), Feature.OrderedField);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read " + res, e);
        }
    }

    public static MainEntityType buildEntityType(String number) {
        JSONObject f = readFile(number);
        if (f == null) {
            throw new IllegalArgumentException("No metadata for " + number);
        }
        String kind = f.getString("entityType");
        MainEntityType t = "base".equals(kind) ? new BasedataEntityType(number)
                : "query".equals(kind) ? new QueryEntityType(number) : new MainEntityType(number);
        t.setDisplayName(text(f.get("name")));
        t.setAppId(f.getString("appId"));
        t.setMainOrg(f.getString("mainOrg"));
        if (t instanceof BasedataEntityType) {
            BasedataEntityType b = (BasedataEntityType) t;
            b.setNumberProperty(f.getString("numberProperty") == null ? "number" : f.getString("numberProperty"));
            b.setNameProperty(f.getString("nameProperty") == null ? "name" : f.getString("nameProperty"));
        }
        if (t instanceof QueryEntityType) {
            QueryEntityType q = (QueryEntityType) t;
            q.setMainEntityName(f.getString("mainEntity"));
            JSONArray joins = f.getJSONArray("joinEntities");
            if (joins != null) {
                joins.forEach(j -> q.getJoinEntityNames().add(j.toString()));
            }
        }
        fill(t, f, "string".equals(f.getString("pkType")), false);
        return t;
    }

    private static void fill(EntityType t, JSONObject f, boolean stringPk, boolean entry) {
        FieldProp pk = stringPk ? new VarcharProp() : new LongProp();
        pk.setName("id");
        pk.setPrimaryKey(true);
        pk.setSysField(true);
        pk.setDisplayName(new LocaleString("id"));
        t.registerSimpleProperty(pk);
        if (entry) {
            IntegerProp seq = new IntegerProp();
            seq.setName("seq");
            seq.setSysField(true);
            seq.setDisplayName(new LocaleString("seq"));
            t.registerSimpleProperty(seq);
        }
        JSONArray fields = f.getJSONArray("fields");
        if (fields != null) {
            for (int i = 0; i < fields.size(); i++) {
                t.registerProperty(createProp(fields.getJSONObject(i)));
            }
        }
        JSONArray entries = f.getJSONArray("entries");
        if (entries != null) {
            for (int i = 0; i < entries.size(); i++) {
                JSONObject e = entries.getJSONObject(i);
                String type = e.getString("type");
                boolean sub = entry || "SubEntryProp".equals(type);
                EntryProp p = sub ? new SubEntryProp() : "LinkEntryProp".equals(type)
                        ? new kd.bos.entity.property.LinkEntryProp() : new EntryProp();
                EntryType et = sub ? new SubEntryType(e.getString("key"))
                        : "LinkEntryProp".equals(type) ? new LinkEntryType(e.getString("key")) : new EntryType(e.getString("key"));
                et.setDisplayName(text(e.get("name")));
                et.setParent(t);
                fill(et, e, false, true);
                p.setName(e.getString("key"));
                p.setDisplayName(text(e.get("name")));
                p.setEntryMustInput(e.getBooleanValue("mustInput"));
                p.setItemType(et);
                t.registerProperty(p);
            }
        }
    }

    private static LocaleString text(Object v) {
        if (v instanceof Map) {
            LocaleString s = new LocaleString();
            ((Map<?, ?>) v).forEach((k, x) -> s.put(String.valueOf(k), x == null ? null : x.toString()));
            return s;
        }
        return new LocaleString("zh_CN", v == null ? null : v.toString());
    }

    /** Builds the property a field entry of a metadata file declares. */
    public static DynamicProperty createProp(JSONObject j) {
        String type = j.getString("type") == null ? "TextProp" : j.getString("type");
        DynamicProperty p = null;
        for (String pkg : PROP_PACKAGES) {
            try {
                p = (DynamicProperty) Class.forName(pkg + type).getDeclaredConstructor().newInstance();
                break;
            } catch (ClassNotFoundException e) {
                // try the next package
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        if (p == null) {
            throw new IllegalArgumentException("Unknown property type " + type);
        }
        String key = j.getString("key");
        p.setName(key);
        p.setAlias(j.getString("alias"));
        p.setDisplayName(text(j.containsKey("name") ? j.get("name") : key));
        boolean must = j.getBooleanValue("mustInput");
        boolean imp = !Boolean.FALSE.equals(j.getBoolean("importable"));
        boolean exp = !Boolean.FALSE.equals(j.getBoolean("exportable"));
        String ref = j.getString("refEntity");
        if (p instanceof FieldProp) {
            FieldProp fp = (FieldProp) p;
            fp.setMustInput(must);
            fp.setSysField(j.getBooleanValue("sysField"));
            fp.setImportable(imp);
            fp.setExportable(exp);
        }
        if (p instanceof TextProp) {
            if (j.containsKey("maxLength")) {
                ((TextProp) p).setMaxLenth(j.getIntValue("maxLength"));
            }
            ((TextProp) p).setMinLenth(j.getIntValue("minLength"));
        }
        if (p instanceof DecimalProp && j.containsKey("scale")) {
            ((DecimalProp) p).setScale(j.getIntValue("scale"));
        }
        if (p instanceof IntegerProp) {
            ((IntegerProp) p).setScale(j.getIntValue("scale"));
        }
        if (p instanceof ComboProp) {
            JSONArray items = j.getJSONArray("items");
            if (items != null) {
                for (int i = 0; i < items.size(); i++) {
                    JSONObject it = items.getJSONObject(i);
                    ValueMapItem v = new ValueMapItem(null, it.getString("value"), text(it.get("name")));
                    v.setItemVisible(!Boolean.FALSE.equals(it.getBoolean("visible")));
                    ((ComboProp) p).getComboItems().add(v);
                }
            }
        }
        if (p instanceof BasedataProp) {
            BasedataProp bp = (BasedataProp) p;
            bp.setBaseEntityId(ref);
            bp.setMustInput(must);
            bp.setImportable(imp);
            bp.setExportable(exp);
            bp.setOrgProp(j.getString("orgProp"));
            if (j.containsKey("displayProp")) {
                bp.setDisplayProp(j.getString("displayProp"));
            }
            if (j.containsKey("numberProp")) {
                bp.setNumberProp(j.getString("numberProp"));
            }
            bp.setRefIdPropName(key + "_id");
            if (p instanceof ItemClassProp) {
                ((ItemClassProp) p).setTypePropName(j.getString("typeProp"));
            }
            if (p instanceof FlexProp) {
                ((FlexProp) p).setBasePropertyKey(j.getString("baseProperty"));
            }
        }
        if (p instanceof MulBasedataProp) {
            MulBasedataProp mp = (MulBasedataProp) p;
            mp.setBaseEntityId(ref);
            mp.setMustInput(must);
            mp.setImportable(imp);
            mp.setExportable(exp);
            mp.setOrgProp(j.getString("orgProp"));
        }
        return p;
    }
}
