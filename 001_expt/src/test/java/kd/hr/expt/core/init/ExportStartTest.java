/*
 * Runs real export tasks against the test bill list and checks what they leave in the hies cache
 * and which rows reach a plugin. Each test opens the list fresh and submits through
 * ExportServiceImpl.submitNewTask with the Probe plugin named in opPlugins. It then waits for the
 * scheduled task and reads the task's processing and result maps. Probe's static state steers the
 * key query and records the written rows, so it is reset before every test.
 */
package kd.hr.expt.core.init;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.data.DataStore;
import kd.bos.filter.FilterContainer;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.hr.expt.common.plugin.BeforeQueryPrimaryKeysEventArgs;
import kd.hr.expt.common.plugin.BeforeWriteDataEventArgs;
import kd.hr.expt.common.plugin.HRExportPlugin;
import kd.hr.expt.mservice.ExportServiceImpl;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hies.business.TaskService;
import kd.hr.hies.common.dto.Result;
import kd.hr.hies.common.util.MethodUtil;

/** The export task's rules: the cache contract the progress dialog reads, terminate, and which keys Filter and Select take. */
class ExportStartTest {
    /** Records the processing maps seen at each batch; with a filter set, replaces the key query's filters. */
    public static class Probe implements HRExportPlugin {
        /**
         * These fields are static because the export engine is given only Probe's class name, so
         * the test never holds the instance. The copy-on-write list and volatile flags are read by
         * the test after the task has run.
         */
        static final List<Object> SEEN = new CopyOnWriteArrayList<>();
        static volatile QFilter keyFilter;
        static volatile boolean stopAtKeys;

        @Override
        public void beforeQueryPrimaryKeys(BeforeQueryPrimaryKeysEventArgs args) {
            if (stopAtKeys) {
                // Terminating here, before any key is queried, is why the terminate test expects
                // no row to reach beforeWriteData.
                TaskService.terminatorTask(args.getContext().getTaskId(), "export");
            }
            if (keyFilter != null) {
                // This replaces the key query's filters rather than adding to them. The third test
                // relies on that to get B3 while the list's level-2 filter is still set.
                args.setqFilters(new QFilter[] {keyFilter});
            }
        }

        @Override
        public void beforeWriteData(BeforeWriteDataEventArgs args) {
            // Records the first column of each written row, which the tests compare with bill
            // numbers.
            args.getListDataRows().forEach(r -> SEEN.add(r.get(0)));
        }
    }

    private ListView list;

    @BeforeEach
    void open() {
        // Every test starts from an empty store and a cleared Probe, since static Probe state
        // would otherwise carry over between tests.
        DataStore.get().reset();
        Probe.SEEN.clear();
        Probe.keyFilter = null;
        Probe.stopAtKeys = false;
        System.setProperty("log4j2.loggerContextFactory", "org.apache.logging.log4j.simple.SimpleLoggerContextFactory");
        FormShowParameter p = new FormShowParameter();
        p.setFormId("expt_test_bill_list");
        list = (ListView) FormView.open(p);
    }

    /**
     * Builds the params the export needs: the list page, the entity, exportType (Filter or
     * Select), List mode, the file name, the Probe plugin and the request context. It then blocks
     * until the scheduled task ends or the 10_000 bound passes.
     */
    private Map<String, Object> run(String exportType) throws InterruptedException {
        Map<String, Object> params = new HashMap<>();
        params.put("pageId", list.getPageId());
        params.put("formId", "expt_test_bill");
        params.put("exportType", exportType);
        params.put("exportModle", "List");
        params.put("exportFileName", "t.xlsx");
        params.put("opPlugins", Probe.class.getName());
        params.put("requestContext", RequestContext.get());
        Result r = new ExportServiceImpl().submitNewTask(params);
        String taskId = (String) r.getData();
        ScheduleServiceHelper.waitTask(taskId, 10_000);
        Map<String, Object> out = new HashMap<>();
        // Both maps are read from the hies app cache under the task's export cache paths.
        out.put("processing", HRAppCache.get("hies").get(MethodUtil.getTaskCachePath(taskId, "export", "processing"), Map.class));
        out.put("result", HRAppCache.get("hies").get(MethodUtil.getTaskCachePath(taskId, "export", "result"), Map.class));
        return out;
    }

    @Test
    void processingAndResultHaveTheTypesTheDialogReads() throws InterruptedException {
        Map<String, Object> out = run("Filter");
        Map<?, ?> processing = (Map<?, ?>) out.get("processing");
        // The dialog reads progress and timeRemaining as Integers but the bill counts as Strings,
        // so "4" rather than 4 is expected.
        assertInstanceOf(Integer.class, processing.get("progress"));
        assertInstanceOf(Integer.class, processing.get("timeRemaining"));
        assertEquals("4", processing.get("finishedBillCount"));
        assertEquals("4", processing.get("totalBillCount"));
        Map<?, ?> result = (Map<?, ?>) out.get("result");
        assertTrue(((String) result.get("filePatch")).endsWith("t.xlsx"));
        assertEquals("4", result.get("totalBillCount"));
        assertTrue(((String) result.get("totalCostStr")).endsWith("秒"));
    }

    @Test
    void aTerminatedTaskStopsAndStillWritesItsResult() throws InterruptedException {
        Probe.stopAtKeys = true;
        Map<?, ?> result = (Map<?, ?>) run("Filter").get("result");
        // The result map is still written, but it has no file path, and no row was written.
        assertFalse(result.containsKey("filePatch"));
        assertTrue(Probe.SEEN.isEmpty());
    }

    @Test
    void filterTakesTheListFilterOrThePluginsAndSelectTheSelectedRows() throws InterruptedException {
        ((FilterContainer) list.getControl("filtercontainerap")).setConditions(new QFilter("level", "=", "2"));
        // With only the list's level filter, the two level-2 bills, B2 and B4, are exported.
        run("Filter");
        assertEquals(List.of("B2", "B4"), Probe.SEEN);

        Probe.SEEN.clear();
        Probe.keyFilter = new QFilter("billno", "=", "B3");
        run("Filter");
        assertEquals(List.of("B3"), Probe.SEEN);

        Probe.SEEN.clear();
        // keyFilter is still B3 and the list filter is still set, yet Select exports only B4. So a
        // Select export takes the selected row rather than either filter.
        list.selectListRows(1);
        run("Select");
        assertEquals(List.of("B4"), Probe.SEEN);
    }
}
