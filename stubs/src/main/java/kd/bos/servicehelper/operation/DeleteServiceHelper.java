// Part of the stand-in for the host platform (not the real host).
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.data.DataStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.QueryEngine;

public final class DeleteServiceHelper {
    private DeleteServiceHelper() {
    }

    public static int delete(String entity, QFilter[] filters) {
        List<Object> pks = new ArrayList<>();
        for (DynamicObject o : QueryEngine.load(entity, filters, null)) {
            pks.add(o.getPkValue());
        }
        return DataStore.get().delete(entity, pks);
    }

    public static int delete(DynamicObjectType type, Object[] pks) {
        return DataStore.get().delete(type.getName(), Arrays.asList(pks));
    }
}
