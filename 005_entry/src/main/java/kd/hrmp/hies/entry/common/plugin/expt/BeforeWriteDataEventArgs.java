package kd.hrmp.hies.entry.common.plugin.expt;

import java.util.List;
import java.util.Map;

import kd.hrmp.hies.entry.core.init.EntryExpStarter;
import kd.sdk.annotation.SdkPublic;

/**
 * @description 写入数据前事件参数
 */
@SdkPublic(scriptName = "\u5199\u5165\u6570\u636e\u524d\u4e8b\u4ef6\u53c2\u6570")
public class BeforeWriteDataEventArgs extends EntryExportBaseEventArgs {

    private static final long serialVersionUID = 2902755380712046157L;

    /**
     * 待写入的行：每行含 obj（分录行）、rowNum（行号）、cells（字段 -> {val, style, seq}）
     */
    private List<Map<String, Object>> rows;

    public BeforeWriteDataEventArgs(EntryExpStarter context) {
        super(context);
    }

    public List<Map<String, Object>> getRows() {
        return rows;
    }

    /**
     * The writer keeps its own reference to the list it passes here, so only in-place edits of the
     * rows are written.
     */
    public void setRows(List<Map<String, Object>> rows) {
        this.rows = rows;
    }
}
