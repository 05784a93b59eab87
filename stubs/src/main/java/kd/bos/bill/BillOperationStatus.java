// Part of the stand-in for the host platform (not the real host).
package kd.bos.bill;

public enum BillOperationStatus {
    ADDNEW, EDIT, VIEW
}
