// Part of the stand-in for the host platform (not the real host).
package kd.hr.hbp.common.util;

import kd.bos.orm.query.QFilter;

/** Common HR filters. */
public final class HRQFilterHelper {
    private HRQFilterHelper() {
    }

    /** Enabled records: enable = '1'. */
    public static QFilter buildEnable() {
        return new QFilter("enable", "=", "1");
    }
}
