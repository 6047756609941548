/*
 * Server request that GETs AWS tokens and passes the parsed AwsTokens to the queued callback.
 */
package com.talvario.drivewell.model;

import com.talvario.drivewell.model.types.AwsTokens;
import com.talvario.drivewell.model.types.QueuedNetworkCallback;
import com.google.gson.reflect.TypeToken;

class GetAwsTokensTask extends AppServerAsyncTask<Void, AwsTokens> {
    public static final String TAG = "GetAwsTokensTask";

    public GetAwsTokensTask(QueuedNetworkCallback<AwsTokens> cb, Model model) {
        // The TypeToken has the base task parse the response as AwsTokens.
        super(HttpMethod.GET, "/mobile/v3/get_aws_tokens", null, null, new TypeToken<AwsTokens>(){}.getType(), cb, TAG, model);
    }
}
