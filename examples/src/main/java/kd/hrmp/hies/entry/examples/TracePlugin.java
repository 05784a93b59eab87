/*
 * Records every callback it receives from the entry import and export plug-in interfaces as a
 * string in the static `EVENTS` list. Import callbacks are recorded as "import." plus the method
 * name, and export callbacks as "export." plus the method name. Several method names exist in both
 * interfaces. They are separate overloads, told apart by the argument types from the impt and expt
 * packages, so the prefix shows which dialog made the call. The list is shared by every instance
 * and is never cleared here. `ImportExample` clears it before opening the dialog with plug-ins and
 * prints it after the import.
 */
package kd.hrmp.hies.entry.examples;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.hrmp.hies.entry.common.plugin.expt.BeforeWriteDataEventArgs;
import kd.hrmp.hies.entry.common.plugin.expt.HREntryExportPlugin;
import kd.hrmp.hies.entry.common.plugin.impt.AfterBackFillDataEventArgs;
import kd.hrmp.hies.entry.common.plugin.impt.AfterInitContextArgs;
import kd.hrmp.hies.entry.common.plugin.impt.AfterLoadUserPluginEventArgs;
import kd.hrmp.hies.entry.common.plugin.impt.AfterParseBillDataEventArgs;
import kd.hrmp.hies.entry.common.plugin.impt.AfterQueryRefBdEventArgs;
import kd.hrmp.hies.entry.common.plugin.impt.AfterTemplateValidateEventArgs;
import kd.hrmp.hies.entry.common.plugin.impt.AfterValidateEventArgs;
import kd.hrmp.hies.entry.common.plugin.impt.BeforeBackFillDataEventArgs;
import kd.hrmp.hies.entry.common.plugin.impt.BeforeCreateHeaderColumnEventArgs;
import kd.hrmp.hies.entry.common.plugin.impt.BeforeCreateTemplateEventArgs;
import kd.hrmp.hies.entry.common.plugin.impt.BeforeInitValidatorEventArgs;
import kd.hrmp.hies.entry.common.plugin.impt.BeforeQueryRefBdEventArgs;
import kd.hrmp.hies.entry.common.plugin.impt.BeforeTemplateValidateEventArgs;
import kd.hrmp.hies.entry.common.plugin.impt.BeforeValidateEventArgs;
import kd.hrmp.hies.entry.common.plugin.impt.HREntryImportPlugin;

/** A customer plug-in for both dialogs that records each event it gets ("import." or "export." + event name). */
public class TracePlugin implements HREntryImportPlugin, HREntryExportPlugin {
    /**
     * A copy-on-write list, so callbacks from several threads can add entries while another thread
     * reads or prints the list.
     */
    public static final List<String> EVENTS = new CopyOnWriteArrayList<>();

    /**
     * Prefixes import-dialog events.
     */
    private static void in(String e) { EVENTS.add("import." + e); }

    /**
     * Prefixes export-dialog events.
     */
    private static void out(String e) { EVENTS.add("export." + e); }

    /**
     * The event arguments are ignored; only the name of the callback is kept, in the order the
     * calls arrive.
     */
    public void afterLoadUserPlugin(AfterLoadUserPluginEventArgs a) { in("afterLoadUserPlugin"); }
    public void beforeCreateTemplate(BeforeCreateTemplateEventArgs a) { in("beforeCreateTemplate"); }
    public void beforeCreateHeaderColumn(BeforeCreateHeaderColumnEventArgs a) { in("beforeCreateHeaderColumn"); }
    public void beforeTemplateValidate(BeforeTemplateValidateEventArgs a) { in("beforeTemplateValidate"); }
    public void afterTemplateValidate(AfterTemplateValidateEventArgs a) { in("afterTemplateValidate"); }
    public void afterInitContext(AfterInitContextArgs a) { in("afterInitContext"); }
    public void afterParseBillData(AfterParseBillDataEventArgs a) { in("afterParseBillData"); }
    public void beforeValidate(BeforeValidateEventArgs a) { in("beforeValidate"); }
    public void beforeInitValidator(BeforeInitValidatorEventArgs a) { in("beforeInitValidator"); }
    public void beforeQueryRefBd(BeforeQueryRefBdEventArgs a) { in("beforeQueryRefBd"); }
    public void afterQueryRefBd(AfterQueryRefBdEventArgs a) { in("afterQueryRefBd"); }
    public void afterValidate(AfterValidateEventArgs a) { in("afterValidate"); }
    public void beforeBackFillData(BeforeBackFillDataEventArgs a) { in("beforeBackFillData"); }
    public void afterBackFillData(AfterBackFillDataEventArgs a) { in("afterBackFillData"); }
    /**
     * The export overloads, distinguished from the import ones above by their expt argument types.
     */
    public void afterLoadUserPlugin(kd.hrmp.hies.entry.common.plugin.expt.AfterLoadUserPluginEventArgs a) { out("afterLoadUserPlugin"); }
    public void afterInitContext(kd.hrmp.hies.entry.common.plugin.expt.AfterInitContextArgs a) { out("afterInitContext"); }
    public void beforeCreateHeaderColumn(kd.hrmp.hies.entry.common.plugin.expt.BeforeCreateHeaderColumnEventArgs a) { out("beforeCreateHeaderColumn"); }
    public void beforeQueryRefBd(kd.hrmp.hies.entry.common.plugin.expt.BeforeQueryRefBdEventArgs a) { out("beforeQueryRefBd"); }
    public void afterQueryRefBd(kd.hrmp.hies.entry.common.plugin.expt.AfterQueryRefBdEventArgs a) { out("afterQueryRefBd"); }
    /**
     * `beforeWriteData` exists only on the export side.
     */
    public void beforeWriteData(BeforeWriteDataEventArgs a) { out("beforeWriteData"); }
}
