// Part of the stand-in for the host platform (not the real host).
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.FieldControlRules;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Plain stand-in for the host's rights: it grants the signed-in user every function right and all orgs, except where a
 * setting narrows or refuses an answer, so that the project's refusal paths can run.
 */
public final class PermissionServiceHelper {
    private PermissionServiceHelper() {
    }

    /**
     * Plain stand-in for the host's function rights: 1 (the user has the right), or 0 when the permission item is
     * named in the setting "kd.stub.deniedPermItems" (comma separated).
     */
    public static int checkFunctionPermission(long userId, long orgId, String entityNum, String permItemId) {
        return Arrays.asList(System.getProperty("kd.stub.deniedPermItems", "").split(",")).contains(permItemId) ? 0 : 1;
    }

    /**
     * Plain stand-in for the host's org rights: all orgs (every record of bos_org, with the all-orgs flag), or only the
     * org ids in the setting "kd.stub.permOrgs" (comma separated) when it is set.
     */
    public static HasPermOrgResult getAllPermOrgs(long userId, String viewType, String appId, String entityNum, String permItemId) {
        String only = System.getProperty("kd.stub.permOrgs", "").trim();
        List<Long> ids = new ArrayList<>();
        if (!only.isEmpty()) {
            for (String id : only.split(",")) {
                ids.add(Long.valueOf(id.trim()));
            }
            return new HasPermOrgResult(false, ids);
        }
        for (DynamicObject org : BusinessDataServiceHelper.load("bos_org", "id", new QFilter[0])) {
            ids.add(org.getLong("id"));
        }
        return new HasPermOrgResult(true, ids);
    }

    /**
     * Plain stand-in for the host's data rules on a base-data field: null (no rule restricts the user), or the rule
     * "property op value" in the setting "kd.stub.bdPropRule.&lt;entity&gt;.&lt;field&gt;" on the field's base data.
     */
    public static QFilter getDataRuleForBdProp(long userId, String appId, String entityNum, String propKey, String permItemId) {
        String rule = System.getProperty("kd.stub.bdPropRule." + entityNum + "." + propKey);
        return rule == null || rule.trim().isEmpty() ? null : QFilter.of(rule);
    }

    /**
     * Plain stand-in for the host's field rights: no field is restricted, except that the fields named in the setting
     * "kd.stub.canNotExportFields.&lt;entity&gt;" (comma separated) may not be exported in any org.
     */
    public static FieldControlRules getFieldControlRules(long userId, String appId, String entityNum) {
        Set<String> fields = new HashSet<>();
        for (String f : System.getProperty("kd.stub.canNotExportFields." + entityNum, "").split(",")) {
            if (!f.trim().isEmpty()) {
                fields.add(f.trim());
            }
        }
        return new FieldControlRules(fields);
    }
}
