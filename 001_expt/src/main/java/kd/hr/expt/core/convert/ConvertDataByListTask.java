/*
 * Converts one batch of list-export bill data into formatted rows and puts them on the
 * dispatcher's output queue as a ListExportConvertData, running on a worker thread as a Callable.
 * The dispatcher supplies all shared state: a child-thread counter that the task raises on entry
 * and lowers on exit, semaphores released when the task ends, and the export start object used for
 * tracing, error logging and timing. A failure is logged and reported, then the main thread is
 * interrupted instead of the exception reaching the caller.
 */
package kd.hr.expt.core.convert;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.list.QueryResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.expt.business.template.ExportByListConvertWriteData;
import kd.hr.expt.common.dto.ListExportBillData;
import kd.hr.expt.common.dto.ListExportConvertData;
import kd.hr.expt.common.dto.WriteDataByListContext;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hies.common.util.MethodUtil;

public class ConvertDataByListTask implements Callable<Object> {

    private static Log log = LogFactory.getLog(ConvertDataByListTask.class);

    /**
     * Counter shared through the dispatcher, so it reflects how many convert tasks are running at
     * the moment.
     */
    private AtomicInteger childThreadMonitor;
    private WriteDataByListContext context;
    private ConvertDataDispatcher dispatcher;
    private ListExportBillData data;

    /**
     * 使用列表模板的 写数据Task
     *
     * @param data
     * @param context
     * @param dispatcher
     */
    public ConvertDataByListTask(ListExportBillData data, WriteDataByListContext context,
                                 ConvertDataDispatcher dispatcher) {
        this.childThreadMonitor = dispatcher.getChildThreadMonitor();
        this.data = data;
        this.context = context;
        this.dispatcher = dispatcher;
    }

    /**
     * Releases sit in finally so the dispatcher's semaphores are freed whether conversion succeeds
     * or throws: the serial-model semaphore only when the export runs in serial mode, the
     * child-thread semaphore every time. Any Throwable is reported and swallowed, and null is
     * returned.
     */
    @ExcludeFromJacocoGeneratedReport
    @Override
    public Object call() throws Exception {
        childThreadMonitor.getAndIncrement();
        long start = System.currentTimeMillis();
        MethodUtil.syncRequestTraceId(dispatcher.getExportStart().getExportContext().getRc());
        log.info("{}_started.", ConvertDataByListTask.class.getSimpleName());
        try {

            ExportByListConvertWriteData writeData = new ExportByListConvertWriteData(data, context);
            List<List<Object>> formatRows = writeData.formatRows();
            ListExportConvertData convertData = new ListExportConvertData();
            convertData.setDataRows(formatRows);
            convertData.setEntityId(this.data.getEntityId());
            // Counts distinct bills, not formatted rows.
            convertData.setBillDataCount(countBillData(this.data.getRows()));
            int retryCount = 100;
            this.dispatcher.putToOutQueue(convertData, retryCount);

        } catch (Throwable e) {
            log.error(ConvertDataByListTask.class.getSimpleName() + "_call", e);
            this.dispatcher.getExportStart().writeErrorLog(e);
            this.dispatcher.interruptMainThread();
        } finally {
            if (dispatcher.getExportStart().getExportContext().isSerialModel()) {
                dispatcher.getSerialModelSemaphore().release();
            }
            this.dispatcher.getExportStart().getMonitor().addExpenseStatistics(
                    ConvertDataByListTask.class,
                    System.currentTimeMillis() - start,
                    false);
            childThreadMonitor.getAndDecrement();
            this.dispatcher.getChildThreadSemaphore().release();
        }
        return null;
    }

    /**
     * Puts the "id" of each row into a set, so rows sharing an id count once; for example ids 7,
     * 7, 8 give 2.
     */
    private int countBillData(QueryResult queryResult) {
        Set<Object> idSet = new HashSet<>(16);
        for (DynamicObject row : queryResult.getCollection()) {
            idSet.add(row.get("id"));
        }
        return idSet.size();

    }
}
