// Part of the stand-in for the host platform (not the real host).
package kd.bos.form.field;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.form.control.Control;

/** The edit control of a field; its property is the bound one, else the model's property of the same key. */
public class FieldEdit extends Control {
    private String entryKey;
    private IDataEntityProperty property;

    public String getEntryKey() { return entryKey; }

    public void setEntryKey(String entryKey) { this.entryKey = entryKey; }

    public void setProperty(IDataEntityProperty property) { this.property = property; }

    public IDataEntityProperty getProperty() {
        if (property == null && view != null && view.getModel() != null) {
            return view.getModel().getProperty(key);
        }
        return property;
    }
}
