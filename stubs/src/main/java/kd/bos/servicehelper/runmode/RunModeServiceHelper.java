// Part of the stand-in for the host platform (not the real host).
package kd.bos.servicehelper.runmode;

import kd.bos.orm.query.QFilter;

/** The stand-in runs in the full mode, where no entity is blacklisted: the filters come back as they are. */
public final class RunModeServiceHelper {
    private RunModeServiceHelper() {
    }

    public static QFilter[] getEntityIdBlacklistFilters(QFilter[] filters, String entityIdField) {
        return filters;
    }
}
