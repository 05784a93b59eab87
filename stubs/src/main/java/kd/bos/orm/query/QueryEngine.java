// Part of the stand-in for the host platform (not the real host).
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import kd.bos.data.DataStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;

/**
 * Evaluates filters and queries over the data store. A property path walks through references
 * ("org.number"), entries ("entry.field", or the entry field name alone), multi-select references
 * and locale texts ("name.zh_CN"); "x_id" is the id of reference x. A path that meets an entry
 * yields one value per row, and a compare holds when any value meets it ("!=", "not in" and
 * "not like" hold when none meets the positive compare). Query rows are flat: one per main
 * entity, or one per row of the entry the selected fields reach.
 */
public final class QueryEngine {
    private QueryEngine() {
    }

    // ---------------------------------------------------------------- paths

    public static List<Object> values(DynamicObject obj, String path, Map<DynamicObjectType, DynamicObject> pinned) {
        List<Object> out = new ArrayList<>();
        walk(obj, path.trim(), pinned, out);
        return out;
    }

    private static void walk(Object cur, String path, Map<DynamicObjectType, DynamicObject> pinned, List<Object> out) {
        if (cur == null) {
            out.add(null);
        } else if (cur instanceof DynamicObjectCollection) {
            DynamicObjectCollection c = (DynamicObjectCollection) cur;
            if (pinned != null && c.getDynamicObjectType() != null && pinned.containsKey(c.getDynamicObjectType())) {
                walk(pinned.get(c.getDynamicObjectType()), path, pinned, out);
            } else if (c.isEmpty()) {
                out.add(null);
            } else {
                for (DynamicObject row : c) {
                    walk(c instanceof MulBasedataDynamicObjectCollection && path.isEmpty() ? row.get("fbasedataid") : row, path, pinned, out);
                }
            }
        } else if (path.isEmpty()) {
            out.add(cur instanceof DynamicObject ? ((DynamicObject) cur).getPkValue()
                    : cur instanceof LocaleString ? ((LocaleString) cur).getLocaleValue() : cur);
        } else if (cur instanceof LocaleString) {
            out.add(((LocaleString) cur).get(path));
        } else if (cur instanceof DynamicObject) {
            DynamicObject d = (DynamicObject) cur;
            DynamicObjectType type = d.getDynamicObjectType();
            DynamicProperty p = type.getProperty(path);
            String rest = "";
            if (p == null) {
                int dot = path.indexOf('.');
                String head = dot < 0 ? path : path.substring(0, dot);
                rest = dot < 0 ? "" : path.substring(dot + 1);
                p = type.getProperty(head);
                if (p == null && head.endsWith("_id") && type.getProperty(head.substring(0, head.length() - 3)) instanceof DynamicComplexProperty) {
                    out.add(d.get(head));
                    return;
                }
                if (p == null) {
                    for (IDataEntityProperty e : type.getProperties()) {
                        if (e instanceof EntryProp && ((EntryProp) e).getItemType().getProperty(head) != null) {
                            walk(d.get(e), path, pinned, out);
                            return;
                        }
                    }
                    throw new IllegalArgumentException("Entity " + type.getName() + " has no property " + head);
                }
            }
            if (p instanceof MulBasedataProp && !rest.isEmpty() && !rest.startsWith("fbasedataid") && !rest.equals("pkid")) {
                rest = "fbasedataid." + rest;
            }
            walk(d.get(p), rest, pinned, out);
        } else {
            out.add(null);
        }
    }

    // ---------------------------------------------------------------- filters

    public static boolean test(QFilter f, DynamicObject obj, Map<DynamicObjectType, DynamicObject> pinned) {
        boolean r = testOne(f, obj, pinned);
        for (QFilter.QFilterNest n : f.getNests(false)) {
            r = "OR".equalsIgnoreCase(n.getOp()) ? r || test(n.getFilter(), obj, pinned) : r && test(n.getFilter(), obj, pinned);
        }
        return r;
    }

