// Part of the stand-in for the host platform (not the real host).
package kd.bos.servicehelper.operation;

import java.util.Arrays;

import kd.bos.data.DataStore;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public final class DeleteServiceHelper {
    private DeleteServiceHelper() {
    }

    public static int delete(DynamicObjectType type, Object[] pks) {
        return DataStore.get().delete(type.getName(), Arrays.asList(pks));
    }
}
