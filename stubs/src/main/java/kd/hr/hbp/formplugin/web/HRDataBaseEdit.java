// Part of the stand-in for the host platform (not the real host).
package kd.hr.hbp.formplugin.web;

import kd.bos.form.plugin.AbstractFormPlugin;

/** Base of the HR platform's bill and base-data edit plug-ins. */
public class HRDataBaseEdit extends AbstractFormPlugin {

    /** The model's value of a header field as text; "" when it has none. */
    protected String getModelValStr(String field) {
        Object value = getModel().getValue(field);
        return value == null ? "" : value.toString();
    }
}
