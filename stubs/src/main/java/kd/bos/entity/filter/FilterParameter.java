// Part of the stand-in for the host platform (not the real host).
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

/** The filters and order a list's rows are read with. */
public class FilterParameter {
    private final List<QFilter> qFilters;
    private final String orderBy;

    public FilterParameter(List<QFilter> qFilters, String orderBy) {
        this.qFilters = new ArrayList<>(qFilters);
        this.orderBy = orderBy;
    }

    public List<QFilter> getQFilters() { return qFilters; }

    public String getOrderBy() { return orderBy; }
}
