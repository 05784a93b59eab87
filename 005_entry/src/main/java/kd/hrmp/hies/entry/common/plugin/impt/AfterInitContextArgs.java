package kd.hrmp.hies.entry.common.plugin.impt;

import java.util.List;
import java.util.Map;

import kd.hrmp.hies.entry.core.init.EntryImportContext;
import kd.sdk.annotation.SdkPublic;

/**
 *
 * @Description  引入上下文初始化后事件参数
 *
 */
@SdkPublic(scriptName = "初始化上下文后事件参数")
public class AfterInitContextArgs extends EntryImportBaseEventArgs {
    private static final long serialVersionUID = -5204561190838453186L;
    // 匹配已有分录行的唯一字段，"id"对应分录内码列
    private List<String> uniqueFields;
    // 基础资料字段格式配置
    private Map<String, String> f7formatCfg;
    // 忽略校验的字段
    private List<String> ignoreValidateField;

    /**
     * The engine fills the unique fields, the format map and the fields that skip validation from the
     * context before each plug-in's call and writes all three values back afterwards.
     */
    public AfterInitContextArgs(EntryImportContext importContext) {
        super(importContext);
    }

    public List<String> getUniqueFields() {
        return uniqueFields;
    }

    public void setUniqueFields(List<String> uniqueFields) {
        this.uniqueFields = uniqueFields;
    }

    public Map<String, String> getF7formatCfg() {
        return f7formatCfg;
    }

    public void setF7formatCfg(Map<String, String> f7formatCfg) {
        this.f7formatCfg = f7formatCfg;
    }

    public List<String> getIgnoreValidateField() {
        return ignoreValidateField;
    }

    public void setIgnoreValidateField(List<String> ignoreValidateField) {
        this.ignoreValidateField = ignoreValidateField;
    }
}
