/*
 * Posts one impact alert as JSON to the impact alert path, and reports success whenever a 200
 * arrives, since there is no body to check.
 */
package com.talvario.drivewell.service.appserver;

import android.content.Context;

import com.talvario.drivewell.common.NetworkResultStatus;
import com.talvario.drivewell.service.types.ImpactAlert;
import com.google.gson.reflect.TypeToken;

/**
 * Sends an impact alert. There is no response body to read.
 */
public class AlertUploadRequest extends AppServerTask<ImpactAlert, Void> {
    /**
     * The null response type means makeRequest never parses a body, so handleResult always gets
     * null.
     */
    public AlertUploadRequest(Context context, ImpactAlert alert) {
        super(context, alert, new TypeToken<ImpactAlert>() {}.getType(), null);
    }

    @Override
    public NetworkResultStatus handleResult(Void result) {
        return NetworkResultStatus.SUCCESS;
    }

    /**
     * Errors are reported only through the status that makeRequest returns; nothing is logged
     * here.
     */
    @Override
    public void handleNetworkError(int code) {
    }

    @Override
    public String getPath() {
        return "/mobile/v3/impact_alert";
    }

    @Override
    public String getTag() {
        return "AppServerAlertUploadRequest";
    }
}
