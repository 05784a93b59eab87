// Part of the stand-in for the host platform (not the real host).
package kd.bos.permission.api;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/** Field rights of a form per org id; an org without an entry has no field restrictions. */
public class FieldControlRules implements Serializable {
    private static final long serialVersionUID = 1L;
    private final Map<Long, FieldControlRule> rules = new HashMap<>();

    public FieldControlRule getRule(long orgId) {
        return rules.computeIfAbsent(orgId, k -> new FieldControlRule());
    }
}
