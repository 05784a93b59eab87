package kd.hr.impt.core.init;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Figures recorded during one import run, for its report and log.
 */
public class ImportTrace {

    private final Map<String, Object> other = new ConcurrentHashMap<>();

    public Map<String, Object> getOther() {
        return other;
    }
}
