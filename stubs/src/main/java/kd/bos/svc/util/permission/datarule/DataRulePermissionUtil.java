// Part of the stand-in for the host platform (not the real host).
package kd.bos.svc.util.permission.datarule;

import kd.bos.orm.query.QFilter;

/** Data rules of the stand-in: none restricts a user, so there is no rule filter (null). */
public final class DataRulePermissionUtil {
    private DataRulePermissionUtil() {
    }

    public static QFilter getDataRule(long userId, String appId, String entityNum) {
        return null;
    }
}
