package com.talvario.drivewell.types.v2;

public class AppServerResponseV2 {
    /**
     * Marked transient so Gson neither reads nor writes these fields.
     */
    public transient String rawBody; // XXX: do not serialize
    public transient int httpCode = 0; // do not serialize

    @Override
    public String toString() {
        return "AppServerResponse [httpCode=" + httpCode + ", rawBody=" + rawBody + "]";
    }
}
