/*
 * Base class for upload completion listeners. Each instance gets an id from a shared counter that
 * starts at 0 and wraps after 255: the 257th callback gets id 0 again. toString() shows that id.
 */
package com.talvario.drivewell.service.logging;

public abstract class UploadCallback {
    private static int nextId = -1;

    public abstract void onComplete(boolean success);
    public final int callbackId;

    public UploadCallback() {
        callbackId = generateId();
    }

    @Override
    public String toString() {
        return "CLogUploaderCallback{" +
                "id=" + callbackId +
                '}';
    }

    private static int generateId() {
        nextId++;
        if(nextId > 255) {
            nextId = 0;
        }
        return nextId;
    }
}
