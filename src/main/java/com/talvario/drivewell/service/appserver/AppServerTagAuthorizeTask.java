/*
 * Posts a tag authorization request as JSON; the parsed answer stays on the task for callers to
 * read through getResponse, and this class only checks that one was parsed.
 */
package com.talvario.drivewell.service.appserver;

import android.content.Context;

import com.talvario.drivewell.common.NetworkResultStatus;
import com.talvario.drivewell.service.CLog;
import com.talvario.drivewell.service.types.TagAuthorizationRequest;
import com.talvario.drivewell.service.types.TagAuthorizationResponse;
import com.google.gson.reflect.TypeToken;

/**
 * Sends a tag's challenge and gets back the session key and the instructions that install it.
 */
public class AppServerTagAuthorizeTask extends AppServerTask<TagAuthorizationRequest, TagAuthorizationResponse> {
    /**
     * Both types are given, so makeRequest posts the request and parses a 200 body into
     * TagAuthorizationResponse.
     */
    public AppServerTagAuthorizeTask(Context context, TagAuthorizationRequest request) {
        super(context, request, new TypeToken<TagAuthorizationRequest>() {}.getType(),
                new TypeToken<TagAuthorizationResponse>() {}.getType());
    }

    @Override
    public NetworkResultStatus handleResult(TagAuthorizationResponse result) {
        // Null when makeRequest skipped parsing because the body was empty or one character long;
        // that becomes a client error.
        return result == null ? NetworkResultStatus.CLIENT_ERROR : NetworkResultStatus.SUCCESS;
    }

    @Override
    public void handleNetworkError(int code) {
        // Logs the code, which is NETWORK_ERROR (-1) when no response arrived.
        CLog.w(getTag(), "handleNetworkError code=" + code);
    }

    @Override
    public String getPath() {
        return "/mobile/v3/authorize_tag";
    }

    @Override
    public String getTag() {
        return "AppServerTagAuthorizeTask";
    }
}
