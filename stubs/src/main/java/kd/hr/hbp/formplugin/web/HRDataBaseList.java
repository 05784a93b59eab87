// Part of the stand-in for the host platform (not the real host).
package kd.hr.hbp.formplugin.web;

import kd.bos.list.plugin.AbstractListPlugin;

/** Base of the HR list plug-ins. */
public class HRDataBaseList extends AbstractListPlugin {
}
