/*
 * Operation categories with lowercase string values. The static checks compare ignoring case and
 * return false for null, so raw page values can be passed straight in: isUpdate("UPDATE") is true,
 * isUpdate("updateandnew") is false and isDelete(null) is false.
 */
package kd.hr.hies.common.enu;

/**
 * 操作类别：模板的引入类型（importtype）与引出操作的类别（页面参数 OprCategory）
 */
public enum OprCategory {
    UPDATE("update"),
    UPDATE_AND_NEW("updateandnew"),
    DELETE("delete"),
    EXPORT_BY_EXPTPL("exportbyexptpl");

    private final String value;

    OprCategory(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public static boolean isDelete(String value) {
        return DELETE.value.equalsIgnoreCase(value);
    }

    public static boolean isUpdate(String value) {
        return UPDATE.value.equalsIgnoreCase(value);
    }

    public static boolean isUpdateAndNew(String value) {
        return UPDATE_AND_NEW.value.equalsIgnoreCase(value);
    }

    public static boolean isExportByExptpl(String value) {
        return EXPORT_BY_EXPTPL.value.equalsIgnoreCase(value);
    }
}
