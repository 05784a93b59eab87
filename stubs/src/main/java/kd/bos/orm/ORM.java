// Part of the stand-in for the host platform (not the real host).
package kd.bos.orm;

import kd.bos.algo.DataSet;
import kd.bos.algo.impl.ListDataSet;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.QueryEngine;

/** Queries over the in-memory data store. */
public class ORM {
    public static ORM create() {
        return new ORM();
    }

    public DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBy) {
        return QueryEngine.query(entity, selectFields, filters, orderBy, -1);
    }

    public DataSet queryDataSet(String algoKey, String entity, String selectFields, QFilter[] filters, String orderBy) {
        return queryDataSet(algoKey, entity, selectFields, filters, orderBy, -1);
    }

    /**
     * Rows come from the in-memory store here, while the host platform's ORM reads them from its
     * database.
     */
    public DataSet queryDataSet(String algoKey, String entity, String selectFields, QFilter[] filters, String orderBy, int top) {
        DynamicObjectCollection rows = QueryEngine.query(entity, selectFields, filters, orderBy, top);
        return ListDataSet.of(rows, rows.getDynamicObjectType().getProperties());
    }
}
