package kd.hrmp.hies.entry.common.plugin.impt;

import java.util.List;

import kd.hr.impt.common.dto.ImportBillData;
import kd.hrmp.hies.entry.core.init.EntryImportContext;
import kd.sdk.annotation.SdkPublic;

/**
 *
 * @Description  引入数据解析后事件参数
 *
 */
@SdkPublic(scriptName = "引入数据解析后事件参数")
public class AfterParseBillDataEventArgs extends EntryImportBaseEventArgs {
    private static final long serialVersionUID = -6620974711630498522L;
    // 解析出的行数据
    private List<ImportBillData> billDatas;

    /**
     * Holds the rows parsed from one sheet before they are queued for validation. Rows edited in place are validated as edited.
     */
    public AfterParseBillDataEventArgs(EntryImportContext importContext) {
        super(importContext);
    }

    public List<ImportBillData> getBillDatas() {
        return billDatas;
    }

    public void setBillDatas(List<ImportBillData> billDatas) {
        this.billDatas = billDatas;
    }
}
