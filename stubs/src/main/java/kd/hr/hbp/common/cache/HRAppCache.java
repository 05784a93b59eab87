// Part of the stand-in for the host platform (not the real host).
package kd.hr.hbp.common.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** One in-memory cache per app, shared by all threads; values keep their Java types. */
public final class HRAppCache implements IHRAppCache {
    private static final Map<String, HRAppCache> APPS = new ConcurrentHashMap<>();
    private final Map<String, Object> values = new ConcurrentHashMap<>();

    private HRAppCache() {
    }

    public static IHRAppCache get(String appId) {
        return APPS.computeIfAbsent(appId, k -> new HRAppCache());
    }

    @Override
    public void put(String key, Object value) {
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, value);
        }
    }

    @Override
    public <T> T get(String key, Class<T> type) {
        return type.cast(values.get(key));
    }

    @Override
    public void remove(String key) {
        values.remove(key);
    }
}
