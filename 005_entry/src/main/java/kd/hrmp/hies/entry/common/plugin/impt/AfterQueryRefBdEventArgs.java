/*
 * Carries the data for the event that fires after reference base data has been queried. On top of
 * the inherited arguments it adds a flag that marks an import-driven call. The three constructors
 * build the inherited state from raw extension parameters, an import context or an export starter.
 */
package kd.hrmp.hies.entry.common.plugin.impt;

import kd.hrmp.hies.entry.common.plugin.EntryBaseAfterQueryRefBdEventArgs;
import kd.hrmp.hies.entry.core.init.EntryExpStarter;
import kd.hrmp.hies.entry.core.init.EntryImportContext;
import kd.sdk.annotation.SdkPublic;

/**
 * @Description  F7基础资料查询后事件参数
 *
 */
@SdkPublic(scriptName = "F7基础资料查询后事件参数")
public class AfterQueryRefBdEventArgs extends EntryBaseAfterQueryRefBdEventArgs {
    private static final long serialVersionUID = 8226498618247404147L;

    // 是否是导入调用的
    private boolean isImportInvoke = false;

    public AfterQueryRefBdEventArgs (String extParams){
        super(extParams);
    }

    public AfterQueryRefBdEventArgs (EntryImportContext importContext){
        super(importContext);
    }

    public AfterQueryRefBdEventArgs (EntryExpStarter expStarter){
        super(expStarter);
    }

    public boolean isImportInvoke() {
        return isImportInvoke;
    }

    public void setImportInvoke(boolean importInvoke) {
        isImportInvoke = importInvoke;
    }
}
