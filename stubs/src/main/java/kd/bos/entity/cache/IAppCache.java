// Part of the stand-in for the host platform (not the real host).
package kd.bos.entity.cache;

/** An app's shared cache. */
public interface IAppCache {

    <T> T get(String key, Class<T> type);

    void remove(String key);
}
