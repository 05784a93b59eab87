/*
 * After imported rows are backfilled into the form, sets textfield on every row of entryentity to
 * "after edit", then refreshes that entry control so the grid shows the new values.
 */
package kd.hrmp.hies.entry.formplugin.plugindemo;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.hrmp.hies.entry.common.plugin.impt.AfterBackFillDataEventArgs;
import kd.hrmp.hies.entry.common.plugin.impt.HREntryImportPlugin;

public class AfterBackFillDataEventPlugin implements HREntryImportPlugin {

    @Override
    public void afterBackFillData(AfterBackFillDataEventArgs args) {
        DynamicObjectCollection entryRows = args.getDataModel().getEntryEntity("entryentity");
        entryRows.forEach(entryRow -> {
            entryRow.set("textfield", "after edit");
        });
        args.getFormView().updateView("entryentity");
    }

}
