/*
 * Collects, per validator slot, the custom handlers that plug-ins register, and whether the
 * data-rule permission slot runs. Both start empty or off on every new instance; the handler map
 * is transient, so it is not serialized with the arguments.
 */
package kd.hrmp.hies.entry.common.plugin.impt;

import kd.hrmp.hies.entry.common.enu.EntryValidatorEnum;
import kd.hrmp.hies.entry.core.init.EntryImportContext;
import kd.hrmp.hies.entry.core.validate.AbstractEntryValidateHandler;
import kd.sdk.annotation.SdkPublic;

import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

/**
 *
 * @Description  校验器初始化前事件参数，可按校验器位置注册自定义校验器，或启用数据规则校验
 *
 */
@SdkPublic(scriptName = "校验器初始化前事件参数")
public class BeforeInitValidatorEventArgs extends EntryImportBaseEventArgs {
    private static final long serialVersionUID = -8845532317702694150L;
    // 自定义校验器，按校验器位置分组
    private transient MultiValueMap<EntryValidatorEnum, AbstractEntryValidateHandler> abstractValidateHandler = new LinkedMultiValueMap<>();
    // 是否启用基础资料数据规则校验
    private boolean enableDataRuleValidator = false;

    /**
     * Built anew for every validated batch, so handlers must be registered on each event.
     */
    public BeforeInitValidatorEventArgs(EntryImportContext importContext) {
        super(importContext);
    }

    /**
     * Plug-ins add to the returned map in place, as in add(EntryValidatorEnum.FORMAT, handler); a
     * LinkedMultiValueMap keeps the handlers of one slot in the order added.
     */
    public MultiValueMap<EntryValidatorEnum, AbstractEntryValidateHandler> getAbstractValidateHandler() {
        return abstractValidateHandler;
    }

    public void setAbstractValidateHandler(MultiValueMap<EntryValidatorEnum, AbstractEntryValidateHandler> abstractValidateHandler) {
        this.abstractValidateHandler = abstractValidateHandler;
    }

    public boolean isEnableDataRuleValidator() {
        return enableDataRuleValidator;
    }

    public void setEnableDataRuleValidator(boolean enableDataRuleValidator) {
        this.enableDataRuleValidator = enableDataRuleValidator;
    }
}
