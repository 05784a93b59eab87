// Part of the stand-in for the host platform (not the real host).
package kd.bos.mvc.export;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ListExporter {
    /** The exception's stack trace as text. */
    public static String formatException(Throwable e) {
        StringWriter w = new StringWriter();
        e.printStackTrace(new PrintWriter(w));
        return w.toString();
    }
}
