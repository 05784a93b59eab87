/*
 * Import and export operation types. getValue gives the lowercase page-parameter string.
 */
package kd.hr.hies.common.enu;

/**
 * 操作类型：引入 / 引出（页面参数 source、oprtype 的取值）
 */
public enum OprType {
    IMPORT("import"),
    EXPORT("export");

    private final String value;

    OprType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
