/*
 * Drives import into and export out of the entry of a bill opened on a freshly booted Host,
 * through ImportExample and ExportExample. An import follows a fixed order: open the dialog,
 * download its template, fill rows, upload, start, then read the dialog's status from the page
 * cache, its result labels and the bill's entry rows. The cases cover the template layout with its
 * hidden choice sheet, the template check on upload, updating and appending rows, stopping, the
 * error report, entry export with and without a selection, and customer plug-ins named as a
 * comma-separated class list, including two declared here.
 */
package kd.hrmp.hies.entry.examples;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.apache.poi.ss.usermodel.Workbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hrmp.hies.entry.common.plugin.impt.AfterInitContextArgs;
import kd.hrmp.hies.entry.common.plugin.impt.BeforeQueryRefBdEventArgs;
import kd.hrmp.hies.entry.common.plugin.impt.HREntryImportPlugin;

/** The entry jobs E1-E7 driven from the bill's page as the examples do. */
class EntryJobsTest {
    /**
     * The bill page; each test imports into or exports from its entry.
     */
    private FormView bill;

    @BeforeEach
    void openBill() {
        Host.boot();
        bill = Host.openBill();
    }

    /**
     * Runs the whole import cycle; plugins is a comma-separated class list or null, rows go to
     * Host.fill, and the dialog comes back after start.
     */
    private FormView imported(String plugins, Object[]... rows) throws InterruptedException {
        FormView dialog = Host.openImport(bill, plugins);
        Workbook tpl = ImportExample.downloadTemplate(dialog);
        Host.fill(tpl, rows);
        ImportExample.upload(dialog, tpl, "filled.xlsx");
        ImportExample.start(dialog);
        return dialog;
    }

    /**
     * The dialog's status in the page cache; the values seen here are init, upload, finished and
     * terminator.
     */
    private static String state(FormView dialog) {
        return dialog.getPageCache().get("currentStatus");
    }

    @Test
    void e1TemplateHasHeaderRowsAndChoiceLists() {
        Workbook wb = ImportExample.downloadTemplate(Host.openImport(bill, null));
        List<List<String>> t = Host.texts(wb.getSheetAt(0));
        // Row 0 names the entity, row 1 the entry, row 3 holds field numbers and row 4 captions,
        // with * before the must-input text field.
        assertEquals("样例单据 # hiex_bill", t.get(0).get(0));
        assertEquals("明细#entryentity", t.get(1).get(0));
        assertEquals(List.of("entryentity_id", "textfield", "integerfield", "decimalfield", "datefield", "combofield",
            "booleanfield", "job"), t.get(3));
        assertEquals("*文本", t.get(4).get(1));
        // The choice sheet is named after the first sheet plus DDM and is hidden, while the first
        // sheet carries three data validations.
        int ddm = wb.getSheetIndex(wb.getSheetName(0) + "DDM");
        assertTrue(wb.isSheetHidden(ddm));
        String choices = Host.texts(wb.getSheetAt(ddm)).toString();
        assertTrue(choices.contains("J001##工程师") && choices.contains("乙等") && choices.contains("否"), choices);
        assertEquals(3, wb.getSheetAt(0).getDataValidations().size());
    }

    @Test
    void e2UploadChecksTheTemplate() {
        FormView dialog = Host.openImport(bill, null);
        Workbook other = ImportExample.downloadTemplate(dialog);
        Host.fill(other, ImportExample.rows(bill));
        // Renamed to another form, the workbook fails the entity check on upload and the status
        // stays init.
        Host.nameOtherForm(other);
        ImportExample.upload(dialog, other, "other.xlsx");
        assertTrue(dialog.getMessages().toString().contains("数据模板校验异常。\n工作表“明细”第1行：模板的实体与当前页面的实体不一致：hiex_other。"),
            dialog.getMessages().toString());
        assertEquals("init", state(dialog));
        // The last downloaded template is filled again, and this upload moves the status to upload
        // and shows the start button.
        Workbook good = Host.lastDownload(dialog);
        Host.fill(good, ImportExample.rows(bill));
        ImportExample.upload(dialog, good, "good.xlsx");
        assertEquals("upload", state(dialog));
        assertEquals(Boolean.TRUE, dialog.getVisible().get("btnstart"));
    }

