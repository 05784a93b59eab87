// Part of the stand-in for the host platform (not the real host).
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;

/** The grid of a list: the rows shown and the rows selected (row key = index among the rows shown). */
public class BillList extends Control {
    private List<DynamicObject> rows = new ArrayList<>();
    private ListSelectedRowCollection selected = new ListSelectedRowCollection();
    private List<kd.bos.orm.query.QFilter> queryFilters = new ArrayList<>();
    private String orderBy;
    private final kd.bos.form.control.AbstractGrid.GridState entryState = new kd.bos.form.control.AbstractGrid.GridState();

    /** The list's columns: the keys of the control's "columns", each with the property it shows (a dotted key: its first part's). */
    public List<kd.bos.entity.datamodel.ListField> getListFields() {
        List<kd.bos.entity.datamodel.ListField> fields = new ArrayList<>();
        Object cols = getMeta().get("columns");
        if (!(cols instanceof List) || !(getView() instanceof kd.bos.mvc.list.ListView)) {
            return fields;
        }
        kd.bos.entity.MainEntityType type = kd.bos.entity.EntityMetadataCache.getDataEntityType(
            ((kd.bos.mvc.list.ListView) getView()).getListEntity());
        for (Object col : (List<?>) cols) {
            String key = col.toString();
            kd.bos.entity.datamodel.ListField f = new kd.bos.entity.datamodel.ListField(key);
            kd.bos.dataentity.metadata.IDataEntityProperty p = type.getProperty(key);
            if (p == null && key.contains(".")) {
                p = type.getProperty(key.substring(0, key.indexOf('.')));
            }
            f.setSrcFieldProp(p);
            fields.add(f);
        }
        return fields;
    }

    /** The filters and order of the list's last read. */
    public kd.bos.entity.filter.FilterParameter generalFilterParameter() {
        return new kd.bos.entity.filter.FilterParameter(queryFilters, orderBy);
    }

    public void setQueryFilters(List<kd.bos.orm.query.QFilter> filters, String orderBy) {
        this.queryFilters = new ArrayList<>(filters);
        this.orderBy = orderBy;
    }

    public kd.bos.form.control.AbstractGrid.GridState getEntryState() { return entryState; }

    public int queryBillDataCount() { return rows.size(); }

    public List<DynamicObject> getRows() { return rows; }

    public void setRows(List<DynamicObject> rows) {
        this.rows = new ArrayList<>(rows);
        selected = new ListSelectedRowCollection();
    }

    public ListSelectedRowCollection getSelectedRows() { return new ListSelectedRowCollection(selected); }

    public void selectRows(int[] rowKeys) {
        ListSelectedRowCollection s = new ListSelectedRowCollection();
        for (int r : rowKeys) {
            if (r >= 0 && r < rows.size()) {
                DynamicObject o = rows.get(r);
                ListSelectedRow row = new ListSelectedRow(o.getPkValue(), r);
                if (o.containsProperty("number")) {
                    row.setNumber(o.getString("number"));
                }
                s.add(row);
            }
        }
        selected = s;
    }

    /** Puts back a selection (the list keeps it while its rows are read again after an operation). */
    public void setSelectedRows(ListSelectedRowCollection rows) { selected = new ListSelectedRowCollection(rows); }

    public void clearSelection() { selected = new ListSelectedRowCollection(); }
}
