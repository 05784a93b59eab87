// Part of the stand-in for the host platform (not the real host).
package kd.hr.hbp.business.servicehelper;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.QueryEngine;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Data access for one entity. The "original" queries give flat rows (QueryServiceHelper style);
 * the loads give whole data entities.
 */
public class HRBaseServiceHelper {
    private final String entityName;

    public HRBaseServiceHelper(String entityName) {
        this.entityName = entityName;
    }

    public static HRBaseServiceHelper create(String entityName) {
        return new HRBaseServiceHelper(entityName);
    }

    public DynamicObject generateEmptyDynamicObject() {
        return BusinessDataServiceHelper.newDynamicObject(entityName);
    }

    public DynamicObjectCollection queryOriginalCollection(String selectFields, QFilter[] filters) {
        return queryOriginalCollection(selectFields, filters, null);
    }

    public DynamicObjectCollection queryOriginalCollection(String selectFields, QFilter[] filters, String orderBy) {
        return QueryEngine.query(entityName, selectFields, filters, orderBy, -1);
    }

    public DynamicObject[] queryOriginalArray(String selectFields, QFilter[] filters) {
        return queryOriginalArray(selectFields, filters, null);
    }

    public DynamicObject[] queryOriginalArray(String selectFields, QFilter[] filters, String orderBy) {
        return queryOriginalCollection(selectFields, filters, orderBy).toArray(new DynamicObject[0]);
    }

    public DynamicObject queryOriginalOne(String selectFields, QFilter filter) {
        return queryOriginalOne(selectFields, new QFilter[] {filter});
    }

    public DynamicObject queryOriginalOne(String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = QueryEngine.query(entityName, selectFields, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public DynamicObject loadSingle(Object pk) {
        return BusinessDataServiceHelper.loadSingle(pk, entityName);
    }

    public DynamicObject[] loadDynamicObjectArray(QFilter[] filters) {
        return BusinessDataServiceHelper.load(entityName, null, filters);
    }

    public DynamicObject[] loadDynamicObjectArray(Object[] pks) {
        return BusinessDataServiceHelper.load(pks, kd.bos.entity.EntityMetadataCache.getDataEntityType(entityName));
    }

    public int count(String entity, QFilter[] filters) {
        return QueryEngine.load(entity, filters, null).size();
    }

    public DataSet queryDataSet(String algoKey, String selectFields, QFilter[] filters) {
        return queryDataSet(algoKey, selectFields, filters, null);
    }

    public DataSet queryDataSet(String algoKey, String selectFields, QFilter[] filters, String orderBy) {
        return ORM.create().queryDataSet(algoKey, entityName, selectFields, filters, orderBy);
    }

    /** Rows from start, at most limit of them (limit 0 or less: all). */
    public DataSet queryMultiEntityDataSet(String selectFields, QFilter[] filters, String orderBy, boolean distinct, int start, int limit) {
        DynamicObjectCollection rows = QueryEngine.query(entityName, selectFields, filters, orderBy, -1);
        List<DynamicObject> l = rows;
        if (distinct) {
            java.util.Map<String, DynamicObject> seen = new java.util.LinkedHashMap<>();
            for (DynamicObject r : rows) {
                StringBuilder k = new StringBuilder();
                rows.getDynamicObjectType().getProperties().forEach(p -> k.append(r.get(p)).append('\u0001'));
                seen.putIfAbsent(k.toString(), r);
            }
            l = new java.util.ArrayList<>(seen.values());
        }
        int from = Math.min(Math.max(start, 0), l.size());
        int to = limit > 0 ? Math.min(from + limit, l.size()) : l.size();
        return kd.bos.algo.impl.ListDataSet.of(l.subList(from, to), rows.getDynamicObjectType().getProperties());
    }

    public Object saveOne(DynamicObject object) {
        return SaveServiceHelper.save(new DynamicObject[] {object})[0];
    }
}
