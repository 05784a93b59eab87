// Part of the stand-in for the host platform (not the real host).
package kd.bos.logging;

public interface Log {
    void info(String msg, Object... args);
    void warn(String msg, Object... args);
    void error(String msg, Object... args);
    void error(String msg, Throwable e);
    void error(Object msg);
    void warn(Object msg);
    void info(Object msg);
}
