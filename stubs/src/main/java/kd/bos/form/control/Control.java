// Part of the stand-in for the host platform (not the real host).
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.IFormView;
import kd.bos.form.control.events.ClickListener;

/** A control of a page: key, owning view, metadata from the form file, click listeners. */
public class Control {
    protected String key;
    protected IFormView view;
    private boolean invisible;
    private final Map<String, Object> meta = new LinkedHashMap<>();
    private final List<ClickListener> clickListeners = new ArrayList<>();

    public String getKey() { return key; }

    public void setKey(String key) { this.key = key; }

    public IFormView getView() { return view; }

    public void setView(IFormView view) { this.view = view; }

    public boolean isInvisible() { return invisible; }

    public void setInvisible(boolean invisible) { this.invisible = invisible; }

    /** The control's metadata: attributes from the form file, then those sent by updateControlMetadata. */
    public Map<String, Object> getMeta() { return meta; }

    public void addClickListener(ClickListener listener) {
        if (!clickListeners.contains(listener)) {
            clickListeners.add(listener);
        }
    }

    /** Plays a user's click: each click listener gets click(EventObject) with this control as source. */
    public void click() {
        EventObject evt = new EventObject(this);
        for (ClickListener l : new ArrayList<>(clickListeners)) {
            l.click(evt);
        }
    }
}
