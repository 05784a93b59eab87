package kd.hr.hies.common.util;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.KeyValue;
import kd.bos.entity.datamodel.ListField;
import kd.bos.entity.plugin.args.SensitiveArgs;
import kd.bos.permission.api.FieldControlRule;
import kd.bos.permission.api.FieldControlRules;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * Field rights of exported values: a field the user may not export is written masked.
 */
public class SensitiveFiledUtil {

    private static final char MASK = '*';

    /**
     * The current user's field rights on the form, per org.
     */
    public static FieldControlRules getFieldControlRulesByForm(String appId, String entityId) {
        return PermissionServiceHelper.getFieldControlRules(RequestContext.get().getCurrUserId(), appId, entityId);
    }

    /**
     * The field rights under the bill's main org (org 0 when the bill has none); null without rules.
     */
    public static FieldControlRule getFieldControlRule(long mainOrgId, FieldControlRules rules) {
        return rules == null ? null : rules.getRule(mainOrgId);
    }

    /**
     * Whether the value of {@code key} ("field" or "field.prop") may be exported as it is.
     */
    public static boolean isCanExport(FieldControlRule rule, String key) {
        if (rule == null || key == null) {
            return true;
        }
        return !rule.getCanNotExportFields().contains(key)
                && !rule.getCanNotExportFields().contains(MethodUtil.getLevelOneKey(key));
    }

    /**
     * The text to write for a cell: the value itself when it may be exported, else the value with
     * every character masked.
     */
    public static Object tryDeSensitiveValue(DynamicObject data, KeyValue keyValue, ListField listField, String val,
            boolean canExport, SensitiveArgs sensitiveArgs, String entityName) {
        if (canExport || val == null) {
            return val;
        }
        StringBuilder masked = new StringBuilder(val.length());
        for (int i = 0; i < val.length(); i++) {
            masked.append(MASK);
        }
        return masked.toString();
    }
}
