/*
 * Lets the user change the leaderboard username in an alert dialog. onCreateDialog builds the view
 * and shows the current name in bold in the prompt, and onStart attaches the real submit handler
 * once the dialog's buttons exist. Submitting pushes the shared profile with the new name. Success
 * refreshes the leaderboard and closes the dialog, while a failure restores the old name and shows
 * an error on the text field. The fragment is registered on the event bus only between onResume
 * and onPause.
 */
package com.talvario.drivewell.widgets;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.talvario.drivewell.R;
import com.talvario.drivewell.app.DwApp;
import com.talvario.drivewell.model.bus.BusProvider;
import com.talvario.drivewell.model.types.Delay;
import com.talvario.drivewell.model.types.NetworkCallback;
import com.talvario.drivewell.model.types.Profile;
import com.talvario.drivewell.service.CLog;

/**
 * Modifies username for leaderboard.
 */

public class UsernameDialog extends DialogFragment {
    public static final String TAG = "UsernameDialog";
    public static final String PREF_USERNAME_DIALOG_SHOWN = "PREF_USERNAME_DIALOG_SHOWN";

    /**
     * Set by newInstance, or taken from the host activity in onCreateDialog when the fragment was
     * created without it.
     */
    private DwApp app;
    private TextView mUsernamePrompt;
    private EditText mUsernameView;

    /**
     * The app is stored in a field and not in the arguments, so an instance that Android creates
     * again starts with a null app, which onCreateDialog covers.
     */
    public static UsernameDialog newInstance(DwApp app) {
        UsernameDialog usernameDialog = new UsernameDialog();
        usernameDialog.app = app;
        return usernameDialog;
    }

    @Override
    public void onResume() {
        super.onResume();
        CLog.v(TAG, "onResume");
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
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        if (app == null) {
            app = (DwApp) getActivity();
        }
        LayoutInflater inflater = getActivity().getLayoutInflater();
        final View dialogView = inflater.inflate(R.layout.dialog_username, null);
        mUsernamePrompt = (TextView) dialogView.findViewById(R.id.username_prompt);
        mUsernameView = (EditText) dialogView.findViewById(R.id.new_username_view);
        // Without a loaded profile, the prompt keeps the text from the layout.
        if (app.mProfile != null) {
            String usernamePromptString = String.format(getString(R.string.leaderboard_username_dialog_prompt), app.mProfile.username);
            SpannableStringBuilder str = new SpannableStringBuilder(usernamePromptString);
            // The bold span starts after the first "is " in the formatted prompt and covers the
            // username; for example, in "Your name is alex" it starts at index 13 and ends at 17.
            int boldStartIndex = usernamePromptString.indexOf("is ") + 3;
            int boldEndIndex = boldStartIndex + app.mProfile.username.length();
            str.setSpan(new StyleSpan(Typeface.BOLD), boldStartIndex, boldEndIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            mUsernamePrompt.setText(str);
        }
        // Starts a profile load with no callback, separately from the prompt built above.
        app.getModel().getAccountManager().loadProfile();

        // The positive button gets a null listener here, and onStart replaces its click handling
        // so the dialog stays open when a submit fails.
        builder
                .setView(dialogView)

                .setPositiveButton(R.string.submit, null)

                .setNegativeButton(R.string.skip, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Skip only cancels the dialog and changes nothing.
                        dialog.cancel();
                    }
                });

        return builder.create();
    }

    @Override
    public void onStart() {
        super.onStart();
        // DialogFragment shows the dialog in super.onStart, so only after that call does getButton
        // return the created buttons.
        AlertDialog d = (AlertDialog) getDialog();
        Button positiveButton = d.getButton(AlertDialog.BUTTON_POSITIVE);
        Button negativeButton = d.getButton(AlertDialog.BUTTON_NEGATIVE);

        positiveButton.setTextColor(ContextCompat.getColor(app, R.color.tool_bar));
        negativeButton.setTextColor(ContextCompat.getColor(app, R.color.tool_bar));

        if ( d!= null) {
            Button positiveBtn
                    = d.getButton(Dialog.BUTTON_POSITIVE);

            // Setting the button's own listener replaces the AlertDialog behaviour of closing on
            // any click; here only a successful push calls dismiss.
            positiveBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    // Surrounding spaces are trimmed, and an empty name is still sent for the
                    // server to accept or reject.
                    String newUsername = mUsernameView.getText().toString().trim();
                    // With no profile loaded, pressing submit does nothing.
                    if (app.mProfile != null) {
                        // The shared profile takes the new name before the push and gets the
                        // previous name back if the push fails.
                        final Profile pushedProfile = app.mProfile;
                        final String previousUsername = pushedProfile.username;
                        app.mProfile.username = newUsername;
                        app.getModel().getAccountManager().pushProfile(app.mProfile, new NetworkCallback<Profile>(){
                            @Override
                            public void post(Profile response) {
                                if (!response.isSuccess) {
                                    // The old name goes back onto the captured profile object,
                                    // even if app.mProfile points to another profile by then.
                                    pushedProfile.username = previousUsername;
                                }
                                if (response.isSuccess) {
                                    // refresh the leaderboard so it shows the new username
                                    app.getModel().getLeaderboardManager().pullLeaderboard(Delay.NONE, null);
                                    // Toast and dismiss follow the leaderboard request without
                                    // waiting for its result.
                                    Toast.makeText(app, R.string.leaderboard_username_dialog_success, Toast.LENGTH_SHORT).show();
                                    dismiss();
                                } else if (response.httpCode == 400) {
                                    // HTTP 400 is shown as an invalid name and any other failure
                                    // as a general failure; in both cases the dialog stays open
                                    // for another try.
                                    mUsernameView.setError(app.getString(R.string.leaderboard_username_dialog_invalid));
                                } else {
                                    mUsernameView.setError(app.getString(R.string.leaderboard_username_dialog_failure));
                                }
                            }
                        });
                    }
                }
            });
        }
    }
}
