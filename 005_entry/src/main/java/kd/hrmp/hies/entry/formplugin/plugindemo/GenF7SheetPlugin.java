/*
 * Serves both import and export. Before an import template is created, and after the export
 * context is initialized, it hands the engine the same seven base-data sheet names (createorg,
 * job, export1 to export5) to show as F7 sheets.
 */
package kd.hrmp.hies.entry.formplugin.plugindemo;

import java.util.HashSet;
import java.util.Set;

import kd.hrmp.hies.entry.common.plugin.expt.AfterInitContextArgs;
import kd.hrmp.hies.entry.common.plugin.expt.HREntryExportPlugin;
import kd.hrmp.hies.entry.common.plugin.impt.BeforeCreateTemplateEventArgs;
import kd.hrmp.hies.entry.common.plugin.impt.HREntryImportPlugin;

/**
 * 生成F7 Sheet
 */
public class GenF7SheetPlugin implements HREntryImportPlugin, HREntryExportPlugin {
    @Override
    public void beforeCreateTemplate(BeforeCreateTemplateEventArgs args) {
        Set<String> displayBdSheets = new HashSet<>(10);
        displayBdSheets.add("createorg");
        displayBdSheets.add("job");
        displayBdSheets.add("export1");
        displayBdSheets.add("export2");
        displayBdSheets.add("export3");
        displayBdSheets.add("export4");
        displayBdSheets.add("export5");

        args.setDisplayBdSheets(displayBdSheets);
    }

    @Override
    public void afterInitContext(AfterInitContextArgs args) {
        // This set is built separately from the one in beforeCreateTemplate, so a name added to
        // only one of them shows in the import template or in the export, not both.
        Set<String> displayBdSheets = new HashSet<>(10);
        displayBdSheets.add("createorg");
        displayBdSheets.add("job");
        displayBdSheets.add("export1");
        displayBdSheets.add("export2");
        displayBdSheets.add("export3");
        displayBdSheets.add("export4");
        displayBdSheets.add("export5");

        args.setDisplayBdSheets(displayBdSheets);
    }
}
