// Part of the stand-in for the host platform (not the real host).
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;

/** One row of a DataSet; values by field name or index. */
public interface Row {
    Object get(String field);

    Object get(int index);

    default String getString(String field) {
        Object v = get(field);
        return v == null ? null : v instanceof BigDecimal ? ((BigDecimal) v).toPlainString() : v.toString();
    }

    default String getString(int index) {
        Object v = get(index);
        return v == null ? null : v.toString();
    }

    default Long getLong(String field) {
        Object v = get(field);
        return v == null ? null : v instanceof Number ? ((Number) v).longValue() : Long.valueOf(new BigDecimal(v.toString().trim()).longValue());
    }

    default Integer getInteger(String field) {
        Long v = getLong(field);
        return v == null ? null : v.intValue();
    }

    default BigDecimal getBigDecimal(String field) {
        Object v = get(field);
        return v == null ? null : v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString().trim());
    }

    default Boolean getBoolean(String field) {
        Object v = get(field);
        return v == null ? null : v instanceof Boolean ? (Boolean) v : "1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString());
    }

    default Date getDate(String field) {
        return (Date) get(field);
    }
}
