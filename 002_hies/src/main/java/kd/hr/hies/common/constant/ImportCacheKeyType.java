/*
 * Two task-type strings, kept as String so they equal the literals some callers pass.
 */
package kd.hr.hies.common.constant;

/**
 * 任务缓存路径中的任务类型。取值为字符串，调用方也直接传入 "export" 等字面量。
 */
public final class ImportCacheKeyType {

    public static final String IMPORT = "import";

    public static final String EXPORT = "export";

    private ImportCacheKeyType() {
    }
}
