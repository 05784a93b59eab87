/*
 * Exports the sample bill by template from its list page. It seeds line records and four
 * templates, prints what the selection list offers, and exports by the SE, MESS and MEMS
 * templates. It then assigns those three away so only the full one is offered, and repeats
 * terminate, background and the plug-in run on the template path. selection presses OK on a
 * confirm dialog in Tpl mode to get the template list; choose picks a row by template number and
 * confirms; export chains both, runs the progress dialog and returns the downloaded workbook.
 * Seeded records persist in DataStore for the whole run, and the slow plug-in shares its static
 * delay with ListExportExample.
 */
package kd.hr.expt.examples;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

import kd.bos.data.DataStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.hrmp.hies.entry.examples.Host;
import kd.hrmp.hies.entry.examples.SampleTemplates;

/**
 * The export by template (X3; X5 template part) from the list page of the sample bill: the SE, MESS, MEMS and full
 * templates of hiex_bill (MESS and MEMS with its lines hiex_billline, linked by billnumber = the bill's number):
 * mvn -o -q -pl examples exec:java -Dexec.mainClass=kd.hr.expt.examples.TplExportExample
 */
public final class TplExportExample {
    /**
     * Line records stored next to the bills and linked to them through billnumber.
     */
    public static final String LINE = "hiex_billline";
    static final String[] BILL_FIELDS = {"number", "name", "level", "active", "bizdate", "post"};
    static final String[] LINE_FIELDS = {"billnumber", "linename", "qty"};
    /**
     * One relation row: the line entity, its link field and the bill field it must equal.
     */
    static final String[][] RELATION = {{LINE, LINE + ".billnumber", ExptHost.BILL + ".number"}};

    private TplExportExample() {
    }

    /** Saves two lines for each of the first three bills and the four export templates; returns them by number. */
    public static Map<String, DynamicObject> seed() {
        // Six lines in all, two per bill: String.format("NO%03d", i) zero-pads, so i = 2 gives
        // "NO002". qty = i * 10 + j, so i = 2, j = 1 gives 21.
        for (int i = 1; i <= 3; i++) {
            for (int j = 1; j <= 2; j++) {
                Map<String, Object> line = new LinkedHashMap<>();
                line.put("billnumber", String.format("NO%03d", i));
                line.put("linename", "行" + i + "-" + j);
                line.put("qty", i * 10 + j);
                DataStore.get().insert(LINE, line);
            }
        }
        Map<String, DynamicObject> tpls = new LinkedHashMap<>();
        // SE and full get an empty relation and bill fields only; MESS and MEMS get RELATION and
        // both entities. full differs from SE only in its fourth argument.
        tpls.put("SE", SampleTemplates.save("EXPT_SE", "EXPT", "SE", "normal", new String[0][], entities(false)));
        tpls.put("MESS", SampleTemplates.save("EXPT_MESS", "EXPT", "MESS", "normal", RELATION, entities(true)));
        tpls.put("MEMS", SampleTemplates.save("EXPT_MEMS", "EXPT", "MEMS", "normal", RELATION, entities(true)));
        tpls.put("full", SampleTemplates.save("EXPT_FULL", "EXPT", "SE", "full", new String[0][], entities(false)));
        return tpls;
    }

    /**
     * LinkedHashMap keeps the bill entity first and the line entity second.
     */
    private static Map<String, String[]> entities(boolean withLines) {
        Map<String, String[]> m = new LinkedHashMap<>();
        m.put(ExptHost.BILL, BILL_FIELDS);
        if (withLines) {
            m.put(LINE, LINE_FIELDS);
        }
        return m;
    }

    /** X3: OK on the confirm dialog with exportModle Tpl; returns the template selection list. */
    public static ListView selection(ListView list, String exportType, String plugins) {
        // The cast assumes OK in Tpl mode opens a list view; any other form would throw
        // ClassCastException.
        return (ListView) ExptHost.ok(list, ExptHost.openConfirm(list, exportType, "Tpl", plugins));
    }

    /** The template numbers the selection list offers. */
    public static List<String> offered(ListView selection) {
        List<String> numbers = new ArrayList<>();
        selection.getBillList().getRows().forEach(r -> numbers.add(r.getString("number")));
        return numbers;
    }

    /** X3: the user chooses the template in the selection list; returns the progress dialog it opened. */
    public static FormView choose(ListView list, ListView selection, String number) {
        // The number must be among the offered rows, or indexOf gives -1.
        selection.selectListRows(offered(selection).indexOf(number));
        selection.click("btnok");
        // The progress dialog appears on the export list, not on the selection list.
        return list.getLastShownView();
    }

