package kd.hr.impt.common.enu;

/**
 * How a custom validator relates to the built-in one of its slot. Handlers of a slot run in
 * declaration order of their role.
 */
public enum ValidatorOrderEnum {
    /**
     * Runs after the built-in validator of the slot.
     */
    DEFAULT("default"),
    /**
     * Replaces the built-in validator of the slot.
     */
    REPLACE("replace"),
    /**
     * Removes the built-in validator of the slot and does not run itself.
     */
    IGNORE("ignore");

    private final String code;

    ValidatorOrderEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
