package kd.hr.expt.examples;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.hr.expt.common.plugin.AfterQueryDataEventArgs;
import kd.hr.expt.common.plugin.BeforeCreateHeaderColumnEventArgs;
import kd.hr.expt.common.plugin.BeforeQueryPrimaryKeysEventArgs;
import kd.hr.expt.common.plugin.BeforeShowConfirmMessageEventArgs;
import kd.hr.expt.common.plugin.BeforeWriteDataEventArgs;
import kd.hr.expt.common.plugin.HRExportPlugin;

/**
 * A customer export plug-in that records each event it gets; with {@link #delayMillis} set it waits that long in each
 * batch's beforeWriteData and afterQueryData, so that a user can act while the export runs.
 */
public class TraceExportPlugin implements HRExportPlugin {
    public static final List<String> EVENTS = new CopyOnWriteArrayList<>();
    public static volatile long delayMillis;

    private static void wait(String e) {
        EVENTS.add(e);
        try {
            Thread.sleep(delayMillis);
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        }
    }

    public void beforeShowConfirmMessage(BeforeShowConfirmMessageEventArgs a) { EVENTS.add("beforeShowConfirmMessage"); }
    public void beforeCreateHeaderColumn(BeforeCreateHeaderColumnEventArgs a) { EVENTS.add("beforeCreateHeaderColumn"); }
    public void beforeQueryPrimaryKeys(BeforeQueryPrimaryKeysEventArgs a) { EVENTS.add("beforeQueryPrimaryKeys"); }
    public void afterQueryData(AfterQueryDataEventArgs a) { wait("afterQueryData"); }
    public void beforeWriteData(BeforeWriteDataEventArgs a) { wait("beforeWriteData"); }
}
