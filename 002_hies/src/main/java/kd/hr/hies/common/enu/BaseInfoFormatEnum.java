/*
 * Two formats. getCode gives the lowercase string stored in template fields, not the constant
 * name.
 */
package kd.hr.hies.common.enu;

/**
 * 基础资料引入引出格式（模板字段 imptattr / exptattr 的取值）
 */
public enum BaseInfoFormatEnum {
    NUMBER("number"),
    NAME("name");

    private final String code;

    BaseInfoFormatEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
