/*
 * Tells the backend that new data was uploaded, first by sending an SQS message built from the
 * user secret and device ID with temporary AWS tokens. If the queue service refuses the request,
 * it falls back to NotifyDataUploadTask on the app server. Missing tokens raise
 * AwsCredentialsException and a missing user secret returns false. A client-side failure calls
 * AwsTokens.invalidate() and returns false.
 */
package com.talvario.drivewell.service.aws;

import android.content.Context;
import android.util.Base64;

import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.auth.BasicSessionCredentials;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.sqs.AmazonSQSClient;
import com.amazonaws.services.sqs.model.SendMessageRequest;
import com.talvario.drivewell.common.AwsTokens;
import com.talvario.drivewell.common.NetworkResultStatus;
import com.talvario.drivewell.service.AppConfiguration;
import com.talvario.drivewell.service.AwsCredentialsException;
import com.talvario.drivewell.service.CLog;
import com.talvario.drivewell.service.appserver.NotifyDataUploadTask;

import java.io.UnsupportedEncodingException;

public class AwsBackendNotifier {
    private final Context context;
    private final AppConfiguration configuration;

    public AwsBackendNotifier(Context context) {
        this.context = context;
        configuration = AppConfiguration.getConfiguration(context);
    }

    /**
     * Returns null when no tokens are available, which postToQueue turns into
     * AwsCredentialsException; the client uses the session credentials and the region named in
     * configuration.
     */
    private AmazonSQSClient createSqsClient() {
        AwsTokens tokens = AwsTokens.get();
        if (tokens == null) {
            return null;
        }
        AmazonSQSClient sq = new AmazonSQSClient(new BasicSessionCredentials(tokens.accessKey,
                tokens.secretKey, tokens.sessionToken));
        Region region = Region.getRegion(Regions.fromName(configuration.getAwsRegion()));
        if (region == null) {
            CLog.e("AwsBackendNotifier", "Cannot find region from config=" + configuration.getAwsRegion());
        }
        sq.setRegion(region);
        return sq;
    }

    /** Posts a notification message for the backend to the SQS queue. */
    public boolean postToQueue() throws AwsCredentialsException {
        AmazonSQSClient sqsClient = createSqsClient();
        if (sqsClient == null) {
            throw new AwsCredentialsException();
        }
        final AppConfiguration config = AppConfiguration.getConfiguration();

        String userID = config.getUserSecret();
        if (userID == null) {
            CLog.w("AwsBackendNotifier", "Cannot postToQueue without valid userID");
            return false;
        }

        // The message is the user secret and device ID joined by a space, Base64 encoded with flag
        // 0 (Android's DEFAULT), which adds line breaks to the output.
        final String messageString = userID + " " + config.getDeviceID();
        String bytes64;
        try {
            bytes64 = Base64.encodeToString(messageString.getBytes("UTF-8"), 0);
        } catch (UnsupportedEncodingException e) { // never happens
            CLog.e("AwsBackendNotifier", "encoding failed", e);
            return false;
        }
        SendMessageRequest msg = new SendMessageRequest(config.getNotificationQueueName(), bytes64);
        try {
            CLog.i("AwsBackendNotifier", "posted to queue msg id=" + sqsClient.sendMessage(msg).getMessageId());
            return true;
        } catch (AmazonServiceException ase) {
            CLog.w("AwsBackendNotifier", "SendMessageRequest failed code=" + ase.getStatusCode()
                        + " " + ase.getMessage());
            return notifyViaAppServer();
        } catch (AmazonClientException ace) {
            CLog.i("AwsBackendNotifier", "sendMessage client failure " + ace.toString());
            AwsTokens.invalidate();
            return false;
        }
    }

    private boolean notifyViaAppServer() {
        NotifyDataUploadTask task = new NotifyDataUploadTask(context);
        // The result returned here is used directly, and only SUCCESS counts as delivered.
        NetworkResultStatus networkResultStatus = task.makeRequest();
        if (networkResultStatus == NetworkResultStatus.SUCCESS) {
            CLog.i("AwsBackendNotifier", "notifyBackendViaAppServer success");
            return true;
        }
        return false;
    }
}
