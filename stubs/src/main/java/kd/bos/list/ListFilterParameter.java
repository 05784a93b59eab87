// Part of the stand-in for the host platform (not the real host).
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

/** Filters (and order) a list is opened with. */
public class ListFilterParameter {
    private final List<QFilter> qFilters;
    private final String orderBy;

    public ListFilterParameter(List<QFilter> qFilters, String orderBy) {
        this.qFilters = qFilters == null ? new ArrayList<>() : new ArrayList<>(qFilters);
        this.orderBy = orderBy;
    }

    public List<QFilter> getQFilters() { return qFilters; }
}
