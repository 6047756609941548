/*
 * Reply carrying a session id. toString passes the id through StringUtils.getShortenedString, so
 * logs show a shortened form rather than the whole id.
 */
package com.talvario.drivewell.datamodel.types;

import com.talvario.drivewell.common.StringUtils;

public class RefreshSessionResponse extends AppServerResponse {

    public final String sessionId;

    public RefreshSessionResponse(String sessionId) {
        this.sessionId = sessionId;
    }

    @Override
    public String toString() {
        return "RefreshSessionResponse{" +
                "sessionId='" + StringUtils.getShortenedString(sessionId) + '\'' +
                '}';
    }
}
