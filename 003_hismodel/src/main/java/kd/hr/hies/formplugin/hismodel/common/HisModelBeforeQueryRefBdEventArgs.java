package kd.hr.hies.formplugin.hismodel.common;

import kd.hrmp.hies.entry.common.plugin.impt.BeforeQueryRefBdEventArgs;

/**
 * 历史模型查询F7基础资料前事件参数：引入插件的 beforeQueryRefBd 把查询的实体、字段、基础资料、过滤条件、
 * 引入数据与数据源条件交给F7策略，策略改写后调用方经 getFilters() 读回。成员与分录引入的同名参数一致。
 */
public class HisModelBeforeQueryRefBdEventArgs extends BeforeQueryRefBdEventArgs {

    private static final long serialVersionUID = 6184423513402370927L;

    public HisModelBeforeQueryRefBdEventArgs(String extParams) {
        super(extParams);
    }
}
