// Part of the stand-in for the host platform (not the real host).
package kd.bos.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;

/** The filter panel of a list: the conditions the user set; refresh reads the list's rows again with them. */
public class FilterContainer extends Control {
    private final List<QFilter> conditions = new ArrayList<>();

    public List<QFilter> getConditions() { return conditions; }

    /** A user sets the panel's conditions (replacing the former ones) and the list is read again. */
    public void setConditions(QFilter... filters) {
        conditions.clear();
        conditions.addAll(java.util.Arrays.asList(filters));
        refresh();
    }

    public void refresh() {
        if (getView() instanceof ListView) {
            ((ListView) getView()).refresh();
        }
    }
}
