// Part of the stand-in for the host platform (not the real host).
package kd.bos.servicehelper.operation;

import kd.bos.data.DataStore;
import kd.bos.dataentity.entity.DynamicObject;

/** Stores data entities; those without ids get new ones (entry rows too). */
public final class SaveServiceHelper {
    private SaveServiceHelper() {
    }

    public static Object[] save(DynamicObject[] objects) {
        for (DynamicObject o : objects) {
            DataStore.get().save(o);
        }
        return objects;
    }
}
