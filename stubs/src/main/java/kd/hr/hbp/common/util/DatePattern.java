// Part of the stand-in for the host platform (not the real host).
package kd.hr.hbp.common.util;

public final class DatePattern {
    public static final String YYYY_MM_DD = "yyyy-MM-dd";
    public static final String YYYY_MM_DD_HH_MM_SS = "yyyy-MM-dd HH:mm:ss";

    private DatePattern() {
    }
}
