/*
 * Posts a friend invitation to the app server and reports the outcome on the event bus. For
 * invitations by phone number, it also opens the SMS composer with the text the server returned.
 * The background step posts the result with the invitee list and whether a mobile number was set.
 * The UI-thread step records the sent requests with the friend manager, then looks for a server
 * text whose number matches the request's. An error while launching the SMS app is shown to the
 * user as a toast.
 */
package com.talvario.drivewell.model;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Telephony;
import android.widget.Toast;

import com.talvario.drivewell.model.bus.BusProvider;
import com.talvario.drivewell.model.types.FriendMobileText;
import com.talvario.drivewell.model.types.InviteFriendRequest;
import com.talvario.drivewell.model.types.InviteFriendResponse;
import com.talvario.drivewell.model.types.InviteFriendsResponse;
import com.talvario.drivewell.model.types.QueuedNetworkCallback;
import com.talvario.drivewell.service.CLog;
import com.google.gson.reflect.TypeToken;

import java.util.List;

class InviteFriendTask extends AppServerAsyncTask<InviteFriendRequest, InviteFriendsResponse> {

    private static final String TAG = "InviteFriendTask";
    final InviteFriendRequest mRequest;

    List<InviteFriendRequest.Invitee> invitees;

    boolean isPhoneInvite = false;

    public InviteFriendTask(InviteFriendRequest request, QueuedNetworkCallback<InviteFriendsResponse> callback, Model model) {
        super(HttpMethod.POST, "/mobile/v3/invite_friends", request,
                new TypeToken<InviteFriendRequest>(){}.getType(),
                new TypeToken<InviteFriendsResponse>() {}.getType(),
                callback, TAG, model);
        // Kept from the request so the bus event can name who was invited.
        this.invitees = request.to;
        mRequest = request;
    }

    @Override
    protected void doInBackgroundEndCallback(InviteFriendsResponse result) {
        boolean success = result.isSuccess;
        isPhoneInvite = mRequest.getMobile() != null;
        // The event is posted whether or not the call succeeded, carrying the success flag.
        BusProvider.getInstance().post(new InviteFriendResponse(invitees, result.isSuccess, isPhoneInvite));
    }

    @Override
    protected void onPostExecuteCallback(InviteFriendsResponse result) {
        if (result.isSuccess) {
            mModel.getFriendManager().saveFriendRequestsSent(result);

            String mobile = mRequest.getMobile();
            if (mobile != null) {
                List<FriendMobileText> mobileTexts = result.mobileTexts;
                if (mobileTexts != null && mobileTexts.size() > 0) {
                    for (FriendMobileText mobile_text : mobileTexts) {
                        // Only texts whose number equals the request's mobile exactly are used,
                        // and each match opens its own composer.
                        if (mobile.equals(mobile_text.mobile)) {
                            sendSms(mobile_text.text, mobile_text.mobile);
                        }
                    }
                }
            }
        }
    }


    private void sendSms(String preformattedText, String mobileNumber) {
        try {
            // From KitKat on, the intent targets the default SMS app when one is set. Older
            // releases use a generic view intent with the number as an address extra.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                String defaultSmsPackage = Telephony.Sms.getDefaultSmsPackage(mModel.getContext());
                Intent smsIntent = new Intent(Intent.ACTION_SENDTO);
                smsIntent.setType("text/plain");
                smsIntent.putExtra("sms_body", preformattedText);
                smsIntent.setData(Uri.parse("smsto:" + mobileNumber));
                smsIntent.putExtra("exit_on_sent", true);
                if(defaultSmsPackage != null) {
                    smsIntent.setPackage(defaultSmsPackage);
                }
                // Needed to start an activity from a context that is not an Activity.
                smsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mModel.getContext().startActivity(smsIntent);
            } else {
                Intent smsIntent = new Intent(android.content.Intent.ACTION_VIEW);
                smsIntent.putExtra("address", mobileNumber);
                smsIntent.putExtra("sms_body", preformattedText);
                smsIntent.putExtra("exit_on_sent", true);
                smsIntent.setData(Uri.parse("smsto:" + mobileNumber));
                smsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mModel.getContext().startActivity(smsIntent);
            }
        } catch (Exception e) {
            // Any failure, such as no app handling the intent, falls back to a toast suggesting
            // email instead.
            Toast.makeText(mModel.getContext(), "Error sending SMS.  Please send an email instead.", Toast.LENGTH_LONG).show();
            CLog.e(TAG, "sendSms", e);
        }
    }
}
