// Part of the stand-in for the host platform (not the real host).
package kd.bos.logging;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/** Writes one line per record to System.err from the level named by system property "kd.stub.log" (DEBUG, INFO, WARN, ERROR, OFF; default WARN). */
public final class LogFactory {
    private static final List<String> LEVELS = List.of("DEBUG", "INFO", "WARN", "ERROR", "OFF");

    private LogFactory() {
    }

    public static Log getLog(Class<?> cls) {
        return getLog(cls.getName());
    }

    public static Log getLog(String name) {
        return new Log() {
            public void debug(String msg, Object... args) { write(0, msg, args); }
            public void info(String msg, Object... args) { write(1, msg, args); }
            public void warn(String msg, Object... args) { write(2, msg, args); }
            public void error(String msg, Object... args) { write(3, msg, args); }
            public void error(String msg, Throwable e) { write(3, msg, e); }
            public void error(Object msg) { obj(3, msg); }
            public void warn(Object msg) { obj(2, msg); }
            public void info(Object msg) { obj(1, msg); }

            private void obj(int level, Object msg) {
                write(level, msg instanceof Throwable ? "" : String.valueOf(msg), msg instanceof Throwable ? new Object[]{msg} : new Object[0]);
            }

            private void write(int level, String msg, Object... args) {
                int min = LEVELS.indexOf(System.getProperty("kd.stub.log", "WARN").toUpperCase());
                if (level < (min < 0 ? 2 : min)) {
                    return;
                }
                StringBuilder sb = new StringBuilder(String.valueOf(msg));
                Throwable t = null;
                for (Object a : args) {
                    int i = sb.indexOf("{}");
                    if (i >= 0) {
                        sb.replace(i, i + 2, String.valueOf(a));
                    } else if (a instanceof Throwable) {
                        t = (Throwable) a;
                    }
                }
                System.err.println(new SimpleDateFormat("HH:mm:ss.SSS").format(new Date()) + " " + LEVELS.get(level) + " ["
                        + Thread.currentThread().getName() + "] " + name + " - " + sb);
                if (t != null) {
                    t.printStackTrace();
                }
            }
        };
    }
}
