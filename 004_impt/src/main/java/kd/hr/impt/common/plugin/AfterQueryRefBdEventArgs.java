/*
 * Passes the extra parameters, base data name and queried rows straight to
 * BaseAfterQueryRefBdEventArgs and adds no state of its own, nor any import context.
 */
package kd.hr.impt.common.plugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hies.common.plugin.BaseAfterQueryRefBdEventArgs;
import kd.sdk.annotation.SdkPublic;

/**
 * 查询F7基础资料后事件参数
 */
@SdkPublic(scriptName = "查询F7基础资料后事件参数")
public class AfterQueryRefBdEventArgs extends BaseAfterQueryRefBdEventArgs {

    private static final long serialVersionUID = 8127734467302871180L;

    public AfterQueryRefBdEventArgs(String extParams, String baseDataName, DynamicObject[] datas) {
        super(extParams, baseDataName, datas);
    }
}
