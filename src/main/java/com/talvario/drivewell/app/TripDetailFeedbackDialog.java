/*
 * Dialog on the trip detail screen for sending feedback about the tapped map event, with an
 * expected-speed-limit field shown only for speeding events. Its title and message come from
 * TripDetailActivity's currentMarker, and the activity's collectAndSendFeedbackData performs the
 * send. If the account has no email yet, an EmailDialog asks for one, and the send is retried when
 * an Otto Profile event carrying an email arrives. The same subscriber, registered while the
 * dialog is resumed, receives the MapFeedbackResponse. On success it shows a confirmation; on
 * failure it logs analytics and shows an error dialog.
 */
package com.talvario.drivewell.app;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talvario.drivewell.R;
import com.talvario.drivewell.model.bus.BusProvider;
import com.talvario.drivewell.model.types.MapEventType;
import com.talvario.drivewell.model.types.MapFeedbackResponse;
import com.talvario.drivewell.model.types.Profile;
import com.talvario.drivewell.model.util.ErrorCodeToErrorMessage;
import com.talvario.drivewell.service.CLog;
import com.talvario.drivewell.widgets.EmailDialog;
import com.squareup.otto.Subscribe;

public class TripDetailFeedbackDialog extends AppCompatDialogFragment {
    public final static String TAG = "TripDetailFeedbackDialog";
    /**
     * Bundle key for the MapEventType, stored as a Parcelable in the fragment arguments so it
     * survives fragment recreation.
     */
    private final static String ARG_TYPE = "type";

    private EditText mFeedbackComment;
    private EditText mExpectedSpeedLimit;
    private RelativeLayout mSpeedFeedbackContainer;
    private TextView mExpectedSpeedLimitUnits;
    /**
     * Keeps the subscriber registered at most once per resume and unregistered only if it was
     * registered.
     */
    boolean mIsLocalBusRegistered = false;
    Subscriber mSubscriber = new Subscriber();

    private TripDetailActivity mActivity;
    /**
     * Set only when Send opens the email prompt, so a later Profile event resends the feedback;
     * nothing here resets it.
     */
    private boolean mEmailDialogShown = false;
    DwApplication mApp;

    /**
     * Lets the Send handler and the success OK button reach the created dialog; inside onShow the
     * parameter shadows it, hence the qualified access.
     */
    AlertDialog dialog;
    /**
     * Only this factory sets mApp. An instance created any other way has it null, and mActivity is
     * taken from the host activity in onCreateDialog.
     */
    public static TripDetailFeedbackDialog newInstance(MapEventType type, TripDetailActivity activity) {
        TripDetailFeedbackDialog fragment = new TripDetailFeedbackDialog();
        Bundle args = new Bundle();
        args.putParcelable(ARG_TYPE, type);
        fragment.setArguments(args);
        fragment.mActivity = activity;
        fragment.mApp = (DwApplication) activity.getApplication();
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Resources res = getContext().getResources();
        MapEventType type = getArguments().getParcelable(ARG_TYPE);
        // Reassigned from the host on every creation, so it is set even without newInstance; the
        // cast requires a TripDetailActivity host.
        mActivity = (TripDetailActivity) getActivity();

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.fragment_trip_feedback_dialog, null);
        builder.setView(view);

        mSpeedFeedbackContainer = (RelativeLayout)view.findViewById(R.id.speed_feedback_container);
        mExpectedSpeedLimit = (EditText)view.findViewById(R.id.expected_speed_limit_edit);
        mExpectedSpeedLimitUnits = (TextView)view.findViewById(R.id.expected_speed_limit_units);

        mFeedbackComment = (EditText)view.findViewById(R.id.feedback_comment);

        // Only SPEEDING reveals the speed-limit field; for other types its text is still read and
        // sent.
        if(type.equals(MapEventType.SPEEDING)) {
            showSpeeding();
        }

