// Part of the stand-in for the host platform (not the real host).
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.FieldControlRules;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** Rights stand-in: the signed-in user holds every function right and all orgs (the records of bos_org). */
public final class PermissionServiceHelper {
    private PermissionServiceHelper() {
    }

    /** 1 when the user has the right (always here), 0 otherwise. */
    public static int checkFunctionPermission(long userId, long orgId, String entityNum, String permItemId) {
        return 1;
    }

    public static HasPermOrgResult getAllPermOrgs(long userId, String viewType, String appId, String entityNum, String permItemId) {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject org : BusinessDataServiceHelper.load("bos_org", "id", new QFilter[0])) {
            ids.add(org.getLong("id"));
        }
        return new HasPermOrgResult(true, ids);
    }

    /** The user's data rule on a base-data field of an entity for a permission item; null: no rule restricts the user. */
    public static QFilter getDataRuleForBdProp(long userId, String appId, String entityNum, String propKey, String permItemId) {
        return null;
    }

    public static FieldControlRules getFieldControlRules(long userId, String appId, String entityNum) {
        return new FieldControlRules();
    }
}
