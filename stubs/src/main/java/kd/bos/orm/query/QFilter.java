// Part of the stand-in for the host platform (not the real host).
package kd.bos.orm.query;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.StringJoiner;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * A filter "property op value" with nested filters joined by AND/OR from left to right:
 * a.and(b).or(c) is ((a AND b) OR c). and/or change this filter and return it. Evaluated in memory
 * by {@link QueryEngine}; toString() gives an expression that DataSet.filter reads back.
 */
public class QFilter implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String property;
    private final String cp;
    private Object value;
    /** True when value names another property of the same row ("id = masterid"), not a constant. */
    private final boolean isProperty;
    private final List<QFilterNest> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this(property, cp, value, false);
    }

    public QFilter(String property, String cp, Object value, boolean isProperty) {
        this.property = property;
        this.cp = cp == null ? QCP.equals : cp.trim().toLowerCase();
        this.value = value;
        this.isProperty = isProperty;
    }

    public QFilter(String property, String cp) {
        this(property, cp, null);
    }

    /** A filter from the text "property op value" (value: a number or a quoted text). */
    public static QFilter of(String expr) {
        String[] p = expr.trim().split("\\s+", 3);
        String v = p.length > 2 ? p[2].trim() : null;
        Object value = v == null ? null : v.startsWith("'") && v.endsWith("'") && v.length() > 1 ? v.substring(1, v.length() - 1)
            : v.matches("-?\\d+") ? (Object) Long.valueOf(v) : v.matches("-?\\d+\\.\\d+") ? new java.math.BigDecimal(v) : v;
        return new QFilter(p[0], p.length > 1 ? p[1] : null, value);
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    /** Replaces the compared value; a char counts as the one-letter string (see QueryEngine.eq). */
    public void __setValue(Object value) {
        this.value = value;
    }

    boolean isProperty() {
        return isProperty;
    }

    public QFilter and(QFilter f) {
        if (f != null) {
            nests.add(new QFilterNest("AND", f));
        }
        return this;
    }

    public QFilter or(QFilter f) {
        if (f != null) {
            nests.add(new QFilterNest("OR", f));
        }
        return this;
    }

    public List<QFilterNest> getNests(boolean deep) {
        List<QFilterNest> l = new ArrayList<>(nests);
        if (deep) {
            for (QFilterNest n : nests) {
                l.addAll(n.getFilter().getNests(true));
            }
        }
        return l;
    }

    public QFilter copy() {
        QFilter c = new QFilter(property, cp, value, isProperty);
        for (QFilterNest n : nests) {
            c.nests.add(new QFilterNest(n.getOp(), n.getFilter().copy()));
        }
        return c;
    }

    @Override
    public String toString() {
        String s = property + " " + cp + (QCP.is_null.equals(cp) || QCP.is_notnull.equals(cp) ? "" : " " + (isProperty ? value : literal(value)));
        for (QFilterNest n : nests) {
            s = "(" + s + ") " + n.getOp() + " (" + n.getFilter() + ")";
        }
        return s;
    }

    static String literal(Object v) {
        if (v == null) {
            return "null";
        }
        if (v instanceof Object[]) {
            v = java.util.Arrays.asList((Object[]) v);
        }
        if (v instanceof Collection) {
            StringJoiner j = new StringJoiner(",", "(", ")");
            ((Collection<?>) v).forEach(x -> j.add(literal(x)));
            return j.toString();
        }
        if (v instanceof Number) {
            return v.toString();
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? "'1'" : "'0'";
        }
        if (v instanceof Date) {
            v = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v);
        }
        if (v instanceof DynamicObject) {
            return literal(((DynamicObject) v).getPkValue());
        }
        return "'" + v.toString().replace("'", "''") + "'";
    }

    /** A nested filter and the operator that joins it. */
    public static class QFilterNest implements Serializable {
        private static final long serialVersionUID = 1L;
        private final String op;
        private final QFilter filter;

        public QFilterNest(String op, QFilter filter) {
            this.op = op;
            this.filter = filter;
        }

        public String getOp() {
            return op;
        }

        public QFilter getFilter() {
            return filter;
        }
    }
}
