/*
 * Second login step: the email from the first step arrives in the arguments, the user types a
 * code, and the button sends code and email to the account manager. The button is enabled only
 * while the field holds exactly four characters, and next or done on the keyboard clicks it when
 * enabled. The reply comes through the Otto-subscribed onAuthPinResponse, which ends the loading
 * state and, on failure, logs analytics and fills the error box built in onActivityCreated. The
 * soft keyboard is hidden on both resume and pause.
 */
package com.talvario.drivewell.app;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talvario.drivewell.R;
import com.talvario.drivewell.model.types.AuthPinRequest;
import com.talvario.drivewell.model.types.AuthPinResponse;
import com.talvario.drivewell.model.util.ErrorCodeToErrorMessage;
import com.talvario.drivewell.service.CLog;
import com.talvario.drivewell.widgets.StandardButtonHelper;
import com.squareup.otto.Subscribe;

public class LoginAuthPinFragment extends DwFragment {

    /**
     * Key for the email set by newInstance and read back each time the button is pressed.
     */
    static final String ARG_EMAIL = "email";
    public static final String TAG = "LoginAuthPinFragment";

    /**
     * Created in onActivityCreated; onAuthPinResponse uses it, so a reply arriving before the view
     * is built would find it unset.
     */
    StandardButtonHelper mButton;
    EditText mPinEditText;
    /**
     * Header and message belong to the inflated error summary box; showError writes them, and
     * tapping mErrorLayout hides the box again.
     */
    TextView mErrorMessage;
    TextView mErrorHeader;
    RelativeLayout mErrorLayout;

    public static LoginAuthPinFragment newInstance(String email) {
        LoginAuthPinFragment fragment = new LoginAuthPinFragment();
        Bundle args = new Bundle();
        args.putString(ARG_EMAIL, email);
        fragment.setArguments(args);
        CLog.v(TAG, "LoginAuthPinFragment newInstance");
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        mLayoutResId = R.layout.fragment_login_auth_pin;
        mTitleResId = R.string.menu_auth_pin;
        mShowMenuManualRecord = false;
        mAnalyticsTitle = getString(R.string.analytics_auth_pin);
    }

    @Subscribe
    public void onAuthPinResponse(AuthPinResponse response) {
        CLog.v(TAG, "onAuthPinResponse " + response);
        mButton.setLoading(false);
        if (response.isSuccess) {
            // do nothing
        } else {
            DwApplication.AppAnalyticsSingleton.logResultAnalytics(mAnalyticsTitle, getString(R.string.analytics_response_authpin_failed));
            new ErrorCodeToErrorMessage<AuthPinResponse>(LoginAuthPinFragment.TAG).showError(mActivity, response, mErrorLayout, mErrorHeader, mErrorMessage, R.array.appserver_error_code_strings, R.string.network_error_body, R.array.appserver_error_title_strings);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        CLog.v(TAG, "onActivityCreated");

        mErrorLayout = (RelativeLayout)mFragmentView.findViewById(R.id.errorSummaryLayout);
        // Inflated with a null parent and then added to mErrorLayout, so the header and message
        // are found inside this inflated view, not in the fragment view.
        View errorSummaryView = getActivity().getLayoutInflater().inflate(R.layout.error_summary_box,null);
        mErrorLayout.addView(errorSummaryView);
        mErrorLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mErrorLayout.setVisibility(View.GONE);
            }
        });
        mErrorLayout.setVisibility(View.GONE);
        mErrorMessage = (TextView)errorSummaryView.findViewById(R.id.errorSummaryTextView);
        mErrorHeader = (TextView)errorSummaryView.findViewById(R.id.summaryHeaderText);

        mPinEditText = (EditText) mFragmentView.findViewById(R.id.loginPinEditText);

        mButton = new StandardButtonHelper(mFragmentView, R.id.standardButtonLayout, R.id.standardButtonText, R.id.standardButtonLoading);
        // Starts disabled so nothing can be sent before four characters are typed.
        mButton.setEnabled(false);

        mPinEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                mErrorLayout.setVisibility(View.GONE);
                // Only the length is checked: "1234" enables the button while "123" or "12345"
                // disable it. Every edit also hides any error shown.
                if (s.length() == 4) {
                    mButton.setEnabled(true);
                } else {
                    mButton.setEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        mButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String pin = mPinEditText.getText().toString();
                // Read from the arguments at click time; newInstance always stores it under
                // ARG_EMAIL.
                String email = getArguments().getString(ARG_EMAIL);
                mActivity.getModel().getAccountManager().authenticatePin(new AuthPinRequest(pin).withEmail(email), null);
                // Loading is shown only after the request is issued and is cleared again by
                // onAuthPinResponse.
                mButton.setLoading(true);
                DwApplication.AppAnalyticsSingleton.logButtonPressAnalytics(mAnalyticsTitle, getString(R.string.analytics_action_authpin_continue));
            }
        });

        mPinEditText.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView exampleView, int actionId, KeyEvent event) {
                // Next and done both act as submit. Returning true consumes the action even when
                // the button is disabled, so the editor's default handling does not run for it.
                if (actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_DONE) {
                    if (mButton.isEnabled()) {
                        mButton.performClick();
                    }
                    return true;
                }
                return false;  // pass on to other listeners.
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Hidden on resume and again on pause, so the keyboard is not left open either entering or
        // leaving this screen.
        hideSoftKeyboard();
    }

    @Override
    public void onPause() {
        super.onPause();
        hideSoftKeyboard();
    }
}
