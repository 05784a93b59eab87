/*
 * Export-side arguments for the event before F7 basic data is queried; the base class holds the
 * extra-parameter string, and the engine casts to this type for key beforeQueryRefBd.
 */
package kd.hrmp.hies.entry.common.plugin.expt;

import kd.hrmp.hies.entry.common.plugin.EntryBaseBeforeQueryRefBdEventArgs;
import kd.sdk.annotation.SdkPublic;

/**
 * @description F7基础资料查询前事件参数
 */
@SdkPublic(scriptName = "\u67e5\u8be2F7\u57fa\u7840\u8d44\u6599\u524d\u4e8b\u4ef6\u53c2\u6570")
public class BeforeQueryRefBdEventArgs extends EntryBaseBeforeQueryRefBdEventArgs {

    private static final long serialVersionUID = 7409280426679678172L;

    /**
     * 构造方法
     *
     * @param extParams 额外参数
     */
    public BeforeQueryRefBdEventArgs(String extParams) {
        super(extParams);
    }

}
