package kd.hr.impt.common.dto;

import java.io.Serializable;

/**
 * The error messages of one workbook row, joined in the order they were written.
 */
public class ImportRowErrorLog implements Serializable {

    private static final long serialVersionUID = 5214905431938815716L;

    private final StringBuilder msg = new StringBuilder();

    synchronized void append(String message) {
        if (msg.length() > 0) {
            msg.append('\n');
        }
        msg.append(message);
    }

    public synchronized String getMsg() {
        return msg.toString();
    }
}