    public static boolean testAll(QFilter[] filters, DynamicObject obj, Map<DynamicObjectType, DynamicObject> pinned) {
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null && !test(f, obj, pinned)) {
                    return false;
                }
            }
        }
        return true;
    }

    private static boolean testOne(QFilter f, DynamicObject obj, Map<DynamicObjectType, DynamicObject> pinned) {
        String prop = f.getProperty() == null ? "" : f.getProperty().trim();
        List<Object> vals = prop.matches("-?\\d+(\\.\\d+)?") ? Arrays.asList((Object) prop) : values(obj, prop, pinned);
        if (f.isProperty()) {
            List<Object> other = values(obj, String.valueOf(f.getValue()), pinned);
            return other.stream().anyMatch(o -> matches(f.getCP(), vals, o));
        }
        return matches(f.getCP(), vals, f.getValue());
    }

    /** Whether any of the values meets the compare (negated compares: whether none meets the positive one). */
    public static boolean matches(String cp, List<Object> vals, Object expected) {
        switch (cp) {
            case "!=":
            case "<>":
                return vals.stream().noneMatch(v -> eq(v, expected));
            case "not in":
                return vals.stream().noneMatch(v -> in(v, expected));
            case "not like":
                return vals.stream().noneMatch(v -> like(v, expected));
            case "is not null":
                return vals.stream().anyMatch(v -> !isNull(v));
            default:
                return vals.stream().anyMatch(v -> one(cp, v, expected));
        }
    }

    private static boolean one(String cp, Object v, Object e) {
        switch (cp) {
            case "=":
                return eq(v, e);
            case ">":
                return v != null && cmp(v, e) > 0;
            case "<":
                return v != null && cmp(v, e) < 0;
            case ">=":
                return v != null && cmp(v, e) >= 0;
            case "<=":
                return v != null && cmp(v, e) <= 0;
            case "in":
                return in(v, e);
            case "like":
            case "ftlike":
                return like(v, e);
            case "is null":
                return isNull(v);
            default:
                throw new IllegalArgumentException("Unknown compare " + cp);
        }
    }

    private static boolean isNull(Object v) {
        return v == null || v instanceof String && ((String) v).isEmpty();
    }

    private static Collection<?> many(Object e) {
        if (e instanceof Object[]) {
            return Arrays.asList((Object[]) e);
        }
        if (e instanceof long[]) {
            return Arrays.stream((long[]) e).boxed().collect(java.util.stream.Collectors.toList());
        }
        if (e instanceof int[]) {
            return Arrays.stream((int[]) e).boxed().collect(java.util.stream.Collectors.toList());
        }
        return e instanceof Collection ? (Collection<?>) e : Arrays.asList(e);
    }

    private static boolean in(Object v, Object e) {
        return e != null && many(e).stream().anyMatch(x -> eq(v, x));
    }

    private static boolean like(Object v, Object e) {
        if (v == null || e == null) {
            return false;
        }
        String p = e.toString();
        StringBuilder re = new StringBuilder();
        for (char c : p.toCharArray()) {
            re.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
        }
        if (!p.contains("%") && !p.contains("_")) {
            re.insert(0, ".*").append(".*");
        }
        return Pattern.compile(re.toString(), Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(norm(v).toString()).matches();
    }

    private static Object norm(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v instanceof LocaleString) {
            return ((LocaleString) v).getLocaleValue();
        }
        if (v instanceof Enum) {
            return ((Enum<?>) v).name();
        }
        if (v instanceof Character) {
            return v.toString();
        }
        return v;
    }

    private static BigDecimal num(Object v) {
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        if (v instanceof String) {
            try {
                return new BigDecimal(((String) v).trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }

    private static Boolean bool(Object v) {
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        String s = String.valueOf(v).trim();
        return "1".equals(s) || "true".equalsIgnoreCase(s) ? Boolean.TRUE
                : "0".equals(s) || "false".equalsIgnoreCase(s) || s.isEmpty() ? Boolean.FALSE : null;
    }

    public static boolean eq(Object a, Object b) {
        a = norm(a);
        b = norm(b);
        if (a == null || b == null) {
            return a == null && (b == null || "".equals(b)) || b == null && "".equals(a);
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            Boolean x = bool(a);
            return x != null && x.equals(bool(b));
        }
        if (a instanceof Number || b instanceof Number) {
            BigDecimal x = num(a);
            BigDecimal y = num(b);
            if (x != null && y != null) {
                return x.compareTo(y) == 0;
            }
        }
        if (a instanceof Date || b instanceof Date) {
            return cmp(a, b) == 0;
        }
        return a.toString().equals(b.toString());
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public static int cmp(Object a, Object b) {
        a = norm(a);
        b = norm(b);
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Date || b instanceof Date) {
            return Long.compare(time(a), time(b));
        }
        BigDecimal x = num(a);
        BigDecimal y = num(b);
        if (x != null && y != null && (a instanceof Number || b instanceof Number)) {
            return x.compareTo(y);
        }
        if (a instanceof Comparable && a.getClass() == b.getClass()) {
            return ((Comparable) a).compareTo(b);
        }
        return a.toString().compareTo(b.toString());
    }

    private static long time(Object v) {
        if (v instanceof Date) {
            return ((Date) v).getTime();
        }
        Object d = new kd.bos.entity.property.DateTimeProp().convert(v, null);
        return d == null ? 0L : ((Date) d).getTime();
    }

    // ---------------------------------------------------------------- loads and queries

    /** Copies of the stored entities meeting every filter (null filters are skipped), sorted by orderBy. */
    public static List<DynamicObject> load(String entity, QFilter[] filters, String orderBy) {
        List<DynamicObject> l = new ArrayList<>();
        for (DynamicObject o : DataStore.get().all(entity)) {
            if (testAll(filters, o, null)) {
                l.add(o.copy());
            }
        }
        sort(l, orderBy);
        return l;
    }

    /** Sorts objects by "a [asc|desc], b ..." paths. */
    public static void sort(List<DynamicObject> l, String orderBy) {
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return;
        }
        Comparator<DynamicObject> c = null;
        for (String part : orderBy.split(",")) {
            String[] w = part.trim().split("\\s+");
            if (w[0].isEmpty()) {
                continue;
            }
            boolean desc = w.length > 1 && "desc".equalsIgnoreCase(w[1]);
            Comparator<DynamicObject> one = (x, y) -> cmp(first(x, w[0]), first(y, w[0]));
            one = desc ? one.reversed() : one;
            c = c == null ? one : c.thenComparing(one);
        }
        if (c != null) {
            l.sort(c);
        }
    }

    private static Object first(DynamicObject o, String path) {
        List<Object> v = values(o, path, null);
        return v.isEmpty() ? null : v.get(0);
    }

    /** One selected column: the path and the name it gets in the row. */
    private static final class Column {
        final String path;
        final String name;

        Column(String sel) {
            String[] w = sel.trim().split("\\s+(?i:as)\\s+");
            path = w[0].trim();
            name = w.length > 1 ? w[1].trim() : path;
        }
    }

    /**
     * Flat rows: one column per selected field ("path [as alias]", "*" for the main level's
     * fields), references as their ids and locale texts in the current language.
     */
    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBy, int top) {
        DynamicObjectType main = EntityMetadataCache.getDataEntityType(entity);
        List<Column> cols = new ArrayList<>();
        for (String s : (selectFields == null || selectFields.trim().isEmpty() ? "id" : selectFields).split(",")) {
            if (s.trim().equals("*")) {
                main.getProperties().stream().filter(p -> !(p instanceof DynamicCollectionProperty))
                        .forEach(p -> cols.add(new Column(p.getName())));
            } else if (!s.trim().isEmpty()) {
                cols.add(new Column(s));
            }
        }
        List<String> paths = new ArrayList<>();
        cols.forEach(c -> paths.add(c.path));
        List<EntryProp> chain = entryChain(main, paths);
        DynamicObjectType rowType = new DynamicObjectType(entity);
        for (Column c : cols) {
            if (rowType.getProperty(c.name) == null) {
                rowType.registerSimpleProperty(new DynamicSimpleProperty(c.name));
            }
        }
        List<DynamicObject> rows = new ArrayList<>();
        // ordered by the stored objects' paths, so the order needs no selected column
        List<DynamicObject> all = new ArrayList<>(DataStore.get().all(entity));
        sort(all, orderBy);
        for (DynamicObject o : all) {
            if (!testAll(filters, o, null)) {
                continue;
            }
            for (Map<DynamicObjectType, DynamicObject> pin : pins(o, chain, 0, new HashMap<>())) {
                if (!chain.isEmpty() && !testAll(filters, o, pin)) {
                    continue;
                }
                DynamicObject r = new DynamicObject(rowType);
                for (Column c : cols) {
                    List<Object> v = values(o, c.path, pin);
                    r.set(c.name, v.isEmpty() ? null : v.get(0));
                }
                rows.add(r);
            }
        }
        if (top >= 0 && rows.size() > top) {
            rows = new ArrayList<>(rows.subList(0, top));
        }
        return new DynamicObjectCollection(rowType, null, rows);
    }

    /** The entries (outer first) the selected paths go through; rows are made per row of the last. */
    private static List<EntryProp> entryChain(DynamicObjectType main, List<String> paths) {
        List<EntryProp> best = new ArrayList<>();
        for (String path : paths) {
            List<EntryProp> chain = new ArrayList<>();
            DynamicObjectType t = main;
            for (String seg : path.split("\\.")) {
                DynamicProperty p = t.getProperty(seg);
                if (p == null) {
                    for (IDataEntityProperty e : t.getProperties()) {
                        if (e instanceof EntryProp && ((EntryProp) e).getItemType().getProperty(seg) != null) {
                            chain.add((EntryProp) e);
                            break;
                        }
                    }
                    break;
                }
                if (p instanceof EntryProp) {
                    chain.add((EntryProp) p);
                    t = ((EntryProp) p).getItemType();
                } else {
                    break;
                }
            }
            if (chain.size() > best.size()) {
                best = chain;
            }
        }
        return best;
    }

    private static List<Map<DynamicObjectType, DynamicObject>> pins(DynamicObject o, List<EntryProp> chain, int i,
            Map<DynamicObjectType, DynamicObject> pin) {
        List<Map<DynamicObjectType, DynamicObject>> l = new ArrayList<>();
        if (i == chain.size()) {
            l.add(new HashMap<>(pin));
            return l;
        }
        EntryProp e = chain.get(i);
        DynamicObjectCollection rows = o == null ? new DynamicObjectCollection() : (DynamicObjectCollection) o.get(e);
        if (rows.isEmpty()) {
            pin.put(e.getItemType(), null);
            l.addAll(pins(null, chain, i + 1, pin));
        }
        for (DynamicObject row : rows) {
            pin.put(e.getItemType(), row);
            l.addAll(pins(row, chain, i + 1, pin));
        }
        pin.remove(e.getItemType());
        return l;
    }
}
