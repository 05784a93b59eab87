// Part of the stand-in for the host platform (not the real host).
package kd.bos.form.events;

import java.util.EventObject;

import kd.bos.entity.datamodel.ListSelectedRowCollection;

/** Source is the operation (an AbstractOperate); setCancel(true) stops it. */
public class BeforeDoOperationEventArgs extends EventObject {
    private boolean cancel;
    private final ListSelectedRowCollection listSelectData;

    public BeforeDoOperationEventArgs(Object source, ListSelectedRowCollection listSelectData) {
        super(source);
        this.listSelectData = listSelectData;
    }

    public boolean isCancel() { return cancel; }

    public void setCancel(boolean cancel) { this.cancel = cancel; }
}
