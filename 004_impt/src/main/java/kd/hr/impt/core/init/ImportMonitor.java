package kd.hr.impt.core.init;

/**
 * Counts and timings of one import run. Every figure is kept in the trace's "other" map under a
 * prefixed key: "otherTotalCount_", "totalCachedCount_" or "expense_" followed by the name.
 */
public class ImportMonitor {

    private final ImportTrace importTrace = new ImportTrace();

    public ImportTrace getImportTrace() {
        return importTrace;
    }

    public void addOtherTotalCount(String name, int count) {
        add("otherTotalCount_" + name, count);
    }

    public void addTotalCachedCount(String name, int count) {
        add("totalCachedCount_" + name, count);
    }

    /**
     * Records the milliseconds spent in name: summed over calls, or only the longest call when
     * keepMax is true.
     */
    public void addExpenseStatistics(String name, long millis, boolean keepMax) {
        if (keepMax) {
            importTrace.getOther().merge("expense_" + name, millis, (a, b) -> Math.max((Long) a, (Long) b));
        } else {
            add("expense_" + name, millis);
        }
    }

    private void add(String key, long value) {
        importTrace.getOther().merge(key, value, (a, b) -> (Long) a + (Long) b);
    }
}
