/*
 * Runs the entry import dialog of a sample bill from end to end and prints what each step leaves
 * behind. `main` opens the bill through `Host`, then opens one dialog for the template (E1), the
 * upload checks (E2), the import (E3) and the error report (E5). It then opens a second dialog to
 * stop a large import (E4) and a third with plug-ins (E7). Every dialog is opened on the same bill
 * `FormView`, so each printout of its entry rows shows what the earlier imports wrote. The static
 * `TracePlugin.EVENTS` list is cleared just before E7, so the events printed at the end belong to
 * that run alone.
 */
package kd.hrmp.hies.entry.examples;

import java.util.ArrayList;
import java.util.List;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

import kd.bos.form.MessageBoxResult;
import kd.bos.mvc.form.FormView;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hies.common.constant.ImportCacheKeyType;
import kd.hr.hies.common.util.MethodUtil;
import kd.hrmp.hies.entry.formplugin.plugindemo.AfterBackFillDataEventPlugin;
import kd.hrmp.hies.entry.formplugin.plugindemo.GenF7SheetPlugin;

/**
 * The entry import dialog opened from a bill (E1 template, E2 upload check, E3 import, E5 error report, E4 stop,
 * E7 plug-ins): mvn -o -q -pl examples exec:java -Dexec.mainClass=kd.hrmp.hies.entry.examples.ImportExample
 */
public final class ImportExample {
    /**
     * Comma-joined plug-in class names, passed as the second argument of `Host.openImport` for E7
     * only; the other dialogs get null.
     */
    public static final String DEMO_PLUGINS = AfterBackFillDataEventPlugin.class.getName() + ","
        + GenF7SheetPlugin.class.getName() + "," + TracePlugin.class.getName();
    /**
     * Result labels read after E3, in the order success, fail, total.
     */
    static final String[] RESULT_LABELS = {"lblsuccesscount2", "lblfailcount2", "lbtotalcount2"};

    private ImportExample() {
    }

    /** E1: the user clicks the template button; the downloaded workbook. */
    public static Workbook downloadTemplate(FormView dialog) {
        dialog.click("btndowntpl");
        return Host.lastDownload(dialog);
    }

    /** E3's rows: two new rows, one that updates the bill's first row by its id, three bad ones. */
    public static Object[][] rows(FormView bill) {
        // The first entry row's id lets the third row below update that row through the
        // `entryentity_id` key instead of adding one; this throws if the bill's entry is empty.
        Object firstId = bill.getModel().getEntryEntity(Host.ENTRY).get(0).getPkValue();
        // Each row is a flat list of alternating field key and cell value. Values mix types on
        // purpose: an integer, a double, a string decimal, and dates written with dashes and with
        // slashes. Jobs take the form number##name. The last three rows are the bad ones: job
        // J999, no textfield, and combo value 丙等.
        return new Object[][] {
            {"textfield", "赵六", "integerfield", 12, "decimalfield", 7.5, "datefield", "2024-05-06", "combofield", "乙等",
                "booleanfield", "是", "job", "J001##工程师"},
            {"textfield", "钱七", "integerfield", 3, "decimalfield", "1234.56", "datefield", "2024/06/30", "combofield", "甲等",
                "booleanfield", "否", "job", "J003##顾问"},
            {"entryentity_id", String.valueOf(firstId), "textfield", "张三改", "integerfield", 6, "decimalfield", 13,
                "datefield", "2024-01-16", "combofield", "乙等", "booleanfield", "是", "job", "J002##经理"},
            {"textfield", "孙八", "integerfield", 2, "job", "J999##未知"},
            {"integerfield", 4, "combofield", "甲等", "job", "J001##工程师"},
            {"textfield", "周九", "combofield", "丙等", "job", "J001##工程师"}};
    }

    /** E2: the user uploads a workbook to the dialog's attachment panel. */
    public static void upload(FormView dialog, Workbook wb, String name) {
        dialog.upload("fileupload", Host.uploadable(wb, name));
    }

    /** E3: the user clicks start; the page polls until the bar stops. */
    public static void start(FormView dialog) throws InterruptedException {
        dialog.click("btnstart");
        // Gives the progress bar up to 60 000 ms to stop.
        Host.poll(dialog, "progressbarap", 60_000);
    }

    /** E4: starts an import of many rows, clicks stop once the task runs, and polls until the bar stops. */
    public static void startAndStop(FormView dialog, Workbook tpl) throws InterruptedException {
        // 3000 rows keep the task busy long enough for the stop click to land while it runs.
        List<Object[]> many = new ArrayList<>();
        for (int i = 0; i < 3000; i++) {
            many.add(new Object[] {"textfield", "行" + i, "integerfield", i, "job", "J001##工程师"});
        }
        Host.fill(tpl, many.toArray(new Object[0][]));
        upload(dialog, tpl, "many.xlsx");
        dialog.click("btnstart");
        // The task id is read from the page cache only after the start click, and it is turned
        // into the cache key of that task's status.
        String status = MethodUtil.getTaskCachePath(dialog.getPageCache().get("import_taskPKid"), ImportCacheKeyType.IMPORT, "status");
        long until = System.currentTimeMillis() + 30_000;
        // Busy-waits in 2 ms steps until the `hies` app cache reports `run`; after 30 s it clicks
        // stop anyway.
        while (!"run".equals(HRAppCache.get("hies").get(status, String.class)) && System.currentTimeMillis() < until) {
            Thread.sleep(2);
        }
        dialog.click("btnstop");
        Host.poll(dialog, "progressbarap", 60_000);
    }

