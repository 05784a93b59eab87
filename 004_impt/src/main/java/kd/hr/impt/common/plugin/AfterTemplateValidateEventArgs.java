/*
 * Hands plug-ins the result of template validation: the fields the template has for each entity,
 * and the error text. It is built from the extra-parameter string rather than an import context,
 * and both fields start null until set.
 */
package kd.hr.impt.common.plugin;

import java.util.Collection;
import java.util.Map;

import kd.sdk.annotation.SdkPublic;

/**
 * 模板校验后事件参数：插件可改写或清除错误信息
 */
@SdkPublic(scriptName = "模板校验后事件参数")
public class AfterTemplateValidateEventArgs extends ImportBaseEventArgs {

    private static final long serialVersionUID = -8207776590281066952L;

    /**
     * 各页实体 → 模板中的字段标识
     */
    private Map<String, Collection<String>> entityFields;

    /**
     * 校验错误信息，空表示通过
     */
    private String errorMsg;

    public AfterTemplateValidateEventArgs(String extParams) {
        super(extParams);
    }

    public Map<String, Collection<String>> getEntityFields() {
        return entityFields;
    }

    public void setEntityFields(Map<String, Collection<String>> entityFields) {
        this.entityFields = entityFields;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }
}
