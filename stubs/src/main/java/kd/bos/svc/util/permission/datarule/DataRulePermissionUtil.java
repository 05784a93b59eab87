// Part of the stand-in for the host platform (not the real host).
package kd.bos.svc.util.permission.datarule;

import kd.bos.orm.query.QFilter;

/**
 * Plain stand-in for the host's data rights: no rule restricts a user (null), unless the setting
 * "kd.stub.dataRule.&lt;entity&gt;" holds a rule "property op value" for the entity, so that a restricted path can run.
 */
public final class DataRulePermissionUtil {
    private DataRulePermissionUtil() {
    }

    public static QFilter getDataRule(long userId, String appId, String entityNum) {
        String rule = System.getProperty("kd.stub.dataRule." + entityNum);
        return rule == null || rule.trim().isEmpty() ? null : QFilter.of(rule);
    }
}
