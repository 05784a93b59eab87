// Part of the stand-in for the host platform (not the real host).
package kd.bos.servicehelper.user;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** A user's saved settings (JSON text) per setting key, e.g. a form's grid columns; kept in memory. */
public final class UserConfigServiceHelper {
    private static final Map<String, String> SETTINGS = new ConcurrentHashMap<>();

    private UserConfigServiceHelper() {
    }

    public static String getSetting(long userId, String settingKey) {
        return SETTINGS.get(userId + "|" + settingKey);
    }

    public static void setSetting(long userId, String settingKey, String value) {
        if (value == null) {
            SETTINGS.remove(userId + "|" + settingKey);
        } else {
            SETTINGS.put(userId + "|" + settingKey, value);
        }
    }
}
