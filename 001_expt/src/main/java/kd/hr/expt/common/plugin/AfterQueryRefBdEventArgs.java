/*
 * Export-side event arguments for the after-query-reference-data event, passing the extension
 * parameters, base data name and queried records straight to the shared base class.
 */
package kd.hr.expt.common.plugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hies.common.plugin.BaseAfterQueryRefBdEventArgs;

/**
 * 引出时查询基础资料后事件参数
 */
public class AfterQueryRefBdEventArgs extends BaseAfterQueryRefBdEventArgs {

    private static final long serialVersionUID = 1L;

    public AfterQueryRefBdEventArgs(String extParams, String baseDataName, DynamicObject[] datas) {
        super(extParams, baseDataName, datas);
    }
}
