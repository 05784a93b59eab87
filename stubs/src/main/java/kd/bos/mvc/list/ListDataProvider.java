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
public class ListDataProvider {
    private String entityId;
    private List<QFilter> qFilters = new ArrayList<>();

    public String getEntityId() { return entityId; }

    public void setEntityId(String entityId) { this.entityId = entityId; }

    public List<QFilter> getQFilters() { return qFilters; }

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
