// Part of the stand-in for the host platform (not the real host).
package kd.bos.entity.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** One in-memory cache per app, shared by all threads. */
public final class AppCache implements IAppCache {
    private static final Map<String, AppCache> APPS = new ConcurrentHashMap<>();
    private final Map<String, Object> values = new ConcurrentHashMap<>();

    private AppCache() {
    }

    public static IAppCache get(String appId) {
        return APPS.computeIfAbsent(String.valueOf(appId), k -> new AppCache());
    }

    @Override
    public <T> T get(String key, Class<T> type) { return type.cast(values.get(key)); }

    @Override
    public void remove(String key) { values.remove(key); }
}
