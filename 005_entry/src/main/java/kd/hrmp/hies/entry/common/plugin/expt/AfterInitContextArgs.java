package kd.hrmp.hies.entry.common.plugin.expt;

import java.util.Map;
import java.util.Set;

import kd.hrmp.hies.entry.core.init.EntryExpStarter;
import kd.sdk.annotation.SdkPublic;

/**
 * @description 初始化上下文后事件参数
 */
@SdkPublic(scriptName = "\u521d\u59cb\u5316\u4e0a\u4e0b\u6587\u540e\u4e8b\u4ef6\u53c2\u6570")
public class AfterInitContextArgs extends EntryExportBaseEventArgs {

    private static final long serialVersionUID = -672650961715806499L;

    /**
     * 文件名，可以直接被修改，下载时的文件名取自这里
     */
    private String fileName;

    /**
     * 生成模板时带出的基础资料Sheet
     */
    private Set<String> displayBdSheets;

    /**
     * 带出的多个基础资料数据来源的配置参数
     */
    private Map<String, String> f7formatCfg;

    /**
     * 构造方法
     *
     * @param context
     */
    public AfterInitContextArgs(EntryExpStarter context) {
        super(context);
    }

    /**
     * 获取文件名
     *
     * @return
     */
    public String getFileName() {
        return fileName;
    }

    /**
     * 设置文件名
     *
     * @param fileName
     */
    public void setFileName(String fileName) {
        // The engine copies this value back to the context after each plugin returns, so the next
        // plugin and the download both use the changed name.
        this.fileName = fileName;
    }

    /**
     * 获取下载工作表
     *
     * @return
     */
    public Set<String> getDisplayBdSheets() {
        return displayBdSheets;
    }

    /**
     * 设置下载工作表
     *
     * @param displayBdSheets
     */
    public void setDisplayBdSheets(Set<String> displayBdSheets) {
        // Pre-filled from the context before the plugin runs. After the plugin returns, whatever
        // it holds replaces the context's sheet set.
        this.displayBdSheets = displayBdSheets;
    }

    /**
     * 获取基础资料数据来源的配置参数
     *
     * @return
     */
    public Map<String, String> getF7formatCfg() {
        return f7formatCfg;
    }

    /**
     * 设置基础资料数据来源的配置参数
     *
     * @param f7formatCfg
     */
    public void setF7formatCfg(Map<String, String> f7formatCfg) {
        // Pre-filled from the context before the plugin runs and written back to the context
        // afterwards.
        this.f7formatCfg = f7formatCfg;
    }
}
