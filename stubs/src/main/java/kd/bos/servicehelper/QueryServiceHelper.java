// Part of the stand-in for the host platform (not the real host).
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.QueryEngine;

/** Flat query rows over the data store (see QueryEngine.query). */
public final class QueryServiceHelper {
    private QueryServiceHelper() {
    }

    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBy) {
        return query(entity, selectFields, filters, orderBy, -1);
    }

    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBy, int top) {
        return QueryEngine.query(entity, selectFields, filters, orderBy, top);
    }

    public static DynamicObjectCollection query(String algoKey, String entity, String selectFields, QFilter[] filters, String orderBy, int top) {
        return query(entity, selectFields, filters, orderBy, top);
    }

    /** The primary keys of the entity's objects that meet the filters, in the order asked for (top -1: all). */
    public static java.util.List<Object> queryPrimaryKeys(String entity, QFilter[] filters, String orderBy, int top) {
        java.util.List<Object> keys = new java.util.ArrayList<>();
        for (DynamicObject o : QueryEngine.load(entity, filters, orderBy == null || orderBy.trim().isEmpty() ? "id" : orderBy)) {
            if (top >= 0 && keys.size() >= top) {
                break;
            }
            keys.add(o.getPkValue());
        }
        return keys;
    }
}
