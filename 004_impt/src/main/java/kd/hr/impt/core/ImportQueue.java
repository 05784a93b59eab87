package kd.hr.impt.core;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Queue between two stages of an import (parsing, validation, saving). Producers put and consumers
 * take through getQueue(); its size tells how far the consumers lag.
 */
public class ImportQueue<T> {

    private final BlockingQueue<T> queue = new LinkedBlockingQueue<>();

    public BlockingQueue<T> getQueue() {
        return queue;
    }
}
