/*
 * Event arguments fired before existing records are loaded for the imported rows, holding the
 * rows, the per-row filters and the common filters. The getters return the stored lists
 * themselves, so a plug-in may edit them in place or swap whole lists through the setters.
 */
package kd.hr.impt.common.plugin;

import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportContext;
import kd.sdk.annotation.SdkPublic;

/**
 * 加载已有数据前事件参数：插件可替换每行数据的查询条件及公共条件
 */
@SdkPublic(scriptName = "加载已有数据前事件参数")
public class BeforeLoadEntityEventArgs extends ImportBaseEventArgs {

    private static final long serialVersionUID = -2663389470591880264L;

    private List<ImportBillData> billDatas;

    /**
     * 每行数据的查询条件
     */
    private List<QFilter> qFilters;

    /**
     * 公共查询条件
     */
    private List<QFilter> commonFilters;

    /**
     * Only the base is filled from the context; all three lists stay null until set.
     */
    public BeforeLoadEntityEventArgs(ImportContext importContext) {
        super(importContext);
    }

    public List<ImportBillData> getBillDatas() {
        return billDatas;
    }

    public void setBillDatas(List<ImportBillData> billDatas) {
        this.billDatas = billDatas;
    }

    public List<QFilter> getqFilters() {
        return qFilters;
    }

    public void setqFilters(List<QFilter> qFilters) {
        this.qFilters = qFilters;
    }

    public List<QFilter> getCommonFilters() {
        return commonFilters;
    }

    public void setCommonFilters(List<QFilter> commonFilters) {
        this.commonFilters = commonFilters;
    }
}
