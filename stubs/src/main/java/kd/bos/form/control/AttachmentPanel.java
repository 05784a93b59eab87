// Part of the stand-in for the host platform (not the real host).
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;

/** Keeps the files uploaded to it (maps with "url", "name", "size", "uid"); upload() plays a user's upload. */
public class AttachmentPanel extends Control {
    private final List<UploadListener> uploadListeners = new ArrayList<>();
    private final List<Map<String, Object>> attachmentData = new ArrayList<>();

    public void addUploadListener(UploadListener listener) {
        if (!uploadListeners.contains(listener)) {
            uploadListeners.add(listener);
        }
    }

    public List<Map<String, Object>> getAttachmentData() {
        return new ArrayList<>(attachmentData);
    }

    public void remove(Map<String, Object> attachment) {
        attachmentData.remove(attachment);
    }

    /**
     * A user uploads files: each is a url String or a Map with "url", "name", "size". The files join the panel's
     * attachment data, then every upload listener gets the event.
     */
    @SuppressWarnings("unchecked")
    public void upload(Object... urls) {
        for (Object u : urls) {
            Map<String, Object> m = new LinkedHashMap<>();
            if (u instanceof Map) {
                m.putAll((Map<String, Object>) u);
            } else {
                String s = String.valueOf(u);
                m.put("url", s);
                m.put("name", s.substring(s.lastIndexOf('/') + 1));
            }
            m.putIfAbsent("uid", "rc-upload-" + System.nanoTime());
            attachmentData.add(m);
        }
        UploadEvent evt = new UploadEvent(this, urls, null);
        for (UploadListener l : new ArrayList<>(uploadListeners)) {
            l.upload(evt);
        }
    }
}
