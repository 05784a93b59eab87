// Part of the stand-in for the host platform (not the real host).
package kd.bos.form.plugin;

import java.util.function.Consumer;

import kd.bos.mvc.form.FormView;

/** Fires events on the plug-ins of a view. */
public class FormViewPluginProxy {
    protected final FormView view;

    public FormViewPluginProxy(FormView view) {
        this.view = view;
    }

    public void fire(Consumer<AbstractFormPlugin> event) { view.fire(event); }
}
