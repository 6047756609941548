/*
 * Reports a tag connection to the register_tag_connection path using the given
 * TagConnectionRequest, with the response parsed as a TagConnectionResponse. The response content
 * is never inspected. Both success and network errors are logged at info level along with the
 * request's tag MAC address.
 */
package com.talvario.drivewell.service.appserver;

import android.content.Context;

import com.talvario.drivewell.common.NetworkResultStatus;
import com.talvario.drivewell.service.CLog;
import com.talvario.drivewell.service.types.TagConnectionRequest;
import com.talvario.drivewell.service.types.TagConnectionResponse;
import com.google.gson.reflect.TypeToken;

public class TagStatusTask extends AppServerTask<TagConnectionRequest, TagConnectionResponse> {
    public TagStatusTask(Context context, TagConnectionRequest request) {
        super(context, request, new TypeToken<TagConnectionRequest>() {}.getType(),
                new TypeToken<TagConnectionResponse>() {}.getType());
    }

    @Override
    public NetworkResultStatus handleResult(TagConnectionResponse result) {
        return handleResponse(result);
    }

    public NetworkResultStatus handleResponse(TagConnectionResponse result) {
        // Any response, including null, maps to SUCCESS; only the request's MAC address is logged.
        CLog.i(getTag(), "handleResult response OK request=" + getRequest().tagMacAddress);
        return NetworkResultStatus.SUCCESS;
    }

    @Override
    public void handleNetworkError(int responseCode) {
        // Only logs: the error code and MAC address go to the info log rather than the warning
        // log.
        CLog.i(getTag(), "handleResult response NOT OK request=" + getRequest().tagMacAddress + " code=" + responseCode);
    }

    @Override
    public String getPath() {
        return "/mobile/v3/register_tag_connection";
    }

    @Override
    public String getTag() {
        return "AppServerTagStatusTask";
    }
}
