/*
 * Event arguments for the after-load notification: the loader puts the created plugin instances
 * here, then calls each plugin's afterLoadUserPlugin with these same arguments.
 */
package kd.hrmp.hies.entry.common.plugin.expt;

import java.util.List;

import kd.hrmp.hies.entry.core.init.EntryExpStarter;
import kd.sdk.annotation.SdkPublic;

/**
 * @description 加载用户插件后事件参数
 */
@SdkPublic(scriptName = "\u7cfb\u7edf\u52a0\u8f7d\u7528\u6237\u63d2\u4ef6\u540e\u4e8b\u4ef6\u53c2\u6570")
public class AfterLoadUserPluginEventArgs extends EntryExportBaseEventArgs {

    private static final long serialVersionUID = -8197435951752741144L;

    /**
     * 已加载的用户插件
     */
    private List<HREntryExportPlugin> userPlugin;

    /**
     * 构造函数
     *
     * @param context
     */
    public AfterLoadUserPluginEventArgs(EntryExpStarter context) {
        super(context);
    }

    /**
     * 获取用户插件
     *
     * @return
     */
    public List<HREntryExportPlugin> getUserPlugin() {
        return userPlugin;
    }

    /**
     * 设置用户插件
     *
     * @param userPlugin 用户插件
     */
    public void setUserPlugin(List<HREntryExportPlugin> userPlugin) {
        // The loader passes the list it returns, not the copy it iterates over, so changes a
        // plugin makes to this list reach the loader's caller.
        this.userPlugin = userPlugin;
    }

}
