package com.talvario.drivewell.model.types;

/**
 * Base of every app server response. The fields describe the exchange rather than the JSON body,
 * so Gson neither reads nor writes them. An object that never went through a request, such as one
 * loaded back from the preferences cache, keeps httpCode 0 and counts as cached.
 */
public class AppServerResponse extends com.talvario.drivewell.datamodel.types.AppServerResponse {
    public transient boolean isSuccess = false;
    public transient AppServerErrorResponse errorResult;

    public AppServerResponse() {
    }

    public boolean isCached() {
        return httpCode == 0;
    }

    @Override
    public String toString() {
        return "AppServerResponse [isSuccess=" + isSuccess + ", httpCode=" + httpCode
                + ", errorResult=" + errorResult + "]";
    }
}
