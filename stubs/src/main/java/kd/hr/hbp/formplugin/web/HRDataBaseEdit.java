// Part of the stand-in for the host platform (not the real host).
package kd.hr.hbp.formplugin.web;

import kd.bos.form.plugin.AbstractFormPlugin;

/** Base of the HR platform's bill and base-data edit plug-ins. */
public class HRDataBaseEdit extends AbstractFormPlugin {
}
