package kd.hrmp.hies.entry.examples;

import org.apache.poi.ss.usermodel.Workbook;

import kd.bos.mvc.form.FormView;
import kd.hrmp.hies.entry.formplugin.plugindemo.GenF7SheetPlugin;

/**
 * The entry export dialog opened from a bill (E6; E7 with export plug-ins):
 * mvn -o -q -pl examples exec:java -Dexec.mainClass=kd.hrmp.hies.entry.examples.ExportExample
 */
public final class ExportExample {
    public static final String DEMO_PLUGINS = GenF7SheetPlugin.class.getName() + "," + TracePlugin.class.getName();

    private ExportExample() {
    }

    /** E6: opens the export dialog from the bill, polls until its bar stops; the downloaded workbook. */
    public static Workbook export(FormView bill, String plugins) throws InterruptedException {
        FormView dialog = Host.openExport(bill, plugins);
        Host.poll(dialog, "progressbarap", 60_000);
        System.out.println(Host.labels(dialog, "maintitle", "progress", "remainingtime", "exportfilename"));
        return Host.lastDownload(dialog);
    }

    /** E6: opens the export dialog and clicks cancel; the page polls until the dialog has closed. */
    public static FormView cancel(FormView bill) throws InterruptedException {
        FormView dialog = Host.openExport(bill, null);
        dialog.click("btncancel");
        Host.poll(dialog, "progressbarap", 10_000);
        return dialog;
    }

    public static void main(String[] args) throws Exception {
        Host.boot();
        FormView bill = Host.openBill();
        System.out.println("Bill entry rows: " + Host.entryRows(bill));
        System.out.println("== E6 export all rows");
        Host.print("rows:", Host.texts(export(bill, null).getSheetAt(0)));
        System.out.println("== E6 export the rows selected in the grid (1st and 3rd)");
        bill.selectRows(Host.ENTRY, 0, 2);
        Host.print("rows:", Host.texts(export(bill, null).getSheetAt(0)));
        bill.selectRows(Host.ENTRY);
        System.out.println("== E6 cancel (btncancel)");
        FormView cancelled = cancel(bill);
        System.out.println("closed " + cancelled.isClosed() + ", messages " + cancelled.getMessages() + ", downloads "
            + cancelled.getDownloads());
        System.out.println("== E7 export plug-ins " + DEMO_PLUGINS);
        TracePlugin.EVENTS.clear();
        export(bill, DEMO_PLUGINS).forEach(s -> System.out.println("sheet " + s.getSheetName()));
        System.out.println("events: " + TracePlugin.EVENTS);
    }
}
