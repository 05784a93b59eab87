// Part of the stand-in for the host platform (not the real host).
package kd.bos.list.plugin;

import kd.bos.form.events.BeforeQueryOfExportEvent;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.mvc.form.FormView;

/** Fires the list events on the list plug-ins of a list view. */
public class AbstractListViewPluginProxy extends FormViewPluginProxy {
    public AbstractListViewPluginProxy(FormView view) {
        super(view);
    }

    public void fireBeforeQueryOfExport(BeforeQueryOfExportEvent e) {
        fire(p -> {
            if (p instanceof AbstractListPlugin) {
                ((AbstractListPlugin) p).beforeQueryOfExport(e);
            }
        });
    }
}
