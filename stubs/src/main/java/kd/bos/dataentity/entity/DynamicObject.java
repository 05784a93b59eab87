// Part of the stand-in for the host platform (not the real host).
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/**
 * A data entity: one value per property of its type. A reference may be kept as a bare id; it is
 * resolved to the referenced entity when read. Dotted names ("org.number", "name.zh_CN") walk
 * through references and locale texts; "x_id" reads the id of reference x.
 */
public class DynamicObject {
    private DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private Object parent;
    private final DataEntityState state = new DataEntityState();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public void setParent(Object parent) {
        this.parent = parent;
    }

    public DataEntityState getDataEntityState() {
        return state;
    }

    public boolean containsProperty(String name) {
        return type.getProperty(name) != null;
    }

    public Object get(int index) {
        return get(type.getProperties().get(index));
    }

    public Object get(String name) {
        DynamicProperty p = type.getProperty(name);
        if (p != null) {
            return get(p);
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            DynamicProperty head = type.getProperty(name.substring(0, dot));
            if (head != null) {
                Object v = get(head);
                String rest = name.substring(dot + 1);
                if (v instanceof DynamicObject) {
                    return ((DynamicObject) v).get(rest);
                }
                if (v instanceof LocaleString) {
                    return ((LocaleString) v).get(rest);
                }
                if (v instanceof DynamicObjectCollection) {
                    DynamicObjectCollection c = (DynamicObjectCollection) v;
                    return c.isEmpty() ? null : c.get(0).get(rest);
                }
                return null;
            }
        }
        if (name.endsWith("_id")) {
            DynamicProperty ref = type.getProperty(name.substring(0, name.length() - 3));
            if (ref instanceof DynamicComplexProperty) {
                Object v = values.get(ref.getName());
                return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
            }
        }
        if ("id".equalsIgnoreCase(name) && type.getPrimaryKey() != null) {
            return getPkValue();
        }
        throw new IllegalArgumentException("Entity " + type.getName() + " has no property " + name);
    }

    public Object get(IDataEntityProperty prop) {
        String n = prop.getName();
        Object v = values.get(n);
        if (v == null && !values.containsKey(n)) {
            if (prop instanceof DynamicCollectionProperty) {
                v = ((DynamicCollectionProperty) prop).createCollection(this);
            } else if (prop instanceof DynamicProperty) {
                v = ((DynamicProperty) prop).createDefaultValue();
            }
            if (v != null) {
                values.put(n, v);
            }
        }
        if (v != null && !(v instanceof DynamicObject) && prop instanceof DynamicComplexProperty) {
            return ((DynamicComplexProperty) prop).resolve(v);
        }
        return v;
    }

    /** The value as kept: a reference may still be a bare id. */
    public Object getRawValue(String name) {
        return values.get(name);
    }

    public void set(int index, Object value) {
        set(type.getProperties().get(index), value);
    }

    public void set(String name, Object value) {
        DynamicProperty p = type.getProperty(name);
        if (p == null && name.endsWith("_id")) {
            p = type.getProperty(name.substring(0, name.length() - 3));
            if (!(p instanceof DynamicComplexProperty)) {
                p = null;
            } else if (value instanceof Number && ((Number) value).longValue() == 0L || "".equals(value)) {
                value = null;
            }
        }
        if (p == null) {
            throw new IllegalArgumentException("Entity " + type.getName() + " has no property " + name);
        }
        set(p, value);
    }

    public void set(IDataEntityProperty prop, Object value) {
        String n = prop.getName();
        if (prop instanceof DynamicCollectionProperty) {
            DynamicObjectCollection c = ((DynamicCollectionProperty) prop).createCollection(this);
            ((DynamicCollectionProperty) prop).fill(c, value);
            values.put(n, c);
            return;
        }
        values.put(n, prop instanceof DynamicProperty ? ((DynamicProperty) prop).convert(value, values.get(n)) : value);
    }

    public Object getPkValue() {
        DynamicProperty pk = type.getPrimaryKey();
        return pk == null ? values.get("id") : get(pk);
    }

    public void setPkValue(Object pk) {
        DynamicProperty p = type.getPrimaryKey();
        if (p != null) {
            set(p, pk);
        } else {
            values.put("id", pk);
        }
    }

    public String getString(String name) {
        Object v = get(name);
        if (v == null || v instanceof String) {
            return (String) v;
        }
        if (v instanceof DynamicObject) {
            Object pk = ((DynamicObject) v).getPkValue();
            return pk == null ? null : pk.toString();
        }
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).toPlainString();
        }
        return v.toString();
    }

    public String getString(int index) {
        Object v = get(index);
        return v == null ? null : v.toString();
    }

    public long getLong(String name) {
        return toLong(get(name));
    }

    static long toLong(Object v) {
        if (v == null) {
            return 0L;
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof DynamicObject) {
            return toLong(((DynamicObject) v).getPkValue());
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? 1L : 0L;
        }
        String s = v.toString().trim();
        return s.isEmpty() ? 0L : new BigDecimal(s).longValue();
    }

    public int getInt(String name) {
        return (int) toLong(get(name));
    }

    public boolean getBoolean(String name) {
        Object v = get(name);
        if (v == null) {
            return false;
        }
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).intValue() != 0;
        }
        String s = v.toString().trim();
        return "1".equals(s) || "true".equalsIgnoreCase(s);
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    public LocaleString getLocaleString(String name) {
        Object v = get(name);
        if (v == null || v instanceof LocaleString) {
            return (LocaleString) v;
        }
        return new LocaleString(v.toString());
    }

    /** A copy with copied entry rows and locale texts; references stay shared. */
    public DynamicObject copy() {
        DynamicObject o = new DynamicObject(type);
        for (Map.Entry<String, Object> e : values.entrySet()) {
            Object v = e.getValue();
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection src = (DynamicObjectCollection) v;
                DynamicObjectCollection c = src instanceof MulBasedataDynamicObjectCollection
                        ? new MulBasedataDynamicObjectCollection(src.getDynamicObjectType(), o)
                        : new DynamicObjectCollection(src.getDynamicObjectType(), o);
                src.forEach(r -> c.add(r.copy()));
                v = c;
            } else if (v instanceof OrmLocaleValue) {
                v = new OrmLocaleValue((OrmLocaleValue) v);
            } else if (v instanceof LocaleString) {
                v = LocaleString.fromMap((LocaleString) v);
            }
            o.values.put(e.getKey(), v);
        }
        o.state.setFromDatabase(state.getFromDatabase());
        return o;
    }

    @Override
    public String toString() {
        return (type == null ? "" : type.getName()) + "(" + getPkValue() + ")";
    }
}
