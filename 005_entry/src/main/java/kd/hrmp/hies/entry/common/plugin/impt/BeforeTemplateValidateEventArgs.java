/*
 * Arguments for the event fired before the import template is checked. Plugins can name fields
 * whose validation is skipped and supply a field format map. Both values start null and are set
 * only through the setters.
 */
package kd.hrmp.hies.entry.common.plugin.impt;

import java.util.List;
import java.util.Map;

import kd.sdk.annotation.SdkPublic;

/**
 *
 * @Description  模板校验前事件参数
 *
 */
@SdkPublic(scriptName = "模板校验前事件参数")
public class BeforeTemplateValidateEventArgs extends EntryImportBaseEventArgs {
    private static final long serialVersionUID = 8820678166216290835L;
    // 当前导入模板上将忽略校验的字段
    private List<String> ignoreValidateField;
    // 字段格式的配置
    private Map<String,String> f7formatCfg;

    public BeforeTemplateValidateEventArgs(String extParams){
        super(extParams);
    }

    public List<String> getIgnoreValidateField() {
        return ignoreValidateField;
    }

    public void setIgnoreValidateField(List<String> ignoreValidateField) {
        this.ignoreValidateField = ignoreValidateField;
    }

    /**
     * Returns the stored map itself, so a plugin that edits the returned map changes the
     * configuration it was given.
     */
    public Map<String, String> getF7formatCfg() {
        return f7formatCfg;
    }

    public void setF7formatCfg(Map<String, String> f7formatCfg) {
        this.f7formatCfg = f7formatCfg;
    }
}
