// Part of the stand-in for the host platform (not the real host).
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;

public class Button extends Control {
    private final List<UploadListener> uploadListeners = new ArrayList<>();

    public void addUploadListener(UploadListener listener) {
        if (!uploadListeners.contains(listener)) {
            uploadListeners.add(listener);
        }
    }

    /** Plays a user's upload through this button: every upload listener gets the urls. */
    public void upload(Object... urls) {
        UploadEvent evt = new UploadEvent(this, urls, null);
        for (UploadListener l : new ArrayList<>(uploadListeners)) {
            l.upload(evt);
        }
    }
}
