/*
 * Defines the app-server call to the notify_data_upload path. It sends a newly built
 * NotifyDataUploadRequest, treats any parsed response as success and only logs a warning on a
 * network error. AwsBackendNotifier uses it as its fallback when the queue service refuses a
 * message.
 */
package com.talvario.drivewell.service.appserver;

import android.content.Context;

import com.talvario.drivewell.common.NetworkResultStatus;
import com.talvario.drivewell.service.CLog;
import com.talvario.drivewell.service.types.NotifyDataUploadRequest;
import com.talvario.drivewell.service.types.NotifyDataUploadResponse;
import com.google.gson.reflect.TypeToken;

public class NotifyDataUploadTask extends AppServerTask<NotifyDataUploadRequest, NotifyDataUploadResponse> {
    public NotifyDataUploadTask(Context context) {
        // Only the request type token is given; the response type argument is null.
        super(context, new NotifyDataUploadRequest(),
                new TypeToken<NotifyDataUploadRequest>() {}.getType(),
                null);
    }

    @Override
    public NetworkResultStatus handleResult(NotifyDataUploadResponse result) {
        return handleResponse(result);
    }

    public NetworkResultStatus handleResponse(NotifyDataUploadResponse response) {
        return NetworkResultStatus.SUCCESS;
    }

    @Override
    public void handleNetworkError(int responseCode) {
        CLog.w(getTag(), "handleNetworkError code=" + responseCode);
    }

    @Override
    public String getPath() {
        return "/mobile/v3/notify_data_upload";
    }

    @Override
    public String getTag() {
        return "AppServerNotifyDataUploadTask";
    }
}
