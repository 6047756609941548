/*
 * Shows the contact-us screen either as an HTML support page from marketing materials or as a text
 * form whose contents are sent as a support email request. onCreate chooses the layout by whether
 * the SUPPORT_PAGE material has HTML, and onActivityCreated repeats the same test to load the page
 * or wire up the form. From then on mSupportPage is non-null only in page mode, and the resume,
 * pause and menu methods test it so form logic runs only in form mode. One menu item acts as
 * "done" while the user is typing and as "send" otherwise, and its icon is switched by
 * isKeyboardVisible. The result of sending arrives as an EmailSupportResponse event through an
 * Otto subscription.
 */
package com.talvario.drivewell.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import com.talvario.drivewell.R;
import com.talvario.drivewell.model.types.EmailSupportRequest;
import com.talvario.drivewell.model.types.EmailSupportResponse;
import com.talvario.drivewell.model.types.MarketingMaterial;
import com.talvario.drivewell.model.util.ErrorCodeToErrorMessage;
import com.talvario.drivewell.service.CLog;
import com.talvario.drivewell.types.FeedbackSource;
import com.talvario.drivewell.widgets.PreImeEditText;
import com.squareup.otto.Subscribe;

public class ContactUsByEmailFragment extends DwFragment {
    public static final String TAG = "ContactUsByEmailFragment";
    static final String ARG_SOURCE = "source";
    /**
     * Stays null in page mode and when sending is disabled, since it is only looked up after both
     * checks.
     */
    PreImeEditText emailBodyTextView;
    MarketingMaterial mSupportPage;
    /**
     * Captured in onPrepareOptionsMenu; null before that, which is why icon updates check it.
     */
    MenuItem sendDoneItem;
    /**
     * The assumed keyboard state, inferred from touches and editor actions rather than measured;
     * it decides whether the menu item closes the keyboard or sends.
     */
    boolean editTextFocused = false;
    /**
     * Read from a boolean resource in onCreate; when false, the form gets no listeners and no send
     * item.
     */
    boolean isSendingEnabled = true;


    /**
     * The source is kept as a serializable argument so it survives re-creation and can be appended
     * to the message on send.
     */
    public static ContactUsByEmailFragment newInstance(FeedbackSource source) {
        ContactUsByEmailFragment f = new ContactUsByEmailFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_SOURCE, source);
        f.setArguments(args);
        CLog.v(TAG, "ContactUsByEmailFragment newInstance");
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The hosting activity must be a DwApp or this cast throws.
        final DwApp app = (DwApp)getActivity();
        mMarketing = MarketingMaterialsManager.get(app);
        MarketingMaterial support_page = mMarketing.resolve("SUPPORT_PAGE");
        if (support_page != null && support_page.html.length() != 0) {
            mLayoutResId = R.layout.fragment_support_page;
        } else {
            mLayoutResId = R.layout.fragment_contact_us_by_email;
        }

