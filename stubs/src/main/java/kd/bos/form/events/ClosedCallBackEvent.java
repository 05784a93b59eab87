// Part of the stand-in for the host platform (not the real host).
package kd.bos.form.events;

import java.util.EventObject;

/** Sent to the opener's plug-in when a child form closes; source is the opener's view. */
public class ClosedCallBackEvent extends EventObject {
    private final String actionId;
    private final Object returnData;

    public ClosedCallBackEvent(Object source, String actionId, Object returnData) {
        super(source);
        this.actionId = actionId;
        this.returnData = returnData;
    }

    public kd.bos.form.IFormView getView() { return (kd.bos.form.IFormView) getSource(); }

    public String getActionId() { return actionId; }

    public Object getReturnData() { return returnData; }
}
