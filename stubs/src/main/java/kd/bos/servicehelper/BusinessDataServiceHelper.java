// Part of the stand-in for the host platform (not the real host).
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.data.DataStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.QueryEngine;

/**
 * Loads whole data entities (copies of the stored ones, entries included) from the data store.
 * The select list is not used to trim the objects: they always carry every property.
 */
public final class BusinessDataServiceHelper {
    private BusinessDataServiceHelper() {
    }

    public static DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
    }

    public static DynamicObject[] load(String entity, String selectProperties, QFilter[] filters) {
        return load(entity, selectProperties, filters, null);
    }

    public static DynamicObject[] load(String entity, String selectProperties, QFilter[] filters, String orderBy) {
        return QueryEngine.load(entity, filters, orderBy).toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        List<DynamicObject> l = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject o = DataStore.get().load(type.getName(), pk);
            if (o != null) {
                l.add(o);
            }
        }
        return l.toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(Object pk, String entity) {
        return DataStore.get().load(entity, pk);
    }

    public static DynamicObject loadSingle(String entity, QFilter[] filters) {
        return loadSingle(entity, null, filters);
    }

    public static DynamicObject loadSingle(String entity, String selectProperties, QFilter[] filters) {
        List<DynamicObject> l = QueryEngine.load(entity, filters, null);
        return l.isEmpty() ? null : l.get(0);
    }
}
