/*
 * Gives beforeTemplateValidate handlers a map, keyed by string, of validations to skip during
 * template checking. It is built from extParams, the map stays null until a plugin or caller sets
 * it, and every plugin receives the same instance.
 */
package kd.hr.impt.common.plugin;

import java.util.List;
import java.util.Map;

import kd.sdk.annotation.SdkPublic;

/**
 * 校验模板内容前事件参数
 */
@SdkPublic(scriptName = "模板校验前事件参数")
public class BeforeTemplateValidateEventArgs extends ImportBaseEventArgs {

    private static final long serialVersionUID = 6657821295953579098L;

    /**
     * 模板校验阶段可以忽略的校验集合
     */
    private Map<String, List<String>> ignoreValidateMap;

    public BeforeTemplateValidateEventArgs(String extParams) {
        super(extParams);
    }

    public Map<String, List<String>> getIgnoreValidateMap() {
        return ignoreValidateMap;
    }

    public void setIgnoreValidateMap(Map<String, List<String>> ignoreValidateMap) {
        this.ignoreValidateMap = ignoreValidateMap;
    }
}