        mTitleResId = R.string.menu_contact_us;
        mAnalyticsTitle = getString(R.string.analytics_emailus);
        // When sending is disabled, onActivityCreated stops before the edit text is looked up, and
        // onCreateOptionsMenu adds no send item.
        isSendingEnabled = getResources().getBoolean(R.bool.contactUsByEmailEnabled);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mSupportPage = mMarketing.resolve("SUPPORT_PAGE");
        // The HTML is loaded with a null base URL, so it has no base for resolving relative
        // references.
        if (mSupportPage != null && mSupportPage.html.length() != 0) {
            ((WebView) mFragmentView.findViewById(R.id.supportPageHeader))
                    .loadDataWithBaseURL(null, mSupportPage.html, "text/html", "UTF-8", null);
        }
        else {
            // Cleared so that from here on null reliably means form mode for the later lifecycle
            // and menu methods.
            mSupportPage = null;
            // Returning here leaves emailBodyTextView null.
            if (!isSendingEnabled) return;
            emailBodyTextView = (PreImeEditText)mFragmentView.findViewById(R.id.contactUsEmailEditText);

            emailBodyTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Intentionally does nothing
                }
            });

            // Returning false lets the touch still reach the edit text for focus and cursor
            // placement; a touch is taken as the keyboard appearing.
            emailBodyTextView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    isKeyboardVisible(true);
                    return false;
                }
            });

            emailBodyTextView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    boolean handled = false;
                    // handled stays false, so the editor still runs its default Done behaviour
                    // after the icon is switched back to send.
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        isKeyboardVisible(false);
                    }
                    return handled;
                }
            });

            // Always returns false, so no key event is consumed here.
            emailBodyTextView.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    boolean handled = false;
                    return handled;
                }
            });

            // Clicking outside the edit text dismisses the keyboard
            ViewGroup layout = (ViewGroup) mFragmentView.findViewById(R.id.contactUsEmailLayout);
            // Also switches the menu icon back to send, because the keyboard is then treated as
            // closed.
            layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hideSoftKeyboard();
                    isKeyboardVisible(false);
                }
            });
        }
    }

    /**
     * Despite the name this sets state rather than testing it: true marks typing and shows the
     * done icon, false shows the send icon; it does not show or hide the keyboard itself.
     */
    private void isKeyboardVisible(boolean visible) {
        if(visible) {
            CLog.v(TAG, "Keyboard detected");
            editTextFocused = true;
            if (sendDoneItem != null) {
                sendDoneItem.setIcon(R.drawable.ic_done_white_24dp);
            }
        } else {
            CLog.v(TAG, "Keyboard hidden");
            editTextFocused = false;
            if (sendDoneItem != null) {
                sendDoneItem.setIcon(R.drawable.ic_send_white_24dp);
            }
        }
    }

    @Subscribe
    public void onEmailSupportResponse(EmailSupportResponse response) {
        CLog.v(TAG, "onEmailSupportResponse " + response);

        // On success a dialog is shown whose OK button pops the back stack, leaving this screen.
        if (response.isSuccess) {
            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
            builder
                    .setTitle(R.string.supportEmailSuccessTitle)
                    .setMessage(R.string.supportEmailSuccessBody)
                    .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mActivity.popBackStack(false);
                        }
                    });
            AlertDialog dialog = builder.create();
            dialog.show();
        } else {
            // On failure the failure is logged, then the response is handed to a helper that shows
            // an error dialog using the error code string array and the listed button, title and
            // network-error strings.
            DwApplication.AppAnalyticsSingleton.logResultAnalytics(mAnalyticsTitle, getString(R.string.analytics_response_emailus_failed));

            new ErrorCodeToErrorMessage<EmailSupportResponse>(TAG)
                    .showErrorInDialog(mActivity, response, R.array.appserver_error_code_strings, R.string.ok, R.string.sorry, R.string.network_error_body);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // In form mode the screen always starts with the send icon, since the keyboard is assumed
        // closed on resume.
        if (mSupportPage == null) {
            isKeyboardVisible(false);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Hides the keyboard on leaving the screen so it does not stay open over the next one.
        if (mSupportPage == null) {
            hideSoftKeyboard();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        if (mSupportPage == null) {
            if (!isSendingEnabled) return;
            else if (emailBodyTextView.getInputType() != InputType.TYPE_NULL) {
                inflater.inflate(R.menu.menu_send_message, menu);
            }
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        if (mSupportPage == null) {
            // The item is looked up each time the menu is prepared so icon changes reach the
            // current item instance.
            sendDoneItem = menu.findItem(R.id.menu_send_message);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_send_message) {
            // The first tap while typing only closes the keyboard and turns the icon to send; a
            // second tap then sends the message.
            if(editTextFocused) {
                hideSoftKeyboard();
                isKeyboardVisible(false);
            } else if (emailBodyTextView.getText().length() > 0) {
                // Send message
                DwApplication.AppAnalyticsSingleton.logButtonPressAnalytics(mAnalyticsTitle, getString(R.string.analytics_action_emailus_send));

                String text = emailBodyTextView.getText().toString();
                // When a source was given it is appended to the body, so "Hi" becomes "Hi", a
                // space, two line breaks and then "source=" followed by the source's string form.
                FeedbackSource source = (FeedbackSource)getArguments().get(ARG_SOURCE);
                if (source != null) {
                    text += " \n\nsource=" + source;
                }
                EmailSupportRequest request = new EmailSupportRequest(text);

                // The outcome is handled by onEmailSupportResponse when the EmailSupportResponse
                // event arrives.
                mModel.getSupportManager().emailSupportRequest(request, null);
            } else {
                // An empty body sends nothing and only shows a short warning toast.
                Toast.makeText(mActivity, getString(R.string.contactUsByEmailNoMessageWarning), Toast.LENGTH_SHORT).show();
            }
        }

        // Super is called for every item, including the send item handled above.
        return super.onOptionsItemSelected(item);
    }

    /**
     * A KeyEvent posted on the bus is treated as a back press and resets the icon to send.
     */
    @Subscribe
    public void onBackPressed(KeyEvent event) {
        isKeyboardVisible(false);
    }
}