    @Test
    void e3ImportsGoodRowsIntoTheEntry() throws InterruptedException {
        // Taken before import to show that the first entry row is updated in place and keeps its
        // id.
        Object firstId = bill.getModel().getEntryEntity(Host.ENTRY).get(0).getPkValue();
        FormView dialog = imported(null, ImportExample.rows(bill));
        assertEquals("finished", state(dialog));
        // The regex strips every key of lowercase letters or digits with its =, leaving the three
        // label values, here 3 3 6.
        assertEquals("3 3 6", Host.labels(dialog, ImportExample.RESULT_LABELS).replaceAll("[a-z0-9]+=", ""));
        assertEquals(List.of("[" + firstId + ", 张三改, 6, 13.00, 2024-01-16, B, true, J002]",
            "[" + bill.getModel().getEntryEntity(Host.ENTRY).get(1).getPkValue() + ", 李四, 8, 3.20, 2024-03-01, B, false, J002]",
            "[" + bill.getModel().getEntryEntity(Host.ENTRY).get(2).getPkValue() + ", 王五, 1, 100.00, 2023-12-31, A, true, J003]"),
            Host.entryRows(bill).subList(0, 3));
        // Five rows: three updated in place, then two appended, checked by their endings since
        // their ids are new.
        List<String> rows = Host.entryRows(bill);
        assertEquals(5, rows.size());
        assertTrue(rows.get(3).endsWith("赵六, 12, 7.50, 2024-05-06, B, true, J001]"), rows.get(3));
        assertTrue(rows.get(4).endsWith("钱七, 3, 1234.56, 2024-06-30, A, false, J003]"), rows.get(4));
    }

    @Test
    void e4StopEndsInTerminatedState() throws InterruptedException {
        FormView dialog = Host.openImport(bill, null);
        // Stopped during the run, the import ends in terminator and the entry count stays below
        // 3003.
        ImportExample.startAndStop(dialog, ImportExample.downloadTemplate(dialog));
        assertEquals("terminator", state(dialog));
        assertTrue(Host.entryRows(bill).size() < 3003);
    }

    @Test
    void e5ErrorReportHoldsOnlyFailedRows() throws InterruptedException {
        // The report holds 8 rows: five heading rows, with row 4 titling the result column, then
        // only the 3 failed rows.
        List<List<String>> t = Host.texts(ImportExample.downloadErrors(imported(null, ImportExample.rows(bill))).getSheetAt(0));
        assertEquals(8, t.size());
        assertEquals("引入结果", t.get(4).get(0));
        assertEquals(List.of("孙八", "", "周九"), List.of(t.get(5).get(2), t.get(6).get(2), t.get(7).get(2)));
        // Column 0 of each failed row must hold text, the result for that row.
        for (List<String> r : t.subList(5, 8)) {
            assertFalse(r.get(0).isBlank(), r.toString());
        }
    }

    @Test
    void e6ExportsEntryRowsAsTheTemplateShowsThem() throws InterruptedException {
        // A full export is five heading rows plus three entry rows; base data is written as
        // number##name.
        List<List<String>> all = Host.texts(ExportExample.export(bill, null).getSheetAt(0));
        assertEquals(8, all.size());
        assertEquals(List.of("张三", "5", "12.50", "2024-01-15", "甲等", "是", "J001##工程师"), all.get(5).subList(1, 8));
        // Only selected rows 0 and 2 are written, giving 7 rows.
        bill.selectRows(Host.ENTRY, 0, 2);
        List<List<String>> sel = Host.texts(ExportExample.export(bill, null).getSheetAt(0));
        assertEquals(List.of("张三", "王五"), List.of(sel.get(5).get(1), sel.get(6).get(1)));
        assertEquals(7, sel.size());
        // No indexes clears the selection; cancel then closes the page without any download.
        bill.selectRows(Host.ENTRY);
        FormView cancelled = ExportExample.cancel(bill);
        assertTrue(cancelled.isClosed());
        assertTrue(cancelled.getDownloads().isEmpty());
    }

