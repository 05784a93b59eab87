// Part of the stand-in for the host platform (not the real host).
package kd.bos.mvc;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.form.IFormView;

/** The open views by page id, reachable from any thread. */
public class SessionManager {
    private static final SessionManager CURRENT = new SessionManager();
    private final Map<String, IFormView> views = new ConcurrentHashMap<>();

    public static SessionManager getCurrent() { return CURRENT; }

    public IFormView getView(String pageId) { return pageId == null ? null : views.get(pageId); }

    public IFormView getViewNoPlugin(String pageId) { return getView(pageId); }

    public void put(String pageId, IFormView view) { views.put(pageId, view); }

    public void remove(String pageId) { views.remove(pageId); }
}
