package com.talvario.drivewell.service.bgtripdetector;

/**
 * PendingTask is a callback that is run after the detector has handled an intent.
 * Each task carries a rolling id (0 to 255) for log messages.
 *
 */
public abstract class PendingTask {
    private static int idCounter = -1;

    public final int id;

    public PendingTask() {
        id = nextId();
    }

    public abstract void execute();

    private static int nextId() {
        idCounter ++;

        if (idCounter > 255) {
            idCounter = 0;
        }

        return idCounter;
    }
}
