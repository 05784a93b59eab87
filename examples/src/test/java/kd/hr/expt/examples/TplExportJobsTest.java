/*
 * Exports the list page by export template, with the host booted, templates seeded by
 * TplExportExample.seed and the list opened before each test. A test either picks a type on the
 * selection page and runs the progress page, or calls TplExportExample.export for the whole
 * workbook, then reads sheets as text rows. The cases check the three template types offered and
 * the sheet layout each writes, and that the demo plug-ins rewrite bills after they are queried.
 */
package kd.hr.expt.examples;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.apache.poi.ss.usermodel.Workbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.hrmp.hies.entry.examples.Host;

/** The export by template jobs X3 and X5 (template part) driven from the list page as TplExportExample does. */
class TplExportJobsTest {
    private ListView list;

    @BeforeEach
    void openList() {
        ExptHost.boot();
        TplExportExample.seed();
        list = ExptHost.openList();
    }

    /**
     * Sheet i of the workbook as rows of cell text, via Host.texts.
     */
    private static List<List<String>> sheet(Workbook wb, int i) {
        return Host.texts(wb.getSheetAt(i));
    }

    @Test
    void x3ExportsByEachTemplateType() throws InterruptedException {
        ListView selection = TplExportExample.selection(list, "Filter", null);
        assertEquals("hies_expttplselectbyexpt", selection.getFormId());
        assertEquals(List.of("EXPT_SE", "EXPT_MESS", "EXPT_MEMS"), TplExportExample.offered(selection));
        // EXPT_SE writes one sheet: six heading rows with field numbers on row 3, then 60 data
        // rows, 66 in all; row 6 is bill NO001.
        FormView progress = TplExportExample.choose(list, selection, "EXPT_SE");
        assertTrue(ExptHost.run(progress).toString().contains("引出成功，总计60条数据"));
        List<List<String>> se = sheet(Host.lastDownload(progress), 0);
        assertEquals("样例单据#hiex_bill", se.get(0).get(0));
        assertEquals(List.of("number", "name", "level", "active", "bizdate", "post.number", "post.name"), se.get(3));
        assertEquals(List.of("NO001", "员工1", "中级", "否", "2024-03-02", "J002", "经理"), se.get(6));
        assertEquals(66, se.size());

        // EXPT_MESS puts entry lines on the same sheet: the first line of a bill carries its head
        // fields, later lines leave them blank, and NO002 starts at row 8.
        List<List<String>> mess = sheet(TplExportExample.export(list, "EXPT_MESS", null), 0);
        assertEquals(List.of("NO001", "员工1", "中级", "否", "2024-03-02", "J002", "经理", "NO001", "行1-1", "11"), mess.get(6));
        assertEquals(List.of("", "", "", "", "", "", "", "NO001", "行1-2", "12"), mess.get(7));
        assertEquals("NO002", mess.get(8).get(0));

        // EXPT_MEMS moves entry lines to a second sheet while sheet 0 keeps its 66 rows; row 11 of
        // sheet 1 is the second line of NO003.
        Workbook mems = TplExportExample.export(list, "EXPT_MEMS", null);
        assertEquals(2, mems.getNumberOfSheets());
        assertEquals(66, sheet(mems, 0).size());
        assertEquals(List.of("NO003", "行3-2", "32"), sheet(mems, 1).get(11));
    }

    @Test
    void x5AfterQueryDataChangesTheBills() throws InterruptedException {
        // Emptied so the contains check sees only this export's events.
        TraceExportPlugin.EVENTS.clear();
        List<List<String>> rows = sheet(TplExportExample.export(list, "EXPT_SE", ListExportExample.DEMO_PLUGINS), 0);
        assertEquals("NO001_777", rows.get(6).get(0));
        assertTrue(TraceExportPlugin.EVENTS.contains("afterQueryData"));
    }
}
