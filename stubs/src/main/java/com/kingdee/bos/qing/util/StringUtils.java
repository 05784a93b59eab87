// Part of the stand-in for the host platform (not the real host).
package com.kingdee.bos.qing.util;

public final class StringUtils {
    private StringUtils() {
    }

    public static boolean isEmpty(String s) { return s == null || s.isEmpty(); }
    public static boolean isNotEmpty(String s) { return !isEmpty(s); }
    public static boolean isBlank(String s) { return s == null || s.trim().isEmpty(); }
}
