/*
 * Drives the list export flow end to end through ExptHost and ListExportExample, on a host booted
 * and a list page opened fresh before each test. A test either opens the export confirm dialog and
 * presses OK, or starts a progress page directly, runs it and reads the downloaded rows back as
 * text. The cases cover the permission, data-right and password checks before progress appears,
 * full and selected-row exports, terminating, moving to the background, the history list and
 * plug-in events. TraceExportPlugin.delayMillis, the denied-permission system property and the
 * entity password public parameter are process-wide, so tests set them and reset clears them after
 * every test.
 */
package kd.hr.expt.examples;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.form.MessageBoxResult;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.param.ParameterReader;
import kd.bos.schedule.form.GlobalTaskCenter;
import kd.hr.expt.common.util.ExportUtil;

/** The list export jobs X1, X2, X4 and X5 driven from the list page as ListExportExample does. */
class ListExportJobsTest {
    /**
     * The list page every confirm and progress page of a test is opened from; list-level messages
     * and background downloads collect here.
     */
    private ListView list;

    @BeforeEach
    void openList() {
        ExptHost.boot();
        list = ExptHost.openList();
    }

    @AfterEach
    void reset() {
        // A delay left behind would slow every later export, and a leftover denied item or
        // password entry would make the next confirm fail or ask for a password.
        TraceExportPlugin.delayMillis = 0;
        System.clearProperty("kd.stub.deniedPermItems");
        ParameterReader.loadPublicParameterFromCache().remove(ExportUtil.PARAM_ENTITY_PWD);
    }

    @Test
    void x1ConfirmChecksRightsAndPassword() {
        // The confirm dialog is opened with "Filter" and "List" and no plug-ins, and its text
        // names the bill being exported.
        FormView confirm = ExptHost.openConfirm(list, "Filter", "List", null);
        assertTrue(ExptHost.content(confirm).contains("确定引出“样例单据”的数据吗？"));
        // With the export permission item denied, ok returns null instead of a progress page and
        // leaves an error message on the confirm dialog.
        System.setProperty("kd.stub.deniedPermItems", ExptHost.EXPORT_PERM_ITEM);
        assertNull(ExptHost.ok(list, confirm));
        assertEquals("error", confirm.getMessages().get(0).kind);
        // Cleared at once so the data-right and password cases below run with the permission
        // granted again.
        System.clearProperty("kd.stub.deniedPermItems");
        FormView cancelled = ExptHost.openConfirm(list, "Filter", "List", null);
        // Flagging the data right as cancelled on the show parameter makes ok return null again,
        // this time with the message that data rights have changed.
        cancelled.getFormShowParameter().setCancelDataRight(true);
        assertNull(ExptHost.ok(list, cancelled));
        assertTrue(cancelled.getMessages().get(0).text.contains("数据权限已发生变更"));

        // Once a password is registered for the bill entity, ok opens hies_exportpwd and closes
        // the confirm dialog instead of going straight to progress.
        ParameterReader.loadPublicParameterFromCache().put(ExportUtil.PARAM_ENTITY_PWD, Map.of(ExptHost.BILL, "pw"));
        FormView c = ExptHost.openConfirm(list, "Filter", "List", null);
        FormView pwd = ExptHost.ok(list, c);
        assertEquals("hies_exportpwd", pwd.getFormId());
        assertTrue(c.isClosed());
        // A wrong password keeps the dialog open with a retry message; only the registered value
        // "pw" leads on to hies_exportprogress on the list.
        pwd.getModel().setValue("password", "x");
        pwd.click("btnok");
        assertEquals("密码错误，请重新输入。", pwd.getMessages().get(0).text);
        pwd.getModel().setValue("password", "pw");
        pwd.click("btnok");
        assertEquals("hies_exportprogress", list.getLastShownView().getFormId());
    }

