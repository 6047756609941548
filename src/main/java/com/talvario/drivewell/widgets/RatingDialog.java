/*
 * Shows a two-step rating prompt. The first dialog asks whether the user enjoys the app. "Yes"
 * logs analytics and opens a second dialog that offers to rate now or remind later. "No" logs
 * analytics and opens the email contact fragment tagged as rating feedback. Rating now stores the
 * current time under two preference keys and opens the store listing. Buttons in both dialogs get
 * the tool_bar color.
 */
package com.talvario.drivewell.widgets;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.widget.Button;

import com.talvario.drivewell.R;
import com.talvario.drivewell.app.ContactUsByEmailFragment;
import com.talvario.drivewell.app.DwApp;
import com.talvario.drivewell.app.DwApplication;
import com.talvario.drivewell.types.FeedbackSource;

import java.util.Calendar;

// If yes, shows a dialog with options to rate in google play or email
public class RatingDialog extends DialogFragment {

    public static final String TAG = "RatingDialog";

    /**
     * Set only by newInstance; a fragment recreated by the system starts with it null, which
     * onCreateDialog handles.
     */
    private DwApp app;

    public static RatingDialog newInstance(DwApp app) {
        RatingDialog fragment = new RatingDialog();
        fragment.app = app;
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Recreated by the system without newInstance; the hosting activity is the app
        if (app == null) {
            // Needs the hosting activity to be a DwApp, otherwise the cast throws.
            app = (DwApp) getActivity();
        }
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(app);
        builder.setMessage(R.string.rate_enjoy_dialog)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // OPEN DIALOG
                        DwApplication.AppAnalyticsSingleton.logButtonPressAnalytics(R.string.analytics_rating, R.string.analytics_action_rate_enjoyed_yes);
                        showRateDialog();
                    }
                })
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        DwApplication.AppAnalyticsSingleton.logButtonPressAnalytics(R.string.analytics_rating, R.string.analytics_action_rate_enjoyed_no);
                        // Reuses the app's fragment navigation to send the user to the feedback
                        // form, tagged with FeedbackSource.RATING.
                        app.showFragment("ContactUsByEmailFragment", ContactUsByEmailFragment.newInstance(FeedbackSource.RATING));
                    }
                });
        // Create the AlertDialog object and return it
        return builder.create();
    }


    // Set button color
    @Override
    public void onStart() {
        super.onStart();
        // Buttons only exist once the dialog has been shown, so coloring happens after
        // super.onStart().
        AlertDialog alertDialog = (AlertDialog) getDialog();
        Button positiveBtn = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
        Button negativeBtn = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        positiveBtn.setTextColor(ContextCompat.getColor(app, R.color.tool_bar));
        negativeBtn.setTextColor(ContextCompat.getColor(app, R.color.tool_bar));
    }

    /**
     * showRateDialog
     * <p/>
     * Accepts a user prompt and shows the user the dialog to rate the app.
     */
    public void showRateDialog() {
        // The second dialog is built directly on the activity and is not managed by this fragment,
        // so it is not restored after a configuration change.
        AlertDialog.Builder builder = new AlertDialog.Builder(app);
        builder.setMessage(R.string.rate_dialog)
                .setPositiveButton(R.string.rate, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Remember when the rating prompt was acted on, for badge and promo
                        final SharedPreferences.Editor editor = app.getSharedPreferences().edit();
                        // Both keys get the same moment, read by two separate calls. apply()
                        // writes in the background without blocking the click.
                        editor.putLong("PREF_IN_APP_RATING_SHOWN_FROM_BADGE_DATE", Calendar.getInstance().getTimeInMillis());
                        editor.putLong("PREF_IN_APP_RATING_SHOWN_FROM_PROMO_DATE", Calendar.getInstance().getTimeInMillis());
                        editor.apply();

                        // Track analytics
                        DwApplication.AppAnalyticsSingleton.logButtonPressAnalytics(R.string.analytics_rating, R.string.analytics_action_rate_now);

                        // Open the store listing
                        final Intent intent = new Intent(Intent.ACTION_VIEW);
                        // The market: scheme is handled by whichever installed app registers for
                        // it, with the listing chosen by this app's package name.
                        intent.setData(Uri.parse("market://details?id=" + app.getPackageName()));
                        app.startActivity(intent);
                    }
                })
                .setNegativeButton(R.string.remind_me_later, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Dismiss dialog
                        // Track analytics
                        DwApplication.AppAnalyticsSingleton.logButtonPressAnalytics(R.string.analytics_rating, R.string.analytics_action_rate_remind);
                        // Cancelling only closes the dialog; nothing is stored, so the prompt can
                        // appear again later.
                        dialog.cancel();
                    }
                });
        AlertDialog d = builder.create();
        d.show();

        // Set button colors
        d.getButton(AlertDialog.BUTTON_NEGATIVE)
                .setTextColor(ContextCompat.getColor(app, R.color.tool_bar));
        d.getButton(AlertDialog.BUTTON_POSITIVE)
                .setTextColor(ContextCompat.getColor(app, R.color.tool_bar));
    }


}
