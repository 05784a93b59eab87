/*
 * Hands plug-ins the bills just parsed from the workbook. The list is null until set after
 * construction, and a plug-in may swap it through setBillDatas.
 */
package kd.hr.impt.common.plugin;

import java.util.List;

import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportContext;
import kd.sdk.annotation.SdkPublic;

/**
 * 数据包解析后事件参数
 */
@SdkPublic(scriptName = "数据包解析后事件参数")
public class AfterParseBillDataEventArgs extends ImportBaseEventArgs {

    private static final long serialVersionUID = 2818829385019266713L;

    /**
     * 业务数据
     */
    private List<ImportBillData> billDatas;

    public AfterParseBillDataEventArgs(ImportContext importContext) {
        super(importContext);
    }

    public List<ImportBillData> getBillDatas() {
        return billDatas;
    }

    public void setBillDatas(List<ImportBillData> billDatas) {
        this.billDatas = billDatas;
    }
}
