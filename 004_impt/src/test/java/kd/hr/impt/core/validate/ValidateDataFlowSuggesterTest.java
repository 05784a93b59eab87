/*
 * Traces the thread suggestion of ValidateDataFlowSuggester over an ImportQueue: it starts at the
 * configured worker maximum, grows to the cap given to the constructor, and with a backlog of 3000
 * queued rows falls to half and, on further runs, down to 1.
 */
package kd.hr.impt.core.validate;

import static org.junit.jupiter.api.Assertions.assertEquals;

import kd.hr.hies.common.constant.MCConfigConstant;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportContext;
import kd.hr.impt.core.ImportQueue;
import kd.hr.impt.core.init.ImportStart;

import org.junit.jupiter.api.Test;

class ValidateDataFlowSuggesterTest {

    @Test
    void threadsGrowUpToTheCapAndHalveOnBacklog() {
        ImportQueue<ImportBillData> queue = new ImportQueue<>();
        // The cap is set one above the configured value, so growth shows: configured, then
        // configured + 1, then no further.
        int configured = MCConfigConstant.getWorkerMaxThread();
        ValidateDataFlowSuggester suggester = new ValidateDataFlowSuggester(new ImportStart(new ImportContext(null)),
                configured + 1, queue);
        assertEquals(configured, suggester.getSuggestThreads());
        suggester.runDataFlowSuggest();
        assertEquals(configured + 1, suggester.getSuggestThreads());
        suggester.runDataFlowSuggest();
        assertEquals(configured + 1, suggester.getSuggestThreads());

        for (int i = 0; i < 3000; i++) {
            queue.getQueue().add(new ImportBillData());
        }
        suggester.runDataFlowSuggest();
        // With configured 8 the cap is 9 and the first backlog run gives 4 by integer division;
        // the queue is never drained, so later runs keep it at 1.
        assertEquals((configured + 1) / 2, suggester.getSuggestThreads());
        for (int i = 0; i < 10; i++) {
            suggester.runDataFlowSuggest();
        }
        assertEquals(1, suggester.getSuggestThreads());
    }
}
