// Part of the stand-in for the host platform (not the real host).
package kd.bos.servicehelper;

import kd.bos.data.DataStore;

/** Ids come from the data store's counter. */
public final class DBServiceHelper {
    private DBServiceHelper() {
    }

    public static long[] genLongIds(String table, int count) {
        return DataStore.get().nextIds(count);
    }
}
