/*
 * Export-side arguments for the event after F7 basic data is queried; the base class holds the
 * extra-parameter string, and the engine casts to this type for key AfterQueryRefBd.
 */
package kd.hrmp.hies.entry.common.plugin.expt;

import kd.hrmp.hies.entry.common.plugin.EntryBaseAfterQueryRefBdEventArgs;
import kd.sdk.annotation.SdkPublic;

/**
 * @description F7基础资料查询后事件参数
 */
@SdkPublic(scriptName = "F7\u57fa\u7840\u8d44\u6599\u67e5\u8be2\u540e\u4e8b\u4ef6\u53c2\u6570")
public class AfterQueryRefBdEventArgs extends EntryBaseAfterQueryRefBdEventArgs {

    private static final long serialVersionUID = 2724993984404980308L;

    /**
     * 构造方法
     *
     * @param extParams 额外参数
     */
    public AfterQueryRefBdEventArgs(String extParams) {
        super(extParams);
    }
}
