// Part of the stand-in for the host platform (not the real host).
package kd.hr.hbp.common.util;

import java.util.Date;

public final class HRDateTimeUtils {
    private HRDateTimeUtils() {
    }

    public static String format(Date date, String pattern) {
        return DateUtils.dateToString(date, pattern == null || pattern.isEmpty() ? DatePattern.YYYY_MM_DD : pattern);
    }

    public static String defaultDateString(Date date) {
        return DateUtils.dateToString(date, DatePattern.YYYY_MM_DD);
    }

    public static String getDateStrWithoutMin(Date date) {
        return DateUtils.dateToString(date, DatePattern.YYYY_MM_DD);
    }
}
