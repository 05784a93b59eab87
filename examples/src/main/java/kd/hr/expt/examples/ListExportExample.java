/*
 * Drives the list export of the sample bill as a user would, printing what each page shows. It
 * covers the confirm dialog and its refusals, the password form, Filter and Select exports,
 * history and download again, terminate, background and close while running, and the export
 * plug-ins. start opens the confirm dialog and presses OK. export builds on start by running the
 * progress dialog and reading back the downloaded rows, and printRows and awaitEnd serve main. All
 * steps share one list view and the static TraceExportPlugin.delayMillis and EVENTS, so main sets
 * the delay before the slow starts, resets it to zero afterwards, and clears EVENTS before the
 * plug-in run.
 */
package kd.hr.expt.examples;

import java.util.LinkedHashSet;
import java.util.List;

import kd.bos.filter.FilterContainer;
import kd.bos.form.MessageBoxResult;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.form.GlobalTaskCenter;
import kd.hr.expt.common.util.ExportUtil;
import kd.hr.expt.formplugin.plugindemo.DemoExportByListPlugin;

/**
 * The list export (X1 confirm, X2 export in the background, X4 terminate/background/history/download again, X5 export
 * plug-ins), started from the list page of the sample bill:
 * mvn -o -q -pl examples exec:java -Dexec.mainClass=kd.hr.expt.examples.ListExportExample
 */
public final class ListExportExample {
    /**
     * Both plug-in class names joined by a comma, in the form the plugins argument takes;
     * TplExportExample reuses it for its own plug-in run.
     */
    public static final String DEMO_PLUGINS = DemoExportByListPlugin.class.getName() + "," + TraceExportPlugin.class.getName();

    /**
     * Only static members, so no instance is ever made.
     */
    private ListExportExample() {
    }

    /** X1: opens the confirm dialog and clicks OK; returns the progress dialog (or the form OK opened). */
    public static FormView start(ListView list, String exportType, String plugins) {
        // Export model "List" is fixed here. What comes back depends on the checks OK runs: main
        // relies on it being the password form while an entity password is set.
        return ExptHost.ok(list, ExptHost.openConfirm(list, exportType, "List", plugins));
    }

    /** X2: exports and returns the downloaded rows, printing the labels the dialog showed. */
    public static List<List<String>> export(ListView list, String exportType, String plugins) throws InterruptedException {
        // The progress dialog must be run before its downloads are read, so the order of run and
        // downloaded matters.
        FormView progress = start(list, exportType, plugins);
        // labels.get(0) below assumes run returned at least one label.
        List<String> labels = ExptHost.run(progress);
        System.out.println("labels: " + labels.get(0));
        System.out.println("     -> " + labels.get(labels.size() - 1));
        return ExptHost.downloaded(progress);
    }

    /**
     * The first row is the header, hence size() - 1 in the count. Rows 0 to 3 and the last are
     * printed, with one "..." for the rest: with 10 rows it prints 0, 1, 2, 3, "..." and 9. With
     * exactly 5 rows the last branch wins at i = 4, so no "..." appears.
     */
    static void printRows(List<List<String>> rows) {
        System.out.println("rows (" + (rows.size() - 1) + " + header):");
        for (int i = 0; i < rows.size(); i++) {
            if (i < 4 || i == rows.size() - 1) {
                System.out.println("  " + rows.get(i));
            } else if (i == 4) {
                System.out.println("  ...");
            }
        }
    }

    /** Waits until the task of the progress dialog has written its result. */
    static void awaitEnd(FormView progress) throws InterruptedException {
        // The key is built from the task id the dialog keeps under export_taskPKid, so the
        // dialog's task must already have started.
        String key = kd.hr.hies.common.util.MethodUtil.getTaskCachePath(progress.getPageCache().get("export_taskPKid"), "export", "result");
        // Polls at most 400 times at 50 ms, about 20 seconds, and then returns whether or not a
        // result appeared; no caller checks which.
        for (int i = 0; i < 400 && kd.hr.hbp.common.cache.HRAppCache.get("hies").get(key, java.util.Map.class) == null; i++) {
            Thread.sleep(50);
        }
    }

