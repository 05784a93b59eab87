// Part of the stand-in for the host platform (not the real host).
package kd.bos.permission.api;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/** Field rights of a form per org id; every org gets the same fields it may not export. */
public class FieldControlRules implements Serializable {
    private static final long serialVersionUID = 1L;
    private final Map<Long, FieldControlRule> rules = new HashMap<>();
    private final Set<String> canNotExportFields;

    public FieldControlRules(Set<String> canNotExportFields) {
        this.canNotExportFields = canNotExportFields;
    }

    public FieldControlRule getRule(long orgId) {
        return rules.computeIfAbsent(orgId, k -> new FieldControlRule(canNotExportFields));
    }
}
