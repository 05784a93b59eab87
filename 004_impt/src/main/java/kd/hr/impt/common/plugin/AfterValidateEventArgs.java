/*
 * Hands plug-ins the bills once validation has run. The list is null until set after construction
 * and can be replaced through setBillDatas. Each bill carries its own outcome, such as opType and
 * pkId.
 */
package kd.hr.impt.common.plugin;

import java.util.List;

import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportContext;
import kd.sdk.annotation.SdkPublic;

/**
 * 数据校验后事件参数
 */
@SdkPublic(scriptName = "数据校验后事件参数")
public class AfterValidateEventArgs extends ImportBaseEventArgs {

    private static final long serialVersionUID = 5542168240396551702L;

    /**
     * 业务数据
     */
    private List<ImportBillData> billDatas;

    public AfterValidateEventArgs(ImportContext importContext) {
        super(importContext);
    }

    public List<ImportBillData> getBillDatas() {
        return billDatas;
    }

    public void setBillDatas(List<ImportBillData> billDatas) {
        this.billDatas = billDatas;
    }
}
