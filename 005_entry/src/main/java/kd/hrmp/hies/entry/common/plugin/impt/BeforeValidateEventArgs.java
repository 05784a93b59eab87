package kd.hrmp.hies.entry.common.plugin.impt;

import java.util.List;

import kd.hr.impt.common.dto.ImportBillData;
import kd.hrmp.hies.entry.core.init.EntryImportContext;
import kd.sdk.annotation.SdkPublic;

/**
 *
 * @Description  数据校验前事件参数
 *
 */
@SdkPublic(scriptName = "数据校验前事件参数")
public class BeforeValidateEventArgs extends EntryImportBaseEventArgs {
    private static final long serialVersionUID = 7512380541172398611L;
    // 待校验的行数据
    private List<ImportBillData> billDatas;

    /**
     * Holds the batch about to be validated. Only in-place edits of the rows take effect.
     */
    public BeforeValidateEventArgs(EntryImportContext importContext) {
        super(importContext);
    }

    public List<ImportBillData> getBillDatas() {
        return billDatas;
    }

    public void setBillDatas(List<ImportBillData> billDatas) {
        this.billDatas = billDatas;
    }
}
