// Part of the stand-in for the host platform (not the real host).
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** Reads a list's rows: the entity's objects that pass the filters, from the data store. */
public class ListDataProvider implements kd.bos.entity.list.IListDataProvider {
    private String entityId;
    private List<QFilter> qFilters = new ArrayList<>();

    @Override
    public String getEntityId() { return entityId; }

    public void setEntityId(String entityId) { this.entityId = entityId; }

    @Override
    public List<QFilter> getQFilters() { return qFilters; }

    @Override
    public boolean isCustomListDataProvider() { return false; }

    /** The builder's rows: "id" and its select fields as flat query columns, in its order and range. */
    @Override
    public kd.bos.entity.list.QueryResult getQueryResult(kd.bos.entity.list.QueryBuilder qb) {
        String fields = qb.getSelectFields() == null || qb.getSelectFields().isEmpty() ? "id" : "id," + qb.getSelectFields();
        int top = qb.getLimit() < 0 ? -1 : qb.getStart() + qb.getLimit();
        DynamicObjectCollection rows = kd.bos.servicehelper.QueryServiceHelper.query(qb.getEntityName(), fields, qb.getFilters(),
            qb.getOrderBys(), top);
        if (qb.getStart() > 0) {
            rows = new DynamicObjectCollection(rows.getDynamicObjectType(), null,
                rows.subList(Math.min(qb.getStart(), rows.size()), rows.size()));
        }
        return new kd.bos.entity.list.QueryResult(rows);
    }

    public void setQFilters(List<QFilter> qFilters) { this.qFilters = qFilters; }

    public DynamicObjectCollection getData(int start, int limit) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityId);
        StringBuilder fields = new StringBuilder("id");
        type.getFields().keySet().forEach(f -> {
            if (!"id".equals(f)) {
                fields.append(',').append(f);
            }
        });
        DynamicObject[] all = BusinessDataServiceHelper.load(entityId, fields.toString(), qFilters.toArray(new QFilter[0]));
        List<DynamicObject> page = Arrays.asList(all).subList(Math.min(start, all.length), Math.min(all.length, start + limit));
        return new DynamicObjectCollection(type, null, page);
    }
}
