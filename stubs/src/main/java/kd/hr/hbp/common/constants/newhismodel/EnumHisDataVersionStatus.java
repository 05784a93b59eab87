// Part of the stand-in for the host platform (not the real host).
package kd.hr.hbp.common.constants.newhismodel;

import java.util.ArrayList;
import java.util.List;

/** The data status ("datastatus") of a version of history-model data. */
public enum EnumHisDataVersionStatus {
    TEMP_STORE("-1", false), WAIT_EFFECT("0", true), EFFECTING("1", true), EXPIRED("2", true), DISCARDED("-2", false);

    private final String status;
    private final boolean available;

    EnumHisDataVersionStatus(String status, boolean available) {
        this.status = status;
        this.available = available;
    }

    /** The statuses of versions that really hold (or held, or will hold) the data: not drafts, not discarded. */
    public static List<String> availableStatus() {
        List<String> l = new ArrayList<>();
        for (EnumHisDataVersionStatus s : values()) {
            if (s.available) {
                l.add(s.status);
            }
        }
        return l;
    }
}
