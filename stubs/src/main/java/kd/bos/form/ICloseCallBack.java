// Part of the stand-in for the host platform (not the real host).
package kd.bos.form;

import kd.bos.form.events.ClosedCallBackEvent;

/** A class called by name when a form or background task it was registered for closes. */
public interface ICloseCallBack {
    void closedCallBack(ClosedCallBackEvent e);
}
