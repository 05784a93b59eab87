package kd.hrmp.hies.entry.common.plugin.expt;

import kd.sdk.annotation.SdkPlugin;

/**
 * @description 分录引出插件，插件类名在引出对话框的 exportPlugin 参数中以逗号分隔给出
 */
@SdkPlugin(name = "HR\u5206\u5f55\u5f15\u51fa\u63d2\u4ef6\u63a5\u53e3")
public interface HREntryExportPlugin {

    /**
     * 系统加载用户插件后事件
     */
    default void afterLoadUserPlugin(AfterLoadUserPluginEventArgs args) {}

    /**
     * 初始化上下文后事件，可修改文件名、带出的基础资料Sheet及基础资料格式配置
     */
    default void afterInitContext(AfterInitContextArgs args) {}

    /**
     * 创建字段列前事件
     */
    default void beforeCreateHeaderColumn(BeforeCreateHeaderColumnEventArgs args) {}

    /**
     * 基础资料查询前事件
     */
    default void beforeQueryRefBd(BeforeQueryRefBdEventArgs args) {}

    /**
     * 基础资料查询后事件
     */
    default void afterQueryRefBd(AfterQueryRefBdEventArgs args) {}

    /**
     * 写入数据前事件
     */
    default void beforeWriteData(BeforeWriteDataEventArgs args) {}
}
