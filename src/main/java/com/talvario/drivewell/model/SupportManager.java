/*
 * Sends support emails and map feedback to the app server as queued network tasks. Each public
 * method first calls checkState, fills in the user's email from the model's account manager, wraps
 * the request in a task and passes it to the model's task scheduler with the caller's callback.
 * Map feedback is serialized to JSON and sent through the same email support request type, so both
 * flows POST to one endpoint and differ only in how the response is parsed.
 */
package com.talvario.drivewell.model;

import com.talvario.drivewell.model.types.EmailSupportRequest;
import com.talvario.drivewell.model.types.EmailSupportResponse;
import com.talvario.drivewell.model.types.MapFeedbackRequest;
import com.talvario.drivewell.model.types.MapFeedbackResponse;
import com.talvario.drivewell.model.types.QueuedNetworkCallback;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

public class SupportManager extends AbstractManager {
    private static final String TAG = "SupportManager";

    SupportManager(Model model) {
        super(model);
    }

    public void emailSupportRequest(EmailSupportRequest param, QueuedNetworkCallback<EmailSupportResponse> callback) {
        checkState();
        // Changes the caller's request object in place: the account email is used only when the
        // caller supplied none.
        if (param.email == null) {
            param.email = mModel.getAccountManager().getUserEmail();
        }
        EmailSupportRequestTask task = new EmailSupportRequestTask(param, callback, mModel);
        mModel.getTaskScheduler().runUniqueTask(task, callback);
    }

    public void mapFeedbackRequest(MapFeedbackRequest param, QueuedNetworkCallback<MapFeedbackResponse> callback) {
        checkState();

        // The model's Gson writes snake_case field names, so the feedback body reaches the server
        // in the same JSON style as other requests.
        Type mapfeedbackrequestType = new TypeToken<MapFeedbackRequest>(){}.getType();
        String serializedMapFeedbackRequest = mModel.getGson().toJson(param, mapfeedbackrequestType);
        EmailSupportRequest emailParam = new EmailSupportRequest(serializedMapFeedbackRequest);
        // Always overwrites the email with the account's address, unlike emailSupportRequest,
        // which keeps an email the caller set.
        emailParam.email = mModel.getAccountManager().getUserEmail();

        MapFeedbackRequestTask task = new MapFeedbackRequestTask(emailParam, callback, mModel);
        mModel.getTaskScheduler().runUniqueTask(task, callback);
    }

    class EmailSupportRequestTask extends AppServerAsyncTask<EmailSupportRequest, EmailSupportResponse>{
        public static final String TAG ="EmailSupportRequestTask";

        public EmailSupportRequestTask(EmailSupportRequest request, QueuedNetworkCallback<EmailSupportResponse> callback,
                                       Model model) {
            super(HttpMethod.POST,
                    "/mobile/v3/email_support",
                    request,
                    new TypeToken<EmailSupportRequest>(){}.getType(),
                    new TypeToken<EmailSupportResponse>(){}.getType(),
                    callback,
                    TAG,
                    model);
        }
    }

    class MapFeedbackRequestTask extends AppServerAsyncTask<EmailSupportRequest, MapFeedbackResponse>{
        public static final String TAG ="MapFeedbackRequestTask";

        public MapFeedbackRequestTask(EmailSupportRequest request, QueuedNetworkCallback<MapFeedbackResponse> callback,
                                       Model model) {
            // Same method, path and request type as EmailSupportRequestTask; only the response
            // type differs, so the reply is parsed as MapFeedbackResponse.
            super(HttpMethod.POST,
                    "/mobile/v3/email_support",
                    request,
                    new TypeToken<EmailSupportRequest>(){}.getType(),
                    new TypeToken<MapFeedbackResponse>(){}.getType(),
                    callback,
                    TAG,
                    model);
        }
    }
}
