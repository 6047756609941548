/*
 * First login step: the user enters an email, optionally prefilled from the arguments, and the
 * button asks the account manager to send a PIN to it. The button is enabled only while
 * EmailUtils.isValidEmail accepts the text, checked on prefill and on each edit. A click remembers
 * the email in mRequestedEmail, shows loading, hides the keyboard and scrolls to the top.
 * onRequestPinResponse, delivered through Otto, clears loading and on success opens
 * LoginAuthPinFragment with that email, or on failure logs analytics and shows the error box.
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
import android.widget.ScrollView;
import android.widget.TextView;

import com.talvario.drivewell.R;
import com.talvario.drivewell.model.types.RequestPinRequest;
import com.talvario.drivewell.model.types.RequestPinResponse;
import com.talvario.drivewell.model.util.EmailUtils;
import com.talvario.drivewell.model.util.ErrorCodeToErrorMessage;
import com.talvario.drivewell.service.CLog;
import com.talvario.drivewell.widgets.StandardButtonHelper;
import com.squareup.otto.Subscribe;

public class LoginRequestPinFragment extends DwFragment {

    /**
     * Key for an optional prefilled email; only the one-argument newInstance sets it.
     */
    static final String ARG_EMAIL = "email";
    public static final String TAG = "LoginRequestPinFragment";

    StandardButtonHelper mButton;
    EditText mLoginPin;
    /**
     * Null until the first click, then overwritten on each click, so the response handler sees the
     * most recently requested address.
     */
    String mRequestedEmail;
    TextView mErrorMessage;
    TextView mErrorHeader;
    RelativeLayout mErrorLayout;

    /**
     * Leaves the arguments unset, so getArguments() returns null and onActivityCreated skips the
     * prefill.
     */
    public static LoginRequestPinFragment newInstance() {
        LoginRequestPinFragment fragment = new LoginRequestPinFragment();
        CLog.v(TAG, "LoginRequestPinFragment newInstance");
        return fragment;
    }

    /**
     * param1 is stored as the email to prefill into the field.
     */
    public static LoginRequestPinFragment newInstance(String param1) {
        LoginRequestPinFragment fragment = new LoginRequestPinFragment();
        Bundle args = new Bundle();
        args.putString(ARG_EMAIL, param1);
        fragment.setArguments(args);

        CLog.v(TAG, "LoginRequestPinFragment newInstance");
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        mLayoutResId = R.layout.fragment_login_request_pin;
        mTitleResId = R.string.menu_request_pin;
        mShowMenuManualRecord = false;
        mAnalyticsTitle = getString(R.string.analytics_request_pin);
    }

    @Subscribe
    public void onRequestPinResponse(RequestPinResponse response) {
        CLog.v(TAG, "onRequestPinResponse " + response);
        mButton.setLoading(false);
        if (response.isSuccess) {
            // The email passed on is the one captured when the request was sent.
            // Text changed while waiting is not passed on.
            String email = mRequestedEmail != null ? mRequestedEmail : mLoginPin.getText().toString();
            // The next step is built with the chosen email, so the PIN is later sent with the
            // address it was requested for.
            mActivity.showFragment(LoginAuthPinFragment.TAG, LoginAuthPinFragment.newInstance(email));
        } else {
            CLog.v(TAG, "ErrorReq " + response);
            DwApplication.AppAnalyticsSingleton.logResultAnalytics(mAnalyticsTitle, getString(R.string.analytics_response_requestpin_failed));
            new ErrorCodeToErrorMessage<RequestPinResponse>(LoginRequestPinFragment.TAG).showError(mActivity, response, mErrorLayout, mErrorHeader, mErrorMessage, R.array.appserver_error_code_strings, R.string.network_error_body, R.array.appserver_error_title_strings);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        CLog.v(TAG, "onActivityCreated");

        // mLoginPin is bound to the email field; every email read in this class goes through it.
        mLoginPin = (EditText) mFragmentView.findViewById(R.id.loginEmailEditText);

        mButton = new StandardButtonHelper(mFragmentView, R.id.standardButtonLayout, R.id.standardButtonText, R.id.standardButtonLoading);
        mButton.setEnabled(false);

        // Both checks are needed because the no-argument newInstance leaves the arguments null.
        // The prefill runs before the text watcher is added below, so setText does not trigger it,
        // and the enable check is repeated here by hand.
        if (getArguments() != null && getArguments().containsKey(ARG_EMAIL)) {
            mLoginPin.setText(getArguments().getString(ARG_EMAIL));
            if (EmailUtils.isValidEmail(mLoginPin.getText())) {
                mButton.setEnabled(true);
            }
        }

        mErrorLayout = (RelativeLayout)mFragmentView.findViewById(R.id.errorSummaryLayout);
        View errorSummaryView = getActivity().getLayoutInflater().inflate(R.layout.error_summary_box,null);
        mErrorLayout.addView(errorSummaryView);
        mErrorLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mErrorLayout.setVisibility(View.GONE);
            }
        });
        // Starts hidden and is shown only when showError is called from onRequestPinResponse.
        mErrorLayout.setVisibility(View.GONE);
        mErrorMessage = (TextView)errorSummaryView.findViewById(R.id.errorSummaryTextView);
        mErrorHeader = (TextView)errorSummaryView.findViewById(R.id.summaryHeaderText);



        mLoginPin.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                mErrorLayout.setVisibility(View.GONE);
                // Re-evaluated on every edit. Text that isValidEmail rejects disables the button
                // even after a valid prefill, and any edit also hides a shown error.
                if (EmailUtils.isValidEmail(s)) {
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
                String email = mLoginPin.getText().toString();
                // Recorded at click time, before the request goes out, so a reply always has an
                // address to pass on.
                mRequestedEmail = email;
                mActivity.getModel().getAccountManager().requestPin(RequestPinRequest.withEmail(email), null);
                // Loading is shown only after the request is issued and is cleared again by
                // onRequestPinResponse.
                mButton.setLoading(true);
                hideSoftKeyboard();
                //Scroll window to top
                ((ScrollView)mFragmentView.findViewById(R.id.loginRequestPinScroll)).smoothScrollTo(0, 0);
                DwApplication.AppAnalyticsSingleton.logButtonPressAnalytics(mAnalyticsTitle, getString(R.string.analytics_action_requestpin_continue));
            }
        });

        mLoginPin.setOnEditorActionListener(new EditText.OnEditorActionListener() {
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
