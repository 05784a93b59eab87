// Part of the stand-in for the host platform (not the real host).
package kd.bos.orm.query;

/** The compare operators a QFilter takes. */
public final class QCP {
    public static final String equals = "=";
    public static final String is_null = "is null";
    public static final String is_notnull = "is not null";

    private QCP() {
    }
}
