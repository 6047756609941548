/*
 * A dialog that asks for the user's email address and saves it to their profile. newInstance
 * stores the activity and optional prompt and button texts, and onCreateDialog builds an
 * AlertDialog with default Submit and Skip labels and starts loading the profile. onStart replaces
 * the positive button's click handling, so the dialog stays open until the server accepts the
 * address. Bus registration follows onResume and onPause.
 */
package com.talvario.drivewell.widgets;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.talvario.drivewell.R;
import com.talvario.drivewell.app.AppModelActivity;
import com.talvario.drivewell.model.bus.BusProvider;
import com.talvario.drivewell.model.types.NetworkCallback;
import com.talvario.drivewell.model.types.Profile;
import com.talvario.drivewell.model.util.EmailUtils;
import com.talvario.drivewell.service.CLog;

public class EmailDialog extends DialogFragment {

    public static final String PREF_USERNAME_DIALOG_SHOWN = "PREF_USERNAME_DIALOG_SHOWN";
    public static final String TAG = "EmailDialog";
    private AppModelActivity app;
    private EditText mEmailView;
    private TextView mEmailPrompt;
    private String mEmailPromptText, mPositiveButtonText, mNegativeButtonText;

    /**
     * Leaves the prompt and button texts null, so the layout's prompt and the default Submit and
     * Skip labels are used.
     */
    public static EmailDialog newInstance(AppModelActivity app) {
        EmailDialog f = new EmailDialog();
        f.app = app;
        return f;
    }

    public static EmailDialog newInstance(AppModelActivity app,
                                     String emailPrompt,
                                     String positiveButtonText,
                                     String negativeButtonText) {
        EmailDialog f = new EmailDialog();
        f.app = app;
        f.mEmailPromptText = emailPrompt;
        f.mPositiveButtonText = positiveButtonText;
        f.mNegativeButtonText = negativeButtonText;
        return f;
    }

    @Override
    public void onResume() {
        super.onResume();
        CLog.v(TAG, "onResume");
        // Paired with the unregister in onPause so each resume/pause cycle registers exactly once.
        BusProvider.getInstance().register(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        CLog.v(TAG, "onPause");
        BusProvider.getInstance().unregister(this);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // When Android recreates the fragment through its no-argument constructor, the fields set
        // in newInstance are empty, so the host activity is used instead and must be an
        // AppModelActivity.
        if (app == null) {
            app = (AppModelActivity) getActivity();
        }
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Layout
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View v = inflater.inflate(R.layout.dialog_email, null);
        mEmailPrompt = (TextView) v.findViewById(R.id.email_prompt);

        mEmailView = (EditText) v.findViewById(R.id.new_email_view);

        if (mEmailPromptText != null) {
            mEmailPrompt.setText(mEmailPromptText);
        }
        // Requests the profile that the submit handler later reads from app.mProfile.
        app.getModel().getAccountManager().loadProfile();
        builder.setView(v);

        if (mPositiveButtonText != null) {
            // No listener is given here because an AlertDialog button listener dismisses the
            // dialog on any click; the real handler is attached in onStart instead.
            builder.setPositiveButton(mPositiveButtonText, null);
        } else {
            builder.setPositiveButton(R.string.submit, null);
        }

        DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        };

        if (mNegativeButtonText != null) {
            builder.setNegativeButton(mNegativeButtonText, cancelListener);
        } else {
            builder.setNegativeButton(R.string.skip, cancelListener);
        }

        // Create the AlertDialog object and return it
        return builder.create();
    }

    @Override
    public void onStart() {
        super.onStart();

        // super.onStart has shown the dialog, so its buttons exist and getButton returns them.
        final AlertDialog d = (AlertDialog) getDialog();

        final Button b = d.getButton(DialogInterface.BUTTON_POSITIVE);
        final Button c = d.getButton(AlertDialog.BUTTON_NEGATIVE);

        b.setTextColor(ContextCompat.getColor(app, R.color.tool_bar));
        c.setTextColor(ContextCompat.getColor(app, R.color.tool_bar));



        if(d != null) {
            Button positiveButton = (Button) d.getButton(Dialog.BUTTON_POSITIVE);
            positiveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The address is trimmed and checked. An invalid one, or a rejected push, sets
                    // an error on the field and keeps the dialog open, with a 400 showing the
                    // invalid-address text and other failures the generic one. Only a successful
                    // push shows a toast and dismisses. With no loaded profile, a valid address
                    // does nothing.
                    final String email = mEmailView.getText().toString().trim();
                    if (!EmailUtils.isValidEmail(email)){
                        mEmailView.setError(app.getString(R.string.dash_email_dialog_invalid));
                        return;
                    }
                    if (app.mProfile != null){
                        app.mProfile.email = email;
                        app.getModel().getAccountManager().pushProfile(app.mProfile, new NetworkCallback<Profile>() {
                            @Override
                            public void post(Profile response) {
                                if (response.isSuccess) {
                                    Toast.makeText(app, R.string.dash_email_dialog_success, Toast.LENGTH_SHORT).show();
                                    EmailDialog.this.dismiss();
                                } else {
                                    if (response.httpCode == 400) {
                                        mEmailView.setError(app.getString(R.string.dash_email_dialog_invalid));
                                    } else {
                                        mEmailView.setError(app.getString(R.string.dash_email_dialog_failure));
                                    }
                                }
                            }
                        });
                    }
                }
            });
        }
    }
}
