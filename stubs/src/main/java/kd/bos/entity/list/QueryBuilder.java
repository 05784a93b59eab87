// Part of the stand-in for the host platform (not the real host).
package kd.bos.entity.list;

import kd.bos.orm.query.QFilter;

/** What a list query reads: entity, select fields, filters, order and range. */
public class QueryBuilder {
    private String entityName;
    private String selectFields;
    private QFilter[] filters = new QFilter[0];
    private String orderBys;
    private int start;
    private int limit = -1;

    public String getEntityName() { return entityName; }

    public void setEntityName(String entityName) { this.entityName = entityName; }

    public String getSelectFields() { return selectFields; }

    public void setSelectFields(String selectFields) { this.selectFields = selectFields; }

    public QFilter[] getFilters() { return filters; }

    public void setFilters(QFilter[] filters) { this.filters = filters; }

    public String getOrderBys() { return orderBys; }

    public void setOrderBys(String orderBys) { this.orderBys = orderBys; }

    public int getStart() { return start; }

    public void setStart(int start) { this.start = start; }

    public int getLimit() { return limit; }

    public void setLimit(int limit) { this.limit = limit; }
}
