// Part of the stand-in for the host platform (not the real host).
package kd.bos.bill;

import kd.bos.form.FormShowParameter;

public class BillShowParameter extends FormShowParameter {
    private Object pkId;
    private BillOperationStatus billStatus = BillOperationStatus.ADDNEW;

    public Object getPkId() { return pkId; }

    public void setPkId(Object pkId) { this.pkId = pkId; }

    public BillOperationStatus getBillStatus() { return billStatus; }

    public void setBillStatus(BillOperationStatus billStatus) { this.billStatus = billStatus; }
}
