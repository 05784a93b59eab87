package kd.hrmp.hies.entry.common.plugin.impt;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.sdk.annotation.SdkPublic;

/**
 *
 * @Description  系统加载用户插件后事件参数
 *
 */
@SdkPublic(scriptName = "系统加载用户插件后事件参数")
public class AfterLoadUserPluginEventArgs extends EntryImportBaseEventArgs {
    private static final long serialVersionUID = -3187725906148239551L;
    // 已加载的用户插件
    private List<HREntryImportPlugin> userPlugin;

    /**
     * The view and model may be null, as when only the template is validated.
     */
    public AfterLoadUserPluginEventArgs(String extParams, ConcurrentHashMap<String, Object> customParams,
                                        String entityId, String entryKey, IFormView formView, IDataModel dataModel, String tplType) {
        super(extParams, customParams, entityId, entryKey, formView, dataModel, tplType);
    }

    public List<HREntryImportPlugin> getUserPlugin() {
        return userPlugin;
    }

    /**
     * The loader passes its own list, so a plugin's edits to it change the list the loader returns.
     */
    public void setUserPlugin(List<HREntryImportPlugin> userPlugin) {
        this.userPlugin = userPlugin;
    }
}
