// Part of the stand-in for the host platform (not the real host).
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;

/** While started, the page polls it; tick() plays one poll and returns the progress the listeners set. */
public class ProgressBar extends Control {
    private final List<ProgresssListener> listeners = new ArrayList<>();
    private boolean started;
    private int percent;

    public void addProgressListener(ProgresssListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void start() { started = true; }

    public void stop() { started = false; }

    public boolean isStarted() { return started; }

    public void setPercent(int percent) { this.percent = percent; }

    public Integer tick() {
        ProgressEvent evt = new ProgressEvent(this);
        evt.setProgress(percent);
        for (ProgresssListener l : new ArrayList<>(listeners)) {
            l.onProgress(evt);
        }
        if (evt.getProgress() != null) {
            percent = evt.getProgress();
            if (percent >= 100) {
                started = false;
            }
        }
        return evt.getProgress();
    }
}
