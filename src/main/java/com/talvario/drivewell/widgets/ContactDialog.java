/*
 * A dialog that invites a friend, either by typing an email address or by connecting Facebook,
 * depending on the type given to newInstance. newInstance stores the title, message and type, and
 * onCreateDialog builds a full-screen, transparent-backed dialog that shows only the matching
 * section and wires the close, send and Facebook buttons. A send pushes an InviteFriendRequest
 * with no callback; the outcome arrives later as an InviteFriendResponse on the event bus in
 * onContactInvited, which is only delivered while the fragment is registered between onResume and
 * onPause. Each edit of the address hides the error view and recolours the send button by whether
 * the text is a valid email.
 */
package com.talvario.drivewell.widgets;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.talvario.drivewell.R;
import com.talvario.drivewell.app.DwApp;
import com.talvario.drivewell.app.DwApplication;
import com.talvario.drivewell.app.DwFragment;
import com.talvario.drivewell.model.bus.BusProvider;
import com.talvario.drivewell.model.types.InviteFriendRequest;
import com.talvario.drivewell.model.types.InviteFriendResponse;
import com.talvario.drivewell.model.util.EmailUtils;
import com.talvario.drivewell.service.CLog;
import com.squareup.otto.Subscribe;

import java.util.Locale;

public class ContactDialog extends DialogFragment implements TextWatcher {
    String TAG = "ContactDialog";
    DwFragment mFragment;
    DwApp mActivity;

    /**
     * Guards the bus calls so onResume registers and onPause unregisters at most once per cycle,
     * keeping registration balanced.
     */
    boolean mIsBusRegistered = false;
    public enum DialogType {FacebookDialog, EmailDialog};

    /**
     * Static, so each newInstance call sets the type seen by every ContactDialog, including
     * instances built earlier.
     */
    static DialogType mType;

    EditText mEmailText;
    Button mSendButton;
    View mErrorView;

    String mAnalyticsTitle;

    String mTitle, mMessage ;
    String mEmailPreFill;
    ImageView dialogBadgeImage;
    TextView dialogTitle;
    TextView dialogSummary;
    TextView dialogMessage;
    Button closeButton;

    @Override
    public void onPause() {
        super.onPause();
        if (mIsBusRegistered) {
            BusProvider.getInstance().unregister(this);
            mIsBusRegistered = false;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!mIsBusRegistered) {
            BusProvider.getInstance().register(this);
            mIsBusRegistered = true;
        }
        /* If Facebook has already been enabled close the dialog */
        if (mActivity.facebookIsLoggedIn() &&
                mType == DialogType.FacebookDialog) {

            //Log Analytics
            DwApplication.AppAnalyticsSingleton.logResultAnalytics(
                    mAnalyticsTitle,
                    getString(R.string.analytics_result_facebook_loggedin),
                    1);

            // Reached only for a Facebook dialog when the user is already logged in, for example
            // on returning from the Facebook login started by the connect button.
            mActivity.showFragment("LeaderboardFragment");
            this.dismiss();
        }
    }

    public static ContactDialog newInstance(DwFragment f, String title, String message, DialogType type, Context activity) {
        ContactDialog frag = new ContactDialog();
        frag.mFragment = f;
        // A null title or message gets placeholder text; a non-null message is trimmed, so "  Hi
        // there " shows as "Hi there".
        frag.mTitle = (title == null) ? "No titile" : title;
        frag.mMessage = (message == null) ? "No message" : message.trim();
        // Written to the static field, not to frag.
        mType = type;

        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The analytics title is set first because onResume and every listener below pass it to
        // the analytics calls.
        if(mType==DialogType.EmailDialog){
            mAnalyticsTitle=getString(R.string.analytics_invite_dialog_facebook);
        }else{
            mAnalyticsTitle=getString(R.string.analytics_invite_dialog_facebook);
        }

        // The host activity must be a DwApp; onResume, the text watcher and hideKeyboard all rely
        // on mActivity being set here.
        mActivity = (DwApp) getActivity();
        Dialog alertDialog = new Dialog(getActivity());
        // The no-title feature is requested before setContentView, since Android rejects feature
        // requests once content has been added.
        alertDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        alertDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
        alertDialog.setContentView(R.layout.fragment_dialog_contact);
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(
                android.graphics.Color.TRANSPARENT));

        closeButton = (Button) alertDialog.findViewById(R.id.close_button);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                //Log Analytics
                DwApplication.AppAnalyticsSingleton.logButtonPressAnalytics(
                        mAnalyticsTitle,
                        getString(R.string.analytics_action_close_button),0);

                // Hide keyboard
                hideKeyboard();

