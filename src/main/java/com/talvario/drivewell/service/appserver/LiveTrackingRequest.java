/*
 * Sends a LiveTracking object as the request body to the app server's live tracking path. Any
 * result counts as success, and network errors are ignored.
 */
package com.talvario.drivewell.service.appserver;

import android.content.Context;

import com.talvario.drivewell.common.NetworkResultStatus;
import com.talvario.drivewell.service.types.LiveTracking;
import com.google.gson.reflect.TypeToken;

/**
 * Sends the vehicle's latest locations while live tracking is on. There is no response body to
 * read.
 */
public class LiveTrackingRequest extends AppServerTask<LiveTracking, Void> {
    public LiveTrackingRequest(Context context, LiveTracking tracking) {
        // The request type is a Gson type token for LiveTracking, and the response type is null to
        // match the Void result.
        super(context, tracking, new TypeToken<LiveTracking>() {}.getType(), null);
    }

    @Override
    public NetworkResultStatus handleResult(Void result) {
        return NetworkResultStatus.SUCCESS;
    }

    @Override
    public void handleNetworkError(int code) {
    }

    @Override
    public String getPath() {
        return "/mobile/v3/live_tracking";
    }

    @Override
    public String getTag() {
        return "AppServerLiveTrackingRequest";
    }
}