    @Test
    void x2ExportsTheListRowsInBatches() throws InterruptedException {
        // "Filter" exports every row the list holds; the last progress label reports the total of
        // 60 and the elapsed time.
        FormView progress = ListExportExample.start(list, "Filter", null);
        List<String> labels = ExptHost.run(progress);
        assertTrue(labels.get(labels.size() - 1).startsWith("maintitle=引出成功，总计60条数据 | remainingtime=共耗时 "), labels.toString());
        List<List<String>> rows = ExptHost.downloaded(progress);
        assertEquals(List.of("单据编号", "姓名", "级别", "有效", "入职时间", "岗位"), rows.get(0));
        // 61 rows are one header row plus 60 data rows, so index 2 is the second data row,
        // HIEX-0002.
        assertEquals(61, rows.size());
        assertEquals(List.of("HIEX-0002", "员工2", "高级", "是", "2024-03-03", "顾问"), rows.get(2));

        // Zero-based rows 1 and 3 exported with "Select" give a header plus two rows, HIEX-0002
        // and HIEX-0004, so 3 rows in all.
        list.selectListRows(1, 3);
        rows = ExptHost.downloaded(runTo(ListExportExample.start(list, "Select", null)));
        assertEquals(List.of("HIEX-0002", "HIEX-0004"), List.of(rows.get(1).get(0), rows.get(2).get(0)));
        assertEquals(3, rows.size());
    }

    /**
     * Runs the progress page to its end and hands the same page back, so its downloads can be read
     * in one expression.
     */
    private static FormView runTo(FormView progress) throws InterruptedException {
        ExptHost.run(progress);
        return progress;
    }

    @Test
    void x4TerminateBackgroundHistoryDownloadAgain() throws InterruptedException {
        FormView done = runTo(ListExportExample.start(list, "Filter", null));
        // Clicking the file name of a finished export downloads it again, giving two downloads;
        // the history list's first row carries the task id kept under export_taskPKid.
        done.click("exportfilename");
        assertEquals(2, done.getDownloads().size());
        done.click("showhistory");
        ListView history = (ListView) done.getLastShownView();
        assertEquals("hies_taskinfo", history.getListEntity());
        assertEquals(done.getPageCache().get("export_taskPKid"), history.getBillList().getRows().get(0).getString("number"));

        // A 300 ms delay keeps the traced export running long enough for the cancel and background
        // clicks to reach it before it ends.
        TraceExportPlugin.delayMillis = 300;
        FormView running = ListExportExample.start(list, "Filter", TraceExportPlugin.class.getName());
        // Cancel asks first; on Yes the task ends, the list reports success and the page closes,
        // and a second cancel is refused as already terminated.
        running.click("btncancel");
        running.answerConfirm(MessageBoxResult.Yes);
        assertEquals("终止任务成功。", list.getMessages().get(0).text);
        assertTrue(running.isClosed());
        running.click("btncancel");
        assertEquals("任务已终止，无法多次终止。", running.getMessages().get(0).text);

        FormView background = ListExportExample.start(list, "Filter", TraceExportPlugin.class.getName());
        // On Yes the page closes and the task is registered in GlobalTaskCenter under its task id;
        // the file then lands on the list, not the closed page.
        background.click("tobackgroud");
        background.answerConfirm(MessageBoxResult.Yes);
        assertTrue(background.isClosed());
        assertTrue(GlobalTaskCenter.getEntry(background.getPageCache().get("export_taskPKid")) != null);
        // Polls at most 200 times at 50 ms, about 10 seconds, and stops as soon as the list has a
        // download.
        for (int i = 0; i < 200 && list.getDownloads().isEmpty(); i++) {
            Thread.sleep(50);
        }
        assertEquals(61, ExptHost.downloaded(list).size());
    }

    @Test
    void x5ExportPluginsGetTheirEvents() throws InterruptedException {
        // EVENTS is static and shared, so it is emptied first to hold only this test's events.
        TraceExportPlugin.EVENTS.clear();
        // DEMO_PLUGINS change the confirm text and the data, turning the first data row's level
        // into 中级_888.
        FormView confirm = ExptHost.openConfirm(list, "Filter", "List", ListExportExample.DEMO_PLUGINS);
        assertTrue(ExptHost.content(confirm).contains("demo确定引出“样例单据demo”"));
        List<List<String>> rows = ExptHost.downloaded(runTo(ExptHost.ok(list, confirm)));
        assertEquals("中级_888", rows.get(1).get(2));
        // distinct keeps only the first occurrence of each event, so the check is on which events
        // fired and in which first order, not how often.
        assertEquals(List.of("beforeShowConfirmMessage", "beforeQueryPrimaryKeys", "beforeCreateHeaderColumn", "beforeWriteData"),
            TraceExportPlugin.EVENTS.stream().distinct().collect(java.util.stream.Collectors.toList()));
    }
}
