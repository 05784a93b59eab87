package kd.hrmp.hies.entry.common.plugin.impt;

import java.util.List;

import kd.hr.impt.common.dto.ImportBillData;
import kd.hrmp.hies.entry.core.init.EntryImportContext;
import kd.sdk.annotation.SdkPublic;

/**
 *
 * @Description  数据校验后事件参数
 *
 */
@SdkPublic(scriptName = "数据校验后事件参数")
public class AfterValidateEventArgs extends EntryImportBaseEventArgs {
    private static final long serialVersionUID = 3307915842715046734L;
    // 已校验的行数据
    private List<ImportBillData> billDatas;

    /**
     * Holds the validated batch, error rows included; errors are in the import log.
     */
    public AfterValidateEventArgs(EntryImportContext importContext) {
        super(importContext);
    }

    public List<ImportBillData> getBillDatas() {
        return billDatas;
    }

    public void setBillDatas(List<ImportBillData> billDatas) {
        this.billDatas = billDatas;
    }
}