    /** X3: exports by the template and returns the downloaded workbook. */
    public static Workbook export(ListView list, String number, String plugins) throws InterruptedException {
        // The export type is always Filter here; main builds the Select case by hand.
        FormView progress = choose(list, selection(list, "Filter", plugins), number);
        List<String> labels = ExptHost.run(progress);
        System.out.println("labels: " + labels.get(labels.size() - 1));
        return Host.lastDownload(progress);
    }

    /**
     * Per sheet it prints rows 0 to 11 and the last, each with its index, with one "..." between;
     * with 13 rows, i = 12 is the last and printed, so no "..." appears.
     */
    static void printSheets(Workbook wb) {
        for (Sheet sheet : wb) {
            List<List<String>> rows = Host.texts(sheet);
            System.out.println("sheet " + sheet.getSheetName() + " (" + rows.size() + " rows):");
            for (int i = 0; i < rows.size(); i++) {
                if (i < 12 || i == rows.size() - 1) {
                    System.out.println("  " + i + " " + rows.get(i));
                } else if (i == 12) {
                    System.out.println("  ...");
                }
            }
        }
    }

    public static void main(String[] args) throws Exception {
        ExptHost.boot();
        Map<String, DynamicObject> tpls = seed();
        ListView list = ExptHost.openList();
        // This selection list is opened only to print its offer, then closed.
        ListView selection = selection(list, "Filter", null);
        System.out.println("== X3 the selection list " + selection.getFormId() + " offers " + offered(selection));
        selection.close();
        for (String type : new String[] {"SE", "MESS", "MEMS"}) {
            System.out.println("== X3 export by the " + type + " template");
            printSheets(export(list, tpls.get(type).getString("number"), null));
        }
        System.out.println("== X3 export by the full template (the user's templates assigned away: only it is offered)");
        // Setting allocationpolicy to "1" on the SE, MESS and MEMS records and saving is what
        // leaves EXPT_FULL as the only offer.
        for (String type : new String[] {"SE", "MESS", "MEMS"}) {
            DynamicObject tpl = DataStore.get().find("hies_diaetplconf", tpls.get(type).getPkValue());
            tpl.set("allocationpolicy", "1");
            DataStore.get().save(tpl);
        }
        System.out.println("offered " + offered(selection(list, "Filter", null)));
        printSheets(export(list, "EXPT_FULL", null));
        System.out.println("== X3 export type Select by the full template, bills 2 and 4 selected");
        // Zero-based indexes 1 and 3 are bills 2 and 4; the selection is cleared after so later
        // Filter runs start without it.
        list.selectListRows(1, 3);
        FormView progress = choose(list, selection(list, "Select", null), "EXPT_FULL");
        ExptHost.run(progress);
        printSheets(Host.lastDownload(progress));
        list.getBillList().clearSelection();

        System.out.println("== X3 terminate and background by template");
        // Delay as in ListExportExample, so terminate and background act on a running export.
        TraceExportPlugin.delayMillis = 300;
        FormView p1 = choose(list, selection(list, "Filter", TraceExportPlugin.class.getName()), "EXPT_FULL");
        p1.click("btncancel");
        p1.answerConfirm(MessageBoxResult.Yes);
        System.out.println("list: " + list.getMessages() + ", dialog closed " + p1.isClosed());
        FormView p2 = choose(list, selection(list, "Filter", TraceExportPlugin.class.getName()), "EXPT_FULL");
        p2.click("tobackgroud");
        p2.answerConfirm(MessageBoxResult.Yes);
        int downloads = list.getDownloads().size();
        // Waits up to about 20 seconds for the background export's download on the list.
        for (int i = 0; i < 400 && list.getDownloads().size() == downloads; i++) {
            Thread.sleep(50);
        }
        System.out.println("dialog closed " + p2.isClosed() + "; ExportCallBack downloaded on the list: "
            + (Host.texts(Host.lastDownload(list).getSheetAt(0)).size() - 6) + " bills");
        TraceExportPlugin.delayMillis = 0;

        System.out.println("== X5 afterQueryData: " + ListExportExample.DEMO_PLUGINS);
        // Cleared so only this run's events print; reused plug-in list from ListExportExample.
        TraceExportPlugin.EVENTS.clear();
        printSheets(export(list, "EXPT_FULL", ListExportExample.DEMO_PLUGINS));
        System.out.println("events: " + new java.util.LinkedHashSet<>(TraceExportPlugin.EVENTS));
        System.exit(0);
    }
}
