// Part of the stand-in for the host platform (not the real host).
package kd.bos.orm.datamanager;

/** Switches the per-thread cache of referenced base data (the stand-in keeps none, so loads always read the store). */
public final class CachedLoadReferenceObjectManager {
    private static final ThreadLocal<Boolean> DISABLED = ThreadLocal.withInitial(() -> Boolean.FALSE);

    private CachedLoadReferenceObjectManager() {
    }

    public static void disableRefBasedataCache(boolean disable) { DISABLED.set(disable); }
}