        // Requires the activity to have a currentMarker when the dialog is created.
        builder.setTitle(mActivity.currentMarker.getTitle());
        String content = mActivity.currentMarker.getSnippet();
        // A message is added only for a non-empty snippet, so markers without one get a title-only
        // dialog.
        if (content!=null && !content.isEmpty()){
            builder.setMessage(content);
        }
        // Send gets no dialog listener here; its handler is attached in onShow instead, so
        // clicking it does not dismiss the dialog and validation errors stay visible.
        builder.setPositiveButton("Send", null)
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                return;
            }
        });

        dialog = builder.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {

                // Buttons exist only once the dialog is shown, which is why the handler is
                // attached here.
                Button b = TripDetailFeedbackDialog.this.dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                b.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Checks run in order: a blank or whitespace-only comment sets an error on
                        // the field, and a missing account email opens the email prompt instead of
                        // sending. Otherwise, the trimmed comment and speed limit (possibly empty)
                        // are sent.
                        if (mFeedbackComment.getText().toString().trim().isEmpty() ) {
                            mFeedbackComment.setError(getString(R.string.mapFeedbackCannotBeBlank));

                        }
                        else if (mActivity.mModel.getAccountManager().getUserEmail() == null)
                        {
                            EmailDialog.newInstance(mActivity,getString(R.string.supportNeedEmailPrompt),
                                    null,getString(R.string.cancel)) .show(mActivity.getFragmentManager(), TAG);
                            // Sending then resumes from Subscriber.onProfileChanged once a profile
                            // with an email arrives.
                            mEmailDialogShown = true;
                        }
                        else {
                            // The dialog stays open while sending; it is closed only from the
                            // success confirmation.
                            mActivity.collectAndSendFeedbackData(mFeedbackComment.getText().toString().trim(),
                                    mExpectedSpeedLimit.getText().toString().trim());
                        }
                    }
                });
            }
        });
        dialog.show();
        return dialog;
    }


    private void showSpeeding() {
        mSpeedFeedbackContainer.setVisibility(View.VISIBLE);
        // The units label switches to the KPH string only when miles are not preferred.
        if (!mActivity.isMilesPreferred()) {
            mExpectedSpeedLimitUnits.setText(R.string.mapFeedbackExpectedSpeedLimitKPH);
        }
        mExpectedSpeedLimit.setFocusableInTouchMode(true);
        // Focus goes to the speed-limit field so the user types it first.
        mExpectedSpeedLimit.requestFocus();
    }

    @Override
    public void onResume() {
        super.onResume();
        if(!mIsLocalBusRegistered) {
            BusProvider.getInstance().register(mSubscriber);
            mIsLocalBusRegistered = true;
        }
    }
    @Override
    public void onPause() {
        super.onPause();
        if(mIsLocalBusRegistered) {
            BusProvider.getInstance().unregister(mSubscriber);
            mIsLocalBusRegistered = false;
        }
    }


    private class Subscriber {
        @Subscribe
        public void onProfileChanged(Profile profile) {
            if (profile.isSuccess) {
                // Resends only if this dialog opened the email prompt and the new profile carries
                // an email; unsuccessful profile events are ignored.
                if (mEmailDialogShown && profile.email != null) {
                    mActivity.collectAndSendFeedbackData(mFeedbackComment.getText().toString().trim(),
                            mExpectedSpeedLimit.getText().toString().trim());
                }
            }
        }
        @Subscribe
        public void onMapFeedbackResponse(MapFeedbackResponse response) {
            CLog.v(TAG, "onMapFeedbackResponse " + response);
            // Success shows a separate framework AlertDialog; its OK dismisses this feedback
            // dialog and stops the activity's interactive mode.
            if (response.isSuccess) {
                android.app.AlertDialog.Builder globalDialog = new android.app.AlertDialog.Builder(mActivity);
                globalDialog.setTitle(R.string.supportEmailSuccessTitle)
                        .setMessage(R.string.supportEmailSuccessBody)
                        .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                               TripDetailFeedbackDialog.this.dialog.dismiss();
                               mActivity.stopInteractiveMode();
                            }
                        });
                globalDialog.create().show();
            } else {
                // Failure is logged as an analytics result first. The error dialog then uses the
                // appserver_error_code_strings array to turn the response into a message.
                DwApplication.AppAnalyticsSingleton.logResultAnalytics(getString(R.string.analytics_trip_feedback), getString(R.string.analytics_response_map_feedback_failed));
                new ErrorCodeToErrorMessage(TAG).showErrorInDialog(mActivity, response, R.array.appserver_error_code_strings, R.string.ok, R.string.sorry, R.string.network_error_body);
            }
        }
    }
}
