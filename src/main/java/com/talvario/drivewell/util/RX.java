package com.talvario.drivewell.util;

/**
 * Function types for the background work helpers in DwRxFragment.
 */
public class RX {

    private RX() {
    }

    /**
     * Takes a result; it may throw, and the caller routes that to its error path.
     */
    public interface Consumer<T> {
        void accept(T t) throws Exception;
    }

    /**
     * Makes a result, usually with blocking work; it may throw.
     */
    public interface Producer<T> {
        T get() throws Exception;
    }
}
