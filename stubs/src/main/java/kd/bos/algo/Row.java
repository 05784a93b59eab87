// Part of the stand-in for the host platform (not the real host).
package kd.bos.algo;

import java.math.BigDecimal;

/** One row of a DataSet; values by field name or index. */
public interface Row {
    Object get(String field);

    default String getString(String field) {
        Object v = get(field);
        return v == null ? null : v instanceof BigDecimal ? ((BigDecimal) v).toPlainString() : v.toString();
    }

    default Long getLong(String field) {
        Object v = get(field);
        return v == null ? null : v instanceof Number ? ((Number) v).longValue() : Long.valueOf(new BigDecimal(v.toString().trim()).longValue());
    }
}