                // Dismiss dialog
                dismiss();
            }
        });

        dialogBadgeImage = (ImageView) alertDialog.findViewById(R.id.dialog_badge_image);

        dialogTitle = (TextView) alertDialog.findViewById(R.id.title);
        dialogTitle.setText(mTitle);
        dialogMessage = (TextView) alertDialog.findViewById(R.id.message_dialog);
        dialogMessage.setText(mMessage);
        dialogSummary = (TextView) alertDialog.findViewById(R.id.summaryDialog);

        mErrorView=alertDialog.findViewById(R.id.errorLayout);
        mEmailText = (EditText) alertDialog.findViewById(R.id.customEmailEditText);

        // Each edit now calls onTextChanged in this class.
        mEmailText.addTextChangedListener(this);

        // The keyboard's Done action goes through the same path as tapping send; other actions
        // return false so their default handling still runs. mSendButton is assigned below, before
        // any key press can arrive.
        mEmailText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    mSendButton.performClick();
                    return true;
                }
                return false;
            }
        });

        mSendButton = (Button) alertDialog.findViewById(R.id.send_email_button);
        mSendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String email = mEmailText.getText().toString();

                CLog.v(TAG, "Attempting to send email to: " + email);
                // For a valid address the invite is pushed with the address as both arguments to
                // getInviteeByEmail, and the button shows the sending label.
                if(EmailUtils.isValidEmail(email)) {
                    //Log Analytics
                    DwApplication.AppAnalyticsSingleton.logButtonPressAnalytics(
                            mAnalyticsTitle,
                            getString(R.string.analytics_action_send_invite_email),1);

                    mSendButton.setText(getString(R.string.inviteSending));
                    InviteFriendRequest r = new InviteFriendRequest(
                            InviteFriendRequest.getInviteeByEmail(email, email));
                    mActivity.getModel().getFriendManager().pushInvite(r, null);
                    hideKeyboard();
                    // Disabled so a second tap cannot send a duplicate invite; only the failure
                    // branch of onContactInvited enables it again.
                    mSendButton.setEnabled(false);
                    View rootView = getView();
                } else {
                    //Log Analytics
                    DwApplication.AppAnalyticsSingleton.logButtonPressAnalytics(
                            mAnalyticsTitle,
                            getString(R.string.analytics_action_send_invite_email),-1);

                    // The error stays visible until the next edit, because onTextChanged hides it
                    // on every change.
                    mErrorView.setVisibility(View.VISIBLE);
                }
            }
        });

        //Set drawable image resources
        dialogTitle.setBackgroundResource(R.drawable.badge_dialog_title);
        closeButton.setBackgroundResource(R.drawable.badge_dialog_close);

        Button facebookConnect = (Button) alertDialog.findViewById(R.id.facebookConnect);
        facebookConnect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Log Analytics
                DwApplication.AppAnalyticsSingleton.logButtonPressAnalytics(
                        mAnalyticsTitle,
                        getString(R.string.analytics_action_connect_facebook),0);

                mActivity.loginWithFacebook();
            }
        });

        View facebookLayout;
        facebookLayout = alertDialog.findViewById(R.id.facebookLayout);
        View emailLayout;
        emailLayout = alertDialog.findViewById(R.id.emailLayout);

        // Exactly one of the two sections is visible; any type other than EmailDialog gets the
        // Facebook section.
        if(mType == DialogType.EmailDialog) {
            dialogBadgeImage.setImageResource(R.drawable.mail_icon);
            emailLayout.setVisibility(View.VISIBLE);
            facebookLayout.setVisibility(View.GONE);
        } else {
            dialogBadgeImage.setImageResource(R.drawable.friend_invite_facebook_icon);
            emailLayout.setVisibility(View.GONE);
            facebookLayout.setVisibility(View.VISIBLE);
        }

        if (mEmailPreFill != null) {
            mEmailText.setText(mEmailPreFill);
            mEmailText.setSelection(mEmailPreFill.length());
        }

        return alertDialog;

    }

    public String getTitle() {
        return mTitle;
    }

    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    /**
     * Runs on every edit, so a valid address turns the button the toolbar colour and anything else
     * turns it light gray.
     */
    public void onTextChanged(CharSequence s, int start, int before, int count) {

        mErrorView.setVisibility(View.GONE);

        if(EmailUtils.isValidEmail(mEmailText.getText().toString())) {
            mSendButton.setBackgroundColor(ContextCompat.getColor(mActivity.getApplicationContext(), R.color.tool_bar));
        }
        else {
            mSendButton.setBackgroundColor(ContextCompat.getColor(mActivity.getApplicationContext(), R.color.light_gray_1));
        }
    }

    public void afterTextChanged(Editable s) {

    }

    @Subscribe
    public void onContactInvited(InviteFriendResponse fr) {

        // Only the first invitee is read, and its name fills the message format, so the response
        // must carry at least one invitee.
        InviteFriendRequest.Invitee i = fr.invitees.get(0);

        // Success logs 1, shows a confirmation and closes. Failure logs -1, shows an error and
        // restores the button label and enabled state so the user can retry.
        if (fr.success) {
            //Log Analytics
            DwApplication.AppAnalyticsSingleton.logResultAnalytics(
                    mAnalyticsTitle,
                    getString(R.string.analytics_result_invite_contact),1);

            mActivity.showDialog(getString(R.string.contactsInvitedSuccessTitle),
                    String.format(Locale.getDefault(), getString(R.string.contactsInvitedSuccessBody), i.name), false, false);
            hideKeyboard();
            this.dismiss();
        } else {
            //Log Analytics
            DwApplication.AppAnalyticsSingleton.logResultAnalytics(
                    mAnalyticsTitle,
                    getString(R.string.analytics_result_invite_contact),-1);


            mActivity.showDialog(getString(R.string.contactsInvitedErrorTitle),
                    String.format(Locale.getDefault(), getString(R.string.contactsInvitedErrorBody), i.name), false, false);
            mSendButton.setEnabled(true);
            mSendButton.setText(getString(R.string.contactUsByEmailSend));
        }
    }

    /**
     * While the email field exists, the keyboard is hidden with that field's window token;
     * otherwise the owning DwFragment is asked to hide it.
     */
    protected void hideKeyboard() {
        if (mEmailText != null) {
            InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mEmailText.getWindowToken(), 0);
        } else {
            mFragment.hideSoftKeyboard();
        }
    }

    public void preFillText(String email) {
        mEmailPreFill = email.replace(" ", "");
    }
}
