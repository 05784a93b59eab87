// Part of the stand-in for the host platform (not the real host).
package kd.bos.data;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.MetadataLoader;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;

/**
 * The database of the stand-in: one table of DynamicObjects per entity number, keyed by primary
 * key. A table is filled from the "data" rows of the entity's metadata file when first used. Saved
 * objects are stored as copies whose references are kept as bare ids, so a read resolves them to
 * the current rows; loads hand out copies.
 */
public final class DataStore {
    private static final DataStore INSTANCE = new DataStore();
    private final Map<String, Map<Object, DynamicObject>> tables = new LinkedHashMap<>();
    private final AtomicLong ids = new AtomicLong(10_000_000L);

    private DataStore() {
    }

    public static DataStore get() {
        return INSTANCE;
    }

    public long nextId() {
        return ids.incrementAndGet();
    }

    public long[] nextIds(int count) {
        long[] r = new long[count];
        for (int i = 0; i < count; i++) {
            r[i] = nextId();
        }
        return r;
    }

    /** Drops every table (they are seeded again on next use). */
    public synchronized void reset() {
        tables.clear();
    }

    private synchronized Map<Object, DynamicObject> table(String entity) {
        Map<Object, DynamicObject> t = tables.get(entity);
        if (t == null) {
            t = new LinkedHashMap<>();
            tables.put(entity, t);
            JSONObject f = MetadataLoader.readFile(entity);
            JSONArray rows = f == null ? null : f.getJSONArray("data");
            if (rows != null) {
                MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
                for (int i = 0; i < rows.size(); i++) {
                    save(fromMap(type, rows.getJSONObject(i)));
                }
            }
        }
        return t;
    }

    /** Builds a data entity from plain values (seed rows): entries as lists of maps, references as ids. */
    public DynamicObject fromMap(DynamicObjectType type, Map<String, Object> row) {
        DynamicObject o = new DynamicObject(type);
        for (Map.Entry<String, Object> e : row.entrySet()) {
            DynamicProperty p = type.getProperty(e.getKey());
            Object v = e.getValue();
            if (p instanceof DynamicCollectionProperty && !(p instanceof MulBasedataProp) && v instanceof List) {
                DynamicObjectCollection c = o.getDynamicObjectCollection(p.getName());
                int seq = 1;
                for (Object r : (List<?>) v) {
                    @SuppressWarnings("unchecked")
                    DynamicObject ro = fromMap(c.getDynamicObjectType(), (Map<String, Object>) r);
                    if (ro.getDynamicObjectType().getProperty("seq") != null && !((Map<?, ?>) r).containsKey("seq")) {
                        ro.set("seq", seq);
                    }
                    seq++;
                    c.add(ro);
                }
            } else if (p != null) {
                o.set(p, v instanceof JSONArray ? ((JSONArray) v).toArray() : v);
            } else {
                o.set(e.getKey(), v);
            }
        }
        return o;
    }

    /** Builds an entity of the given number from plain values and saves it; returns the saved copy. */
    public DynamicObject insert(String entity, Map<String, Object> row) {
        DynamicObject o = fromMap(EntityMetadataCache.getDataEntityType(entity), row);
        save(o);
        return o;
    }

    private Object key(DynamicObjectType type, Object pk) {
        if (pk instanceof DynamicObject) {
            pk = ((DynamicObject) pk).getPkValue();
        }
        if (pk == null) {
            return null;
        }
        if (type.getPrimaryKey() instanceof LongProp || type.getPrimaryKey() == null) {
            if (pk instanceof Number) {
                return ((Number) pk).longValue();
            }
            String s = pk.toString().trim();
            try {
                return new BigDecimal(s).longValue();
            } catch (NumberFormatException e) {
                return s;
            }
        }
        return pk.toString();
    }

    private static boolean emptyPk(Object pk) {
        return pk == null || "".equals(pk) || pk instanceof Number && ((Number) pk).longValue() == 0L;
    }

    /** The stored row itself (not a copy), or null. */
    public synchronized DynamicObject find(String entity, Object pk) {
        if (MetadataLoader.readFile(entity) == null && !tables.containsKey(entity)) {
            return null;
        }
        Map<Object, DynamicObject> t = table(entity);
        return t.get(key(EntityMetadataCache.getDataEntityType(entity), pk));
    }

    /** The stored rows themselves (not copies), in insertion order. */
    public synchronized List<DynamicObject> all(String entity) {
        if (MetadataLoader.readFile(entity) == null && !tables.containsKey(entity)) {
            return new ArrayList<>();
        }
        return new ArrayList<>(table(entity).values());
    }

    /** Gives the object (and its entry rows) ids where they have none and stores a copy. */
    public synchronized Object save(DynamicObject obj) {
        DynamicObjectType type = obj.getDynamicObjectType();
        String entity = type.getName();
        Map<Object, DynamicObject> t = table(entity);
        assignIds(obj);
        DynamicObject copy = obj.copy();
        idRefs(copy);
        copy.getDataEntityState().setFromDatabase(true);
        obj.getDataEntityState().setFromDatabase(true);
        Object k = key(type, obj.getPkValue());
        bump(k);
        t.put(k, copy);
        return obj.getPkValue();
    }

    private void bump(Object k) {
        if (k instanceof Long) {
            ids.accumulateAndGet((Long) k, Math::max);
        }
    }

    private void assignIds(DynamicObject o) {
        DynamicObjectType type = o.getDynamicObjectType();
        if (emptyPk(o.getPkValue())) {
            long id = nextId();
            o.setPkValue(type.getPrimaryKey() instanceof LongProp || type.getPrimaryKey() == null ? (Object) id : String.valueOf(id));
        }
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof DynamicCollectionProperty) {
                for (DynamicObject row : (DynamicObjectCollection) o.get(p)) {
                    assignIds(row);
                }
            }
        }
    }

    private void idRefs(DynamicObject o) {
        for (IDataEntityProperty p : o.getDynamicObjectType().getProperties()) {
            if (p instanceof DynamicCollectionProperty) {
                for (DynamicObject row : (DynamicObjectCollection) o.get(p)) {
                    idRefs(row);
                }
            } else if (p instanceof DynamicComplexProperty) {
                Object v = o.getRawValue(p.getName());
                if (v instanceof DynamicObject && !emptyPk(((DynamicObject) v).getPkValue())) {
                    o.set(p, ((DynamicObject) v).getPkValue());
                }
            }
        }
    }

    /** A copy of a stored row, or null. */
    public DynamicObject load(String entity, Object pk) {
        DynamicObject o = find(entity, pk);
        return o == null ? null : o.copy();
    }

    public synchronized int delete(String entity, Collection<?> pks) {
        Map<Object, DynamicObject> t = table(entity);
        DynamicObjectType type = EntityMetadataCache.getDataEntityType(entity);
        int n = 0;
        for (Object pk : pks) {
            if (t.remove(key(type, pk)) != null) {
                n++;
            }
        }
        return n;
    }
}
