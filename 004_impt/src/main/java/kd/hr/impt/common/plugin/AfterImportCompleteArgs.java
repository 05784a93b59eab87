/*
 * Carries the end-of-import counts to plug-ins as plain values. The constructor sets none of them,
 * so each has to be set after construction. A count never set reads 0, and an unset taskPkId reads
 * null. Unlike the atomic counters of ImportContext, these are a snapshot: later changes to the
 * context do not reach them.
 */
package kd.hr.impt.common.plugin;

import kd.hr.impt.common.dto.ImportContext;
import kd.sdk.annotation.SdkPublic;

/**
 * 引入完成后事件参数：引入结束时的各项计数
 */
@SdkPublic(scriptName = "引入完成后事件参数")
public class AfterImportCompleteArgs extends ImportBaseEventArgs {

    private static final long serialVersionUID = 4471598180062325539L;

    private int finishedBillCount;
    private int finishedRowCount;
    private int finishedValidateBillCount;
    private int successedBillCount;
    private int successedValidateBillCount;
    /**
     * The task id is a String here as in ImportContext.
     */
    private String taskPkId;
    private int totalBillCount;
    private int totalRowCount;

    /**
     * Only the base arguments get the context; every count keeps its default until its setter is
     * called.
     */
    public AfterImportCompleteArgs(ImportContext importContext) {
        super(importContext);
    }

    public int getFinishedBillCount() {
        return finishedBillCount;
    }

    public void setFinishedBillCount(int finishedBillCount) {
        this.finishedBillCount = finishedBillCount;
    }

    public int getFinishedRowCount() {
        return finishedRowCount;
    }

    public void setFinishedRowCount(int finishedRowCount) {
        this.finishedRowCount = finishedRowCount;
    }

    public int getFinishedValidateBillCount() {
        return finishedValidateBillCount;
    }

    public void setFinishedValidateBillCount(int finishedValidateBillCount) {
        this.finishedValidateBillCount = finishedValidateBillCount;
    }

    public int getSuccessedBillCount() {
        return successedBillCount;
    }

    public void setSuccessedBillCount(int successedBillCount) {
        this.successedBillCount = successedBillCount;
    }

    public int getSuccessedValidateBillCount() {
        return successedValidateBillCount;
    }

    public void setSuccessedValidateBillCount(int successedValidateBillCount) {
        this.successedValidateBillCount = successedValidateBillCount;
    }

    public String getTaskPkId() {
        return taskPkId;
    }

    public void setTaskPkId(String taskPkId) {
        this.taskPkId = taskPkId;
    }

    public int getTotalBillCount() {
        return totalBillCount;
    }

    public void setTotalBillCount(int totalBillCount) {
        this.totalBillCount = totalBillCount;
    }

    public int getTotalRowCount() {
        return totalRowCount;
    }

    public void setTotalRowCount(int totalRowCount) {
        this.totalRowCount = totalRowCount;
    }
}
