/*
 * Passes the bill data about to be validated to beforeValidate handlers. The constructor stores
 * the given list reference as it is, and the setter swaps in another list. Every plugin receives
 * the same instance.
 */
package kd.hr.impt.common.plugin;

import java.util.List;

import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportContext;
import kd.sdk.annotation.SdkPublic;

@SdkPublic(scriptName = "数据校验前事件参数")
@ExcludeFromJacocoGeneratedReport
public class BeforeValidateEventArgs extends ImportBaseEventArgs {

    private static final long serialVersionUID = -3518582724481334797L;

    /**
     * 业务数据
     */
    private List<ImportBillData> billDatas;

    public BeforeValidateEventArgs(ImportContext importContext, List<ImportBillData> billDatas) {
        super(importContext);
        this.billDatas = billDatas;
    }

    public List<ImportBillData> getBillDatas() {
        return billDatas;
    }

    public void setBillDatas(List<ImportBillData> billDatas) {
        this.billDatas = billDatas;
    }
}
