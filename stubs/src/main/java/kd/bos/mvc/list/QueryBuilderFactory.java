// Part of the stand-in for the host platform (not the real host).
package kd.bos.mvc.list;

import kd.bos.entity.list.IListDataProvider;
import kd.bos.entity.list.QueryBuilder;
import kd.bos.orm.query.QFilter;

/** Builds the query of a list's provider: its entity, filters and the range asked for. */
public final class QueryBuilderFactory {
    private QueryBuilderFactory() {
    }

    public static QueryBuilder createQueryBuilder(IListDataProvider provider, int start, int limit, boolean custom) {
        QueryBuilder qb = new QueryBuilder();
        qb.setEntityName(provider.getEntityId());
        qb.setFilters(provider.getQFilters().toArray(new QFilter[0]));
        qb.setOrderBys("id");
        qb.setStart(start);
        qb.setLimit(limit);
        return qb;
    }
}
