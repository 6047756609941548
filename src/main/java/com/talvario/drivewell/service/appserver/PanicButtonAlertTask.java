/*
 * Sends a caller-supplied PanicAlert to the panic_button_alert path with a Void response type;
 * every result maps to success and network errors are ignored.
 */
package com.talvario.drivewell.service.appserver;

import android.content.Context;

import com.talvario.drivewell.common.NetworkResultStatus;
import com.talvario.drivewell.common.PanicAlert;
import com.google.gson.reflect.TypeToken;

public class PanicButtonAlertTask extends AppServerTask<PanicAlert, Void> {
    public PanicButtonAlertTask(Context context, PanicAlert request) {
        // Only the request type is given; the response type argument is null, matching the Void
        // result.
        super(context, request, new TypeToken<PanicAlert>() {}.getType(), null);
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
        return "/mobile/v3/panic_button_alert";
    }

    @Override
    public String getTag() {
        return "AppServerPanicButtonTask";
    }
}
