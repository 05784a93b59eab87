package kd.hrmp.hies.entry.common.plugin.impt;

import kd.sdk.annotation.SdkPlugin;

/**
 *
 * @Description  分录引入插件
 *
 */
@SdkPlugin(name = "HR分录引入插件接口")
public interface HREntryImportPlugin {

    /**
     * 插件加载后事件
     * @param args
     */
    default void afterLoadUserPlugin(AfterLoadUserPluginEventArgs args){};

    /**
     * 模板创建前事件
     * @param args
     */
    default void beforeCreateTemplate(BeforeCreateTemplateEventArgs args){};

    /**
     * 模板创建字段列前事件
     * @param args
     */
    default void beforeCreateHeaderColumn(BeforeCreateHeaderColumnEventArgs args){};

    /**
     * 模板校验前事件
     * @param args
     */
    default void beforeTemplateValidate(BeforeTemplateValidateEventArgs args){};


    /**
     * 模板校验后事件
     * @param args
     */
    default void afterTemplateValidate(AfterTemplateValidateEventArgs args){};

    /**
     * 引入上下文初始化后事件，用于调整唯一字段、字段格式配置及忽略校验的字段
     * @param args
     */
    default void afterInitContext(AfterInitContextArgs args) {};

    /**
     * 引入Excel中的分录数据解析后事件
     * @param args
     */
    default void afterParseBillData(AfterParseBillDataEventArgs args) {};

    /**
     * 引入数据校验前事件
     * @param args
     */
    default void beforeValidate(BeforeValidateEventArgs args) {};

    /**
     * 引入校验器初始化前事件
     * @param args
     */
    default void beforeInitValidator(BeforeInitValidatorEventArgs args) {};

    /**
     * F7字段查询前事件
     * @param args
     */
    default void beforeQueryRefBd(BeforeQueryRefBdEventArgs args) {};

    /**
     * F7字段查询后事件
     * @param args
     */
    default void afterQueryRefBd(AfterQueryRefBdEventArgs args) {};

    /**
     * 引入数据校验后事件
     * @param args
     */
    default void afterValidate(AfterValidateEventArgs args) {};

    /**
     * 引入数据回填前事件
     * @param args
     */
    default void beforeBackFillData(BeforeBackFillDataEventArgs args) {};

    /**
     * 引入数据回填后事件
     * @param args
     */
    default void afterBackFillData(AfterBackFillDataEventArgs args) {};
}
