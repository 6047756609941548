/*
 * Sends a caller-supplied SvrAlert to the stolen_vehicle_alert path with a Void response type;
 * every result counts as success and network errors are ignored without logging.
 */
package com.talvario.drivewell.service.appserver;

import android.content.Context;

import com.talvario.drivewell.common.NetworkResultStatus;
import com.talvario.drivewell.service.types.SvrAlert;
import com.google.gson.reflect.TypeToken;

public class StolenVehicleAlertTask extends AppServerTask<SvrAlert, Void> {
    public StolenVehicleAlertTask(Context context, SvrAlert request) {
        // Only the request type token is passed; the response type is null, matching the Void
        // result type.
        super(context, request, new TypeToken<SvrAlert>() {}.getType(), null);
    }

    public NetworkResultStatus handleResult(Void result) {
        return handleResponse(result);
    }

    public NetworkResultStatus handleResponse(Void response)  {
        return NetworkResultStatus.SUCCESS;
    }

    public void handleNetworkError(int responseCode) {
    }

    @Override
    public String getPath() {
        return "/mobile/v3/stolen_vehicle_alert";
    }

    @Override
    public String getTag() {
        return "AppServerPanicButtonTask";
    }
}