    /** E5: the user clicks the error report button, again while the page says the report is still being written; the downloaded workbook. */
    public static Workbook downloadErrors(FormView dialog) throws InterruptedException {
        // Counting downloads first lets the loop detect a new one; it clicks every 20 ms for up to
        // 30 s and then returns the last download, new or not.
        int before = dialog.getDownloads().size();
        for (long until = System.currentTimeMillis() + 30_000; System.currentTimeMillis() < until; Thread.sleep(20)) {
            dialog.click("btndownerror");
            if (dialog.getDownloads().size() > before) {
                break;
            }
        }
        return Host.lastDownload(dialog);
    }

    public static void main(String[] args) throws Exception {
        Host.boot();
        FormView bill = Host.openBill();
        System.out.println("Bill entry rows: " + Host.entryRows(bill));

        System.out.println("== E1 download template (btndowntpl)");
        // A null plug-in list opens the dialog without the demo plug-ins.
        FormView dialog = Host.openImport(bill, null);
        Workbook tpl = downloadTemplate(dialog);
        for (Sheet s : tpl) {
            // For each sheet, prints its name, whether it is hidden, its cell texts, and each list
            // validation's first range with its formula.
            System.out.println("sheet " + s.getSheetName() + (tpl.isSheetHidden(tpl.getSheetIndex(s)) ? " (hidden)" : ""));
            Host.texts(s).forEach(r -> System.out.println("  " + r));
            s.getDataValidations().forEach(v -> System.out.println("  list validation " + v.getRegions().getCellRangeAddress(0)
                .formatAsString() + " <- " + v.getValidationConstraint().getFormula1()));
        }

        System.out.println("== E2 upload a file whose A1 names another form");
        // Fills another copy of the dialog's last download and renames its form in A1, so the
        // upload check meets a file for another form; the confirm is answered Yes.
        Workbook other = Host.lastDownload(dialog);
        Host.fill(other, rows(bill));
        Host.nameOtherForm(other);
        upload(dialog, other, "other.xlsx");
        System.out.println("messages: " + dialog.getMessages() + "; state " + dialog.getPageCache().get("currentStatus"));
        dialog.answerConfirm(MessageBoxResult.Yes);
        System.out.println("== E2 upload the filled template");
        // Rows are rebuilt from the bill's current first-row id before the real upload.
        Host.fill(tpl, rows(bill));
        upload(dialog, tpl, "filled.xlsx");
        System.out.println("state " + dialog.getPageCache().get("currentStatus") + ", btnstart visible "
            + dialog.getVisible().get("btnstart") + ", rows " + dialog.getModel().getValue("totalrow"));

        System.out.println("== E3 import (btnstart)");
        start(dialog);
        System.out.println("state " + dialog.getPageCache().get("currentStatus") + ", " + Host.labels(dialog, RESULT_LABELS));
        // Shows the bill entries after the import: the new rows, plus the first row changed by id.
        Host.entryRows(bill).forEach(r -> System.out.println("  " + r));

        System.out.println("== E5 error report (btndownerror)");
        Host.print("rows:", Host.texts(downloadErrors(dialog).getSheetAt(0)));

        System.out.println("== E4 stop a running import (btnstop)");
        // E4 uses a fresh dialog because the first one has already finished its import.
        FormView big = Host.openImport(bill, null);
        startAndStop(big, downloadTemplate(big));
        System.out.println("state " + big.getPageCache().get("currentStatus") + ", messages " + big.getMessages() + ", "
            + Host.labels(big, "lbtotalcount1", "lblterminatorcount", "lblsuccesscount2"));

        System.out.println("== E7 plug-ins " + DEMO_PLUGINS);
        TracePlugin.EVENTS.clear();
        FormView withPlugins = Host.openImport(bill, DEMO_PLUGINS);
        Workbook tpl7 = downloadTemplate(withPlugins);
        tpl7.forEach(s -> System.out.println("sheet " + s.getSheetName()));
        // Writes only the first new row, so the plug-in run imports a single row.
        Host.fill(tpl7, rows(bill)[0]);
        upload(withPlugins, tpl7, "plugins.xlsx");
        start(withPlugins);
        Host.entryRows(bill).forEach(r -> System.out.println("  " + r));
        System.out.println("events: " + TracePlugin.EVENTS);
    }
}
