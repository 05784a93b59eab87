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
