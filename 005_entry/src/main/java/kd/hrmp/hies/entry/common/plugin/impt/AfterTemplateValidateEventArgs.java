/*
 * Holds what plugins receive after the import template is checked: the entry's field names and an
 * error message. Both start null and are filled only through the setters.
 */
package kd.hrmp.hies.entry.common.plugin.impt;

import java.util.Collection;

import kd.sdk.annotation.SdkPublic;

/**
 *
 * @Description  模板校验后事件参数
 *
 */
@SdkPublic(scriptName = "模板校验后事件参数")
public class AfterTemplateValidateEventArgs extends EntryImportBaseEventArgs {
    private static final long serialVersionUID = -911079898340332777L;
    // 当前分录的所有字段
    private Collection<String> entryFields;
    // 错误信息
    private String errorMsg;

    public AfterTemplateValidateEventArgs(String extParams){
        super(extParams);
    }

    public Collection<String> getEntryFields() {
        return entryFields;
    }

    public void setEntryFields(Collection<String> entryFields) {
        this.entryFields = entryFields;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }
}
