/*
 * Base for tick upload callbacks, each tagged with an id from a shared counter so log lines from
 * one sync request can be matched up.
 */
package com.talvario.drivewell.service.ticks;

public abstract class TickUploadCallback {
    private static int _idCounter = -1;
    public final int id;

    public TickUploadCallback() {
        this.id = getCounter();
    }

    public abstract void finished(boolean needsReschedule);

    @Override
    public String toString() {
        return "TickUploadCallback{" +
                "id=" + id +
                '}';
    }

    /**
     * Ids run 0, 1, … 255 and then wrap back to 0, because the counter starts at -1 and is
     * incremented before use. Ids are therefore not unique across more than 256 callbacks.
     */
    private static int getCounter() {
        _idCounter++;

        if (_idCounter > 255) {
            _idCounter = 0;
        }

        return _idCounter;
    }
}
