// Part of the stand-in for the host platform (not the real host).
package kd.bos.form.control.events;

import java.util.EventObject;

public class ProgressEvent extends EventObject {
    private Integer progress;

    public ProgressEvent(Object source) {
        super(source);
    }

    public Integer getProgress() { return progress; }

    public void setProgress(int progress) { this.progress = progress; }

    public void setProgress(Integer progress) { this.progress = progress; }
}
