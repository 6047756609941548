/*
 * Base for AppServer reply types; httpCode and rawBody are transient, so Gson neither reads nor
 * writes them.
 */
package com.talvario.drivewell.datamodel.types;

public class AppServerResponse {
    public transient int httpCode = 0;
    public transient String rawBody;
    @Override
    public String toString() {
        return "AppServerResponse [httpCode=" + httpCode
                + ", rawBody=" + rawBody + "]";
    }
}
