// Part of the stand-in for the host platform (not the real host).
package kd.bos.form.control.events;

import java.util.EventObject;

/** Files uploaded to a control: each url is a String or a Map with "url", "name", "size". */
public class UploadEvent extends EventObject {
    private final Object[] urls;
    private final String callbackKey;

    public UploadEvent(Object source, Object[] urls, String callbackKey) {
        super(source);
        this.urls = urls;
        this.callbackKey = callbackKey;
    }

    public Object[] getUrls() { return urls; }
}
