/*
 * Event arguments fired before validators are set up, carrying one switch a plug-in can turn on.
 */
package kd.hr.impt.common.plugin;

import kd.hr.impt.common.dto.ImportContext;
import kd.sdk.annotation.SdkPublic;

/**
 * 初始化校验器前事件参数
 */
@SdkPublic(scriptName = "初始化校验器前事件参数")
public class BeforeInitValidatorEventArgs extends ImportBaseEventArgs {

    private static final long serialVersionUID = -1815338412096637458L;

    /**
     * 是否启用基础资料数据规则校验，默认不启用
     */
    private boolean enableDataRuleValidator;

    /**
     * Built from the run's context; the flag starts false, as any boolean field does, until a
     * plug-in calls setEnableDataRuleValidator(true).
     */
    public BeforeInitValidatorEventArgs(ImportContext importContext) {
        super(importContext);
    }

    public boolean isEnableDataRuleValidator() {
        return enableDataRuleValidator;
    }

    public void setEnableDataRuleValidator(boolean enableDataRuleValidator) {
        this.enableDataRuleValidator = enableDataRuleValidator;
    }
}
