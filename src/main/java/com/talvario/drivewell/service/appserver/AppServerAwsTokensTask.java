/*
 * Fetches AWS tokens with a GET, because the request is null, and stores them only when an access
 * key is present; callers read the outcome from the returned status.
 */
package com.talvario.drivewell.service.appserver;

import android.content.Context;

import com.talvario.drivewell.common.AwsTokens;
import com.talvario.drivewell.common.NetworkResultStatus;
import com.talvario.drivewell.service.CLog;
import com.google.gson.reflect.TypeToken;

/**
 * Fetches temporary AWS credentials and stores them with AwsTokens.set for the uploads and the
 * results download.
 */
public class AppServerAwsTokensTask extends AppServerTask<Void, AwsTokens> {
    /**
     * The null request and request type make makeRequest use GET; only the response type is given.
     */
    public AppServerAwsTokensTask(Context context) {
        super(context, null, null, new TypeToken<AwsTokens>() {}.getType());
    }

    @Override
    public NetworkResultStatus handleResult(AwsTokens tokens) {
        // A missing body or a missing access key counts as a client error, and AwsTokens.set is
        // not called.
        if (tokens == null || tokens.accessKey == null) {
            return NetworkResultStatus.CLIENT_ERROR;
        }
        AwsTokens.set(tokens);
        return NetworkResultStatus.SUCCESS;
    }

    @Override
    public void handleNetworkError(int code) {
        CLog.w(getTag(), "handleNetworkError code=" + code);
    }

    @Override
    public String getPath() {
        return "/mobile/v3/get_aws_tokens";
    }

    @Override
    public String getTag() {
        return "AppServerAwsTokensTask";
    }
}
