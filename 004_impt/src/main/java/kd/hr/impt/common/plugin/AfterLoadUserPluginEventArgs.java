/*
 * Lets afterLoadUserPlugin handlers read or replace the list of loaded import plugins. It can be
 * built from an import context, or from extParams with a concurrent custom-parameter map.
 * HRImpPluginEngine passes this one instance to every plugin in turn, so a list set by one plugin
 * is what the next plugin reads.
 */
package kd.hr.impt.common.plugin;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import kd.hr.impt.common.dto.ImportContext;
import kd.sdk.annotation.SdkPublic;

/**
 * 系统加载用户插件后事件参数
 */
@SdkPublic(scriptName = "系统加载用户插件后事件参数")
public class AfterLoadUserPluginEventArgs extends ImportBaseEventArgs {

    private static final long serialVersionUID = 999056141543942922L;

    /**
     * 导入用户插件
     */
    private List<HRImportPlugin> userPlugin;

    public AfterLoadUserPluginEventArgs(ImportContext importContext) {
        super(importContext);
    }

    public AfterLoadUserPluginEventArgs(String extParams, ConcurrentHashMap<String, Object> customParams) {
        super(extParams, customParams);
    }

    public List<HRImportPlugin> getUserPlugin() {
        return userPlugin;
    }

    public void setUserPlugin(List<HRImportPlugin> userPlugin) {
        this.userPlugin = userPlugin;
    }
}
