// Part of the stand-in for the host platform (not the real host).
package kd.bos.algo;

import java.util.Iterator;

/** Rows read once, in order (hasNext/next, or iterator()); copy() gives an unread copy. */
public interface DataSet extends Iterable<Row>, Iterator<Row>, AutoCloseable {
    DataSet copy();

    /** The rows meeting an expression in the form QFilter.toString() gives. */
    DataSet filter(String expression);

    @Override
    void close();
}
