/*
 * Argument object for the event fired before an import template is created. The constructor takes
 * the view and model from the parent view and also stores the entity id and entry key. Plugins can
 * then set which base-data sheets are displayed and a string-to-string field format map.
 */
package kd.hrmp.hies.entry.common.plugin.impt;

import java.util.Map;
import java.util.Set;

import kd.bos.form.IFormView;
import kd.sdk.annotation.SdkPublic;

/**
 *
 * @Description  生成模板前事件参数
 *
 */
@SdkPublic(scriptName = "创建导入模板前事件参数")
public class BeforeCreateTemplateEventArgs extends EntryImportBaseEventArgs {
    /**
     * Both fields stay null until a plugin or caller uses the setters, so readers must handle
     * null.
     */
    private Set<String> displayBdSheets;
    private Map<String,String> f7formatCfg;
    public BeforeCreateTemplateEventArgs(String extParams,String entityId,String entryKey,
                                         IFormView parentView){
        super(extParams);
        setFormView(parentView);
        // Reading the model from parentView means a null view fails at this point.
        setDataModel(parentView.getModel());
        setEntityId(entityId);
        setEntryKey(entryKey);
    }

    public Set<String> getDisplayBdSheets() {
        return displayBdSheets;
    }

    public void setDisplayBdSheets(Set<String> displayBdSheets) {
        this.displayBdSheets = displayBdSheets;
    }

    public Map<String, String> getF7formatCfg() {
        return f7formatCfg;
    }

    public void setF7formatCfg(Map<String, String> f7formatCfg) {
        this.f7formatCfg = f7formatCfg;
    }
}