    @Test
    void e7NamedPluginsLoadAndFire() throws InterruptedException {
        // EVENTS is shared, so it is emptied before this test's import and export.
        TracePlugin.EVENTS.clear();
        FormView dialog = Host.openImport(bill, ImportExample.DEMO_PLUGINS);
        Workbook tpl = ImportExample.downloadTemplate(dialog);
        // The demo plug-ins add sheets, giving 3 in the template.
        assertEquals(3, tpl.getNumberOfSheets());
        Host.fill(tpl, ImportExample.rows(bill)[0]);
        ImportExample.upload(dialog, tpl, "plugins.xlsx");
        ImportExample.start(dialog);
        // Every entry row carries the text a plug-in writes after the edit.
        Host.entryRows(bill).forEach(r -> assertTrue(r.contains(", after edit, "), r));
        assertTrue(TracePlugin.EVENTS.containsAll(List.of("import.beforeCreateTemplate", "import.afterTemplateValidate",
            "import.afterInitContext", "import.beforeValidate", "import.afterQueryRefBd", "import.afterBackFillData")),
            TracePlugin.EVENTS.toString());
        assertEquals(3, ExportExample.export(bill, ExportExample.DEMO_PLUGINS).getNumberOfSheets());
        assertTrue(TracePlugin.EVENTS.containsAll(List.of("export.afterInitContext", "export.beforeWriteData")));
    }

    /** A customer plug-in that narrows the jobs offered by the template to J001. */
    public static class OnlyJ001 implements HREntryImportPlugin {
        /**
         * Replaces whatever filters were set with a single one, number equals J001.
         */
        public void beforeQueryRefBd(BeforeQueryRefBdEventArgs a) {
            a.setFilters(new QFilter[]{new QFilter("number", QCP.equals, "J001")});
        }
    }

    /** A customer plug-in that lifts the text field's checks. */
    public static class IgnoreText implements HREntryImportPlugin {
        /**
         * Puts textfield in the list of fields whose checks are skipped.
         */
        public void afterInitContext(AfterInitContextArgs a) {
            a.setIgnoreValidateField(List.of("textfield"));
        }
    }

    @Test
    void e7LaterPluginsKeepEarlierSettingsAndTheExtParamIsText() throws InterruptedException {
        // IgnoreText runs before TracePlugin, and the later plug-in must leave its setting in
        // place.
        FormView dialog = Host.openImport(bill, IgnoreText.class.getName() + "," + TracePlugin.class.getName());
        // extparam is set as JSON text, and the import still finishes.
        dialog.getModel().setValue("extparam", "{\"k\":1}");
        Workbook tpl = ImportExample.downloadTemplate(dialog);
        // The row has no textfield, must-input otherwise, yet it imports, so the labels read 1 0
        // 1.
        Host.fill(tpl, new Object[] {"integerfield", 4, "job", "J001##工程师"});
        ImportExample.upload(dialog, tpl, "ignore.xlsx");
        ImportExample.start(dialog);
        assertEquals("finished", state(dialog));
        assertEquals("1 0 1", Host.labels(dialog, ImportExample.RESULT_LABELS).replaceAll("[a-z0-9]+=", ""));
    }

    @Test
    void e7ReplacedFiltersNarrowTheBaseDataSheet() {
        // GenF7SheetPlugin writes a 职位 sheet, and OnlyJ001 after it narrows it to the single job
        // J001.
        Workbook tpl = ImportExample.downloadTemplate(Host.openImport(bill,
            "kd.hrmp.hies.entry.formplugin.plugindemo.GenF7SheetPlugin," + OnlyJ001.class.getName()));
        assertEquals(List.of(List.of("编码", "名称"), List.of("J001", "工程师")), Host.texts(tpl.getSheet("职位")));
    }
}
