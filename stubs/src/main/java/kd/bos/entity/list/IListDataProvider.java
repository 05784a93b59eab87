// Part of the stand-in for the host platform (not the real host).
package kd.bos.entity.list;

import java.util.List;

import kd.bos.orm.query.QFilter;

/** Reads a list's rows. */
public interface IListDataProvider {
    String getEntityId();

    List<QFilter> getQFilters();

    boolean isCustomListDataProvider();

    /** The rows the builder asks for: its select fields (with "id"), filters, order and range. */
    QueryResult getQueryResult(QueryBuilder builder);
}
