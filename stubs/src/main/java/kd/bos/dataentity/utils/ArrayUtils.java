// Part of the stand-in for the host platform (not the real host).
package kd.bos.dataentity.utils;

public final class ArrayUtils {
    private ArrayUtils() {
    }

    public static boolean isEmpty(Object[] a) {
        return a == null || a.length == 0;
    }
}
