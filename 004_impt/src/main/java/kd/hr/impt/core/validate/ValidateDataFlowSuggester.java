/*
 * Tunes a worker thread count from the output queue's backlog: runDataFlowSuggest halves it under
 * backlog and otherwise raises it by one, capped at workerMaxThread, and getSuggestThreads reads
 * it back.
 */
package kd.hr.impt.core.validate;

import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hies.common.constant.MCConfigConstant;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportContext;
import kd.hr.impt.core.ImportQueue;
import kd.hr.impt.core.init.ImportStart;

/**
 * 根据输出队列积压情况建议线程数
 */
public class ValidateDataFlowSuggester {

    private static Log log = LogFactory.getLog(ValidateDataFlowSuggester.class);

    private ImportStart importStart;

    private ImportQueue<ImportBillData> outQueue;

    private int suggestThreads;

    /**
     * 最大线程数
     */
    private int workerMaxThread;

    public ValidateDataFlowSuggester(ImportStart importStart, int workerMaxThread,
                                     ImportQueue<ImportBillData> outQueue) {

        this.importStart = importStart;
        this.outQueue = outQueue;

        // The starting count comes from MCConfigConstant.getWorkerMaxThread(), not from the
        // constructor argument, which serves only as the cap.
        this.suggestThreads = MCConfigConstant.getWorkerMaxThread();
        this.workerMaxThread = workerMaxThread;
    }

    public int getSuggestThreads() {
        // Clamps the stored value to at least 1.
        if (this.suggestThreads < 1) {
            this.suggestThreads = 1;
        }
        return suggestThreads;
    }


    public void runDataFlowSuggest() {

        // At 3000 or more queued items, counts of 2 or more are halved with truncation, e.g. 5
        // becomes 2; a count of 1 is left as is.
        if (outQueue.getQueue().size() >= 3000) {
            // 数据队列积压 则线程减半
            if (suggestThreads >= 2) {
                suggestThreads = (int) (suggestThreads * 0.5);
            }
        } else {
            // 可以适当增加
            suggestThreads = ++suggestThreads;

            if (suggestThreads > workerMaxThread) {
                suggestThreads = workerMaxThread;
            }
        }
    }

    public static int getWorkerMaxThread(ImportStart importStart) {
        ImportContext importContext = importStart.getImportContext();
        int workerMaxThread = MCConfigConstant.getWorkerMaxThread();

        String entitytype = importContext.getTpl().getString("entitytype");
        Map<String, Integer> sheetRowCountMap  = importContext.getSheetRowCountMap();
        int totalRows = sheetRowCountMap.values().stream().mapToInt(c->c).sum();
        if("MESS".equals(entitytype) ){
            totalRows = totalRows * importContext.getEntityIdToUniqueValMap().size();
        }

        // Records the configured maximum in the import trace under
        // ValidateDataFlowSuggester_workerMaxThread; that same configured value is returned.
        importStart.getMonitor().getImportTrace().getOther().put(ValidateDataFlowSuggester.class.getSimpleName() + "_workerMaxThread",workerMaxThread);

        return workerMaxThread;
    }
}
