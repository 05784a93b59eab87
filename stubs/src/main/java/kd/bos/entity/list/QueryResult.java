// Part of the stand-in for the host platform (not the real host).
package kd.bos.entity.list;

import kd.bos.dataentity.entity.DynamicObjectCollection;

/** Rows read for a list. */
public class QueryResult {
    private final DynamicObjectCollection collection;

    public QueryResult(DynamicObjectCollection collection) {
        this.collection = collection;
    }

    public DynamicObjectCollection getCollection() { return collection; }
}
