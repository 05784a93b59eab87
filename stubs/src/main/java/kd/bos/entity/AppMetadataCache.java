// Part of the stand-in for the host platform (not the real host).
package kd.bos.entity;

import kd.bos.data.DataStore;
import kd.bos.dataentity.entity.DynamicObject;

/** Apps are the rows of bos_devportal_bizapp; found by number or id. */
public final class AppMetadataCache {
    private AppMetadataCache() {
    }

    public static AppInfo getAppInfo(String appNumber) {
        for (DynamicObject app : DataStore.get().all("bos_devportal_bizapp")) {
            if (appNumber != null && (appNumber.equalsIgnoreCase(app.getString("number")) || appNumber.equals(app.getString("id")))) {
                return new AppInfo(app.getString("id"), app.getString("number"), app.getString("name"));
            }
        }
        return null;
    }
}
