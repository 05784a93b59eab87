package kd.hr.expt.common.plugin;

/**
 * 引出用户插件：页面参数 opPlugins / listPlugins 中登记的类实现此接口，在引出各阶段收到事件
 */
public interface HRExportPlugin {

    /**
     * 显示引出确认信息前，可修改提示（%s 为实体名称）及实体名称
     */
    default void beforeShowConfirmMessage(BeforeShowConfirmMessageEventArgs args) {
    }

    /**
     * 创建引出表头列前（列表引出），可修改列标题
     */
    default void beforeCreateHeaderColumn(BeforeCreateHeaderColumnEventArgs args) {
    }

    /**
     * 查询引出单据主键前，可修改过滤条件及排序
     */
    default void beforeQueryPrimaryKeys(BeforeQueryPrimaryKeysEventArgs args) {
    }

    /**
     * 按模板引出时，查询单据数据后
     */
    default void afterQueryData(AfterQueryDataEventArgs args) {
    }

    /**
     * 列表引出写入数据前，可修改行数据
     */
    default void beforeWriteData(BeforeWriteDataEventArgs args) {
    }

    /**
     * 查询基础资料前
     */
    default void beforeQueryRefBd(BeforeQueryRefBdEventArgs args) {
    }

    /**
     * 查询基础资料后
     */
    default void afterQueryRefBd(AfterQueryRefBdEventArgs args) {
    }
}
