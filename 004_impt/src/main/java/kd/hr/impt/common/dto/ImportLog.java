package kd.hr.impt.common.dto;

import java.io.Serializable;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Row errors of an import: sheet name → 1-based row number → the row's messages. Validators of
 * several threads write into it.
 */
public class ImportLog implements Serializable {

    private static final long serialVersionUID = -1409279412370457766L;

    private final ConcurrentHashMap<String, ConcurrentHashMap<Integer, ImportRowErrorLog>> rowErrors = new ConcurrentHashMap<>();

    public ConcurrentHashMap<String, ConcurrentHashMap<Integer, ImportRowErrorLog>> getRowErrors() {
        return rowErrors;
    }

    /**
     * Records msg on every row from startRow to endRow (the rows of one bill), after any message
     * those rows already have.
     */
    public void writeRowLog(String sheetName, int startRow, int endRow, String msg) {
        ConcurrentHashMap<Integer, ImportRowErrorLog> sheetErrors = rowErrors.computeIfAbsent(sheetName, k -> new ConcurrentHashMap<>());
        for (int row = startRow; row <= Math.max(startRow, endRow); row++) {
            sheetErrors.computeIfAbsent(row, k -> new ImportRowErrorLog()).append(msg);
        }
    }
}
