/*
 * Callback interface for import plug-ins. Every event has a default empty body, so an implementing
 * class overrides only the events it needs and the rest do nothing. Each event receives its own
 * args class. UserImportPluginUtil creates the instances by class name and fires events through
 * HRImpPluginEngine, passing the event name as a string such as "afterLoadUserPlugin".
 */
package kd.hr.impt.common.plugin;

import kd.sdk.annotation.SdkPlugin;

/**
 * 引入插件接口：用户插件实现需要的事件，其余事件不处理
 */
@SdkPlugin(name = "HR引入插件接口")
public interface HRImportPlugin {

    /**
     * Fires once after loading, and only when at least one plug-in was created. Its args carry the
     * loaded list and are built from the context, or from extParam and custom params when there is
     * no context.
     */
    default void afterLoadUserPlugin(AfterLoadUserPluginEventArgs args) {
    }

    default void afterLoadStartPage(AfterLoadStartPageEventArgs args) {
    }

    default void beforeShowTemplateSelectList(BeforeShowTemplateSelectListEventArgs args) {
    }

    default void beforeTemplateValidate(BeforeTemplateValidateEventArgs args) {
    }

    default void afterTemplateValidate(AfterTemplateValidateEventArgs args) {
    }

    default void beforeCreateHeaderColumn(BeforeCreateHeaderColumnEventArgs args) {
    }

    default void afterParseBillData(AfterParseBillDataEventArgs args) {
    }

    default void beforeValidate(BeforeValidateEventArgs args) {
    }

    default void beforeInitValidator(BeforeInitValidatorEventArgs args) {
    }

    default void beforeLoadEntity(BeforeLoadEntityEventArgs args) {
    }

    default void afterLoadEntity(AfterLoadEntityEventArgs args) {
    }

    default void beforeQueryRefBd(BeforeQueryRefBdEventArgs args) {
    }

    default void afterQueryRefBd(AfterQueryRefBdEventArgs args) {
    }

    default void afterValidate(AfterValidateEventArgs args) {
    }

    default void afterConvertDynamicObjects(AfterConvertDynamicObjectsEventArgs args) {
    }

    default void beforeCallOperation(BeforeCallOperationEventArgs args) {
    }

    default void afterCallOperation(AfterCallOperationEventArgs args) {
    }

    default void afterInitContext(AfterInitContextArgs args) {
    }

    default void afterDataTempStore(AfterDataTempStoreArgs args) {
    }

    default void afterDbTanRollback(AfterDbTanRollbackEventArgs args) {
    }

    default void afterImportComplete(AfterImportCompleteArgs args) {
    }
}
