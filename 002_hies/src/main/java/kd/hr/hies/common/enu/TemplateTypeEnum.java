/*
 * Template types. Each code equals its constant name and is the stored tmpltype value.
 */
package kd.hr.hies.common.enu;

/**
 * 模板类型（模板字段 tmpltype 的取值）：引入模板 / 引出模板
 */
public enum TemplateTypeEnum {
    IMPT("IMPT"),
    EXPT("EXPT");

    private final String code;

    TemplateTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
