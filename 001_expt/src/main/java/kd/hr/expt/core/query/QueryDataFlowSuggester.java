/*
 * Adapts the key batch size that ExportStart reads each round. A slow load halves it, down to 10;
 * a fast load doubles it, up to four times the start. Starting at 50, it can reach at most 200.
 */
package kd.hr.expt.core.query;

/**
 * 按加载耗时建议每批加载的数据量：一批加载超过 2 秒时减半（不少于 10），不到 0.5 秒时加倍（不超过初值的 4 倍）
 */
public class QueryDataFlowSuggester {

    private final int maxBatchSize;

    private volatile int suggestBatchSize;

    public QueryDataFlowSuggester(int batchSize) {
        this.suggestBatchSize = batchSize;
        this.maxBatchSize = batchSize * 4;
    }

    /**
     * Loads from 500 to 2000 ms leave the size unchanged. The method is synchronized so that
     * concurrent loaders update the size one at a time.
     */
    public synchronized void addExpenseTimes(long millis) {
        if (millis > 2000L) {
            suggestBatchSize = Math.max(10, suggestBatchSize / 2);
        } else if (millis < 500L) {
            suggestBatchSize = Math.min(maxBatchSize, suggestBatchSize * 2);
        }
    }

    public int getSuggestBatchSize() {
        return suggestBatchSize;
    }
}
