/*
 * Arguments for the event fired before reference base data is queried during an entry import.
 * Besides the inherited state, they carry the imported bill rows, condition maps assembled from
 * the data source, and a flag for import-driven calls. They are built either from raw extension
 * parameters or from an import context.
 */
package kd.hrmp.hies.entry.common.plugin.impt;

import java.util.List;
import java.util.Map;

import kd.hr.impt.common.dto.ImportBillData;
import kd.hrmp.hies.entry.common.plugin.EntryBaseBeforeQueryRefBdEventArgs;
import kd.hrmp.hies.entry.core.init.EntryImportContext;
import kd.sdk.annotation.SdkPublic;

/**
 *
 * @Description  查询F7基础资料前事件参数
 *
 */
@SdkPublic(scriptName = "查询F7基础资料前事件参数")
public class BeforeQueryRefBdEventArgs extends EntryBaseBeforeQueryRefBdEventArgs {
    private static final long serialVersionUID = 232334484766962797L;
    // 导入的数据
    private List<ImportBillData> billDataList;
    // 数据源引入组装的条件数据
    private List<Map<String,Object>> sourceCondition;
    // 是否是导入调用的
    private boolean isImportInvoke = false;

    public BeforeQueryRefBdEventArgs(String extParams){
        super(extParams);
    }

    /**
     * Goes through the superclass's context constructor, so the extension parameters, ids, view
     * and model all come from the given context.
     */
    public BeforeQueryRefBdEventArgs(EntryImportContext context){
        super(context);
    }

    public List<ImportBillData> getBillDataList() {
        return billDataList;
    }

    /**
     * Keeps the caller's list reference, so plugins that edit the list change the caller's data.
     */
    public void setBillDataList(List<ImportBillData> billDataList) {
        this.billDataList = billDataList;
    }

    @Override
    public boolean isImportInvoke() {
        return isImportInvoke;
    }

    @Override
    public void setImportInvoke(boolean importInvoke) {
        isImportInvoke = importInvoke;
    }

    public List<Map<String, Object>> getSourceCondition() {
        return sourceCondition;
    }

    public void setSourceCondition(List<Map<String, Object>> sourceCondition) {
        this.sourceCondition = sourceCondition;
    }
}