    public static void main(String[] args) throws Exception {
        // boot has to come before openList and every other host call.
        ExptHost.boot();
        ListView list = ExptHost.openList();
        System.out.println("List " + ExptHost.LIST + ": " + list.getBillList().getRows().size() + " bills");

        System.out.println("== X1 confirm: the dialog's text");
        FormView confirm = ExptHost.openConfirm(list, "Filter", "List", null);
        System.out.println(ExptHost.content(confirm));
        // Each refusal gets a fresh confirm dialog: the two right cases set flags on its show
        // parameter, the permission case a system property.
        for (String refusal : new String[] {"data right cancelled", "function right cancelled", "no export permission"}) {
            FormView c = ExptHost.openConfirm(list, "Filter", "List", null);
            if (refusal.startsWith("data")) {
                c.getFormShowParameter().setCancelDataRight(true);
            } else if (refusal.startsWith("function")) {
                c.getFormShowParameter().setCancelRight(1);
            } else {
                System.setProperty("kd.stub.deniedPermItems", ExptHost.EXPORT_PERM_ITEM);
            }
            FormView opened = ExptHost.ok(list, c);
            // Cleared right after OK so the denied item does not reach later confirms.
            System.clearProperty("kd.stub.deniedPermItems");
            System.out.println(refusal + ": " + c.getMessages() + ", opened " + opened);
        }
        System.out.println("== X1 encrypted entity: the password form first");
        // With a password registered for the bill, start returns the password form instead of the
        // progress dialog; it is removed again below so later exports skip that form.
        kd.bos.param.ParameterReader.loadPublicParameterFromCache().put(ExportUtil.PARAM_ENTITY_PWD, java.util.Map.of(ExptHost.BILL, "123456"));
        FormView pwd = start(list, "Filter", null);
        pwd.getModel().setValue("password", "000");
        pwd.click("btnok");
        System.out.println(pwd.getFormId() + ", wrong password: " + pwd.getMessages());
        pwd.getModel().setValue("password", "123456");
        pwd.click("btnok");
        // After the right password, the next dialog is shown on the list, not on the password
        // form, so it is fetched from the list.
        FormView afterPwd = list.getLastShownView();
        ExptHost.run(afterPwd);
        System.out.println("right password: " + afterPwd.getFormId() + " " + afterPwd.getLabelText("maintitle"));
        kd.bos.param.ParameterReader.loadPublicParameterFromCache().remove(ExportUtil.PARAM_ENTITY_PWD);

        System.out.println("== X2 export type Filter, all rows");
        FormView c2 = ExptHost.openConfirm(list, "Filter", "List", null);
        FormView progress = ExptHost.ok(list, c2);
        System.out.println("opened " + progress.getFormId() + " on the list; confirm closed " + c2.isClosed());
        List<String> labels = ExptHost.run(progress);
        ExptHost.print("labels:", labels);
        printRows(ExptHost.downloaded(progress));
        System.out.println("== X2 export type Filter, the list filtered to level 中级");
        // The list's filter is set to level "2" for one export, and setConditions() with no
        // arguments clears it so later exports see every bill.
        FilterContainer filter = list.getControl("filtercontainerap");
        filter.setConditions(new QFilter("level", "=", "2"));
        printRows(export(list, "Filter", null));
        filter.setConditions();
        System.out.println("== X2 export type Select, rows 1, 3 and 5 selected");
        // Indexes are zero-based: 0, 2 and 4 are rows 1, 3 and 5.
        list.selectListRows(0, 2, 4);
        printRows(export(list, "Select", null));
        list.getBillList().clearSelection();

        System.out.println("== X4 history and download again (the dialog of the first Filter export)");
        // Uses the dialog of the first Filter export, still held in progress; the history opens as
        // a list, hence the casts.
        progress.click("showhistory");
        FormView history = progress.getLastShownView();
        System.out.println("opened " + progress.getShownForms().get(0).getFormId() + " over "
            + ((kd.bos.list.ListShowParameter) progress.getShownForms().get(0)).getBillFormId() + " as "
            + progress.getShownForms().get(0).getOpenStyle().getShowType());
        ((ListView) history).getBillList().getRows().forEach(r -> System.out.println("  task " + r.getString("number") + " "
            + r.getString("name") + " " + r.getString("status") + " " + r.get("billcount")));
        // Counting downloads before and after the file-name link shows that the click adds a
        // download.
        int before = progress.getDownloads().size();
        progress.click("exportfilename");
        System.out.println("file-name link: downloads " + before + " -> " + progress.getDownloads().size() + ", rows "
            + (ExptHost.downloaded(progress).size() - 1));

        // 300 ms in each batch's afterQueryData and beforeWriteData keeps the export running while
        // the buttons below are clicked; slow names only the tracing plug-in.
        TraceExportPlugin.delayMillis = 300;
        String slow = TraceExportPlugin.class.getName();
        System.out.println("== X4 terminate (btncancel, Yes), then terminate again");
        FormView p1 = start(list, "Filter", slow);
        // Advances the progress bar once before the terminate request.
        p1.tickProgress("progressbarap");
        p1.click("btncancel");
        p1.answerConfirm(MessageBoxResult.Yes);
        System.out.println("list: " + list.getMessages() + ", dialog closed " + p1.isClosed());
        // A second terminate on the closed dialog prints what it is told.
        p1.click("btncancel");
        System.out.println("again: " + p1.getMessages());
        // Waits for the terminated task's result so it does not overlap the next export.
        awaitEnd(p1);

        System.out.println("== X4 to background (tobackgroud, Yes), the export ends");
        FormView p2 = start(list, "Filter", slow);
        p2.click("tobackgroud");
        p2.answerConfirm(MessageBoxResult.Yes);
        // The task id is read before the wait, to look up and later click the background entry.
        String taskId = p2.getPageCache().get("export_taskPKid");
        System.out.println("dialog closed " + p2.isClosed() + ", background entry " + (GlobalTaskCenter.getEntry(taskId) != null));
        int listDownloads = list.getDownloads().size();
        // In the background, the result is downloaded on the list, so its download count is polled
        // for up to about 20 seconds.
        for (int i = 0; i < 400 && list.getDownloads().size() == listDownloads; i++) {
            Thread.sleep(50);
        }
        System.out.println("ExportCallBack downloaded on the list: rows " + (ExptHost.downloaded(list).size() - 1));
        GlobalTaskCenter.click(taskId);
        System.out.println("entry clicked: list downloads " + list.getDownloads().size());

        System.out.println("== X4 closing while running");
        FormView p3 = start(list, "Filter", slow);
        // Closing a running dialog asks first; the printed state shows whether it closed before
        // the answer.
        p3.close();
        System.out.println("closed " + p3.isClosed() + ", asked: " + p3.getMessages());
        p3.answerConfirm(MessageBoxResult.Cancel);
        System.out.println("answered 终止: closed " + p3.isClosed());
        awaitEnd(p3);
        TraceExportPlugin.delayMillis = 0;

        System.out.println("== X5 export plug-ins " + DEMO_PLUGINS);
        // Cleared so the printed events come only from this run. The LinkedHashSet below drops
        // repeats from per-batch events and keeps first-seen order.
        TraceExportPlugin.EVENTS.clear();
        FormView c5 = ExptHost.openConfirm(list, "Filter", "List", DEMO_PLUGINS);
        System.out.println(ExptHost.content(c5));
        FormView p5 = ExptHost.ok(list, c5);
        ExptHost.run(p5);
        printRows(ExptHost.downloaded(p5));
        System.out.println("events: " + new LinkedHashSet<>(TraceExportPlugin.EVENTS));
        System.exit(0);
    }
}
