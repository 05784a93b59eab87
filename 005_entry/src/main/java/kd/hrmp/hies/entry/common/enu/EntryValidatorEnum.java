package kd.hrmp.hies.entry.common.enu;

/**
 * Validator slots of the entry import, run in ascending order. A slot with a class name runs that
 * built-in validator; custom handlers registered for a slot in beforeInitValidator run with it. The
 * slot with order 4 (data-rule permission) runs only when a plugin enables it.
 */
public enum EntryValidatorEnum {
    MUST_FILL_IN(0, "kd.hrmp.hies.entry.core.validate.EntryMustFillInValidator"),
    FORMAT(1, "kd.hrmp.hies.entry.core.validate.EntryFormatValidator"),
    // Must run before the two permission slots: it resolves the base data ids they check.
    EXISTS(2, "kd.hrmp.hies.entry.core.validate.EntryExistsValidator"),
    CONTROLLED_BD(3, "kd.hrmp.hies.entry.core.validate.EntryControlledBDValidator"),
    DATA_RULE_BD_PERM(4, "kd.hrmp.hies.entry.core.validate.EntryDataRuleBDPermValidator"),
    // No built-in validator; only custom handlers run here, after all built-in checks.
    CUSTOM(5, "");

    private final int order;
    private final String className;

    EntryValidatorEnum(int order, String className) {
        this.order = order;
        this.className = className;
    }

    public int getOrder() {
        return order;
    }

    public String getClassName() {
        return className;
    }
}
