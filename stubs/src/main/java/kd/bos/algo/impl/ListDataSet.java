// Part of the stand-in for the host platform (not the real host).
package kd.bos.algo.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;

/** A DataSet over rows held in memory. */
public class ListDataSet implements DataSet {
    private final String[] fields;
    private final List<Object[]> rows;
    private int pos;

    public ListDataSet(String[] fields, List<Object[]> rows) {
        this.fields = fields;
        this.rows = rows;
    }

    /** The rows of a flat query result. */
    public static ListDataSet of(List<DynamicObject> objs, List<IDataEntityProperty> props) {
        String[] f = props.stream().map(IDataEntityProperty::getName).toArray(String[]::new);
        List<Object[]> rows = new ArrayList<>();
        for (DynamicObject o : objs) {
            Object[] r = new Object[f.length];
            for (int i = 0; i < f.length; i++) {
                r[i] = o.get(f[i]);
            }
            rows.add(r);
        }
        return new ListDataSet(f, rows);
    }

    private int index(String field) {
        for (int i = 0; i < fields.length; i++) {
            if (fields[i].equalsIgnoreCase(field)) {
                return i;
            }
        }
        throw new IllegalArgumentException("DataSet has no field " + field + " " + Arrays.toString(fields));
    }

    private Row row(Object[] values) {
        return new Row() {
            @Override
            public Object get(String field) {
                return values[index(field)];
            }

            public Object get(int index) {
                return values[index];
            }

            @Override
            public String toString() {
                return Arrays.toString(values);
            }
        };
    }

    @Override
    public boolean hasNext() {
        return pos < rows.size();
    }

    @Override
    public Row next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        return row(rows.get(pos++));
    }

    @Override
    public Iterator<Row> iterator() {
        return this;
    }

    @Override
    public DataSet copy() {
        return new ListDataSet(fields, new ArrayList<>(rows.subList(pos, rows.size())));
    }

    @Override
    public DataSet filter(String expression) {
        FilterExpression f = FilterExpression.parse(expression);
        List<Object[]> l = new ArrayList<>();
        for (Object[] r : rows.subList(pos, rows.size())) {
            Row row = row(r);
            if (f.test(row)) {
                l.add(r);
            }
        }
        return new ListDataSet(fields, l);
    }

    @Override
    public void close() {
        pos = rows.size();
    }
}
