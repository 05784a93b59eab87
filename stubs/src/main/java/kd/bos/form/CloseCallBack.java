// Part of the stand-in for the host platform (not the real host).
package kd.bos.form;

/** Names the plug-in (an instance, or a class name) whose closedCallBack receives a child's close, and the action id. */
public class CloseCallBack {
    private Object plugin;
    private String className;
    private String actionId;

    public CloseCallBack(Object plugin, String actionId) {
        this.plugin = plugin;
        this.className = plugin == null ? null : plugin.getClass().getName();
        this.actionId = actionId;
    }

    public CloseCallBack(String className, String actionId) {
        this.className = className;
        this.actionId = actionId;
    }

    public Object getPlugin() { return plugin; }

    public String getClassName() { return className; }

    public String getActionId() { return actionId; }
}
