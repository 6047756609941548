/*
 * Shows the registration terms for a profile in a WebView and registers that profile once the user
 * ticks the agreement box and presses continue. The profile travels in the fragment arguments, so
 * the fragment must be created through newInstance. The terms text is looked up in the marketing
 * materials under a handle built from the profile's handle suffix. The register call reports back
 * through a NetworkCallback, and only a failed response is acted on here, by showing an error
 * dialog.
 */
package com.talvario.drivewell.app;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Toast;

import com.talvario.drivewell.R;
import com.talvario.drivewell.model.types.MarketingMaterial;
import com.talvario.drivewell.model.types.NetworkCallback;
import com.talvario.drivewell.model.types.Profile;
import com.talvario.drivewell.model.types.RegisterResponse;
import com.talvario.drivewell.model.util.ErrorCodeToErrorMessage;
import com.talvario.drivewell.service.CLog;

public class TermsAndConditionsFragment extends DwFragment {

    public static String TAG = "TermsAndConditionsFragment";

    static final String ARG_PROFILE = "profile";

    public static TermsAndConditionsFragment newInstance(@NonNull Profile profile) {
        TermsAndConditionsFragment fragment = new TermsAndConditionsFragment();
        CLog.v(TAG, "TermsAndConditionsFragment newInstance");

        Bundle b = new Bundle();
        b.putParcelable(ARG_PROFILE, profile);
        fragment.setArguments(b);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mLayoutResId = R.layout.fragment_terms_and_conditions;
        mTitleResId = R.string.menu_terms_and_conditions;
        mAnalyticsTitle = getString(R.string.analytics_reg_terms);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Bundle args = getArguments();

        // getArguments holds the profile only when newInstance set it, so this line depends on
        // that creation path.
        final Profile profile = args.getParcelable(ARG_PROFILE);

        final String handleSuffix;
        String hs = profile.handleSuffix;
        // A null or empty suffix falls back to TRIAL, giving the handle TERMS_TRIAL; a suffix of
        // GOLD would give TERMS_GOLD.
        if (hs == null || hs.isEmpty()) {
            handleSuffix = "TRIAL";
        } else {
            handleSuffix = hs;
        }

        WebView wv = (WebView) mFragmentView.findViewById(R.id.termsWebView);

        // fetch message
        String handle = "TERMS_" + handleSuffix;
        MarketingMaterial m = mMarketing.resolve(handle);
        CLog.v(TAG, "m=" + m);
        // When the text is missing, the user sees a toast and the web view stays blank, yet the
        // checkbox and continue button below are still set up.
        if (m == null || m.text == null) {
            toast(TAG, handle + " missing from Marketing Materials", Toast.LENGTH_LONG);
            CLog.e(TAG, handle + " missing from Marketing Materials m=" + m);
        } else {
            // The text is loaded with no base URL, and UTF-8 is given as its encoding.
            wv.loadDataWithBaseURL(null, m.text, "text/html", "UTF-8", null);
        }

        final Button continueBottom = (Button) mFragmentView.findViewById(R.id.termsContinueButton);

        // The checkbox is found in the activity's view tree, whereas the button comes from the
        // fragment view.
        final CheckBox termsCheckbox = (CheckBox) mActivity.findViewById(R.id.agreeOnTermsCheckBox);
        // Both start off, so continue cannot be pressed until the box has been ticked on this
        // screen.
        continueBottom.setEnabled(false);
        termsCheckbox.setChecked(false);

        termsCheckbox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DwApplication.AppAnalyticsSingleton.logButtonPressAnalytics(mAnalyticsTitle, getString(R.string.analytics_response_reg_client_terms));
                // After each click, the button's enabled state matches the checkbox.
                if (termsCheckbox.isChecked()) {
                    continueBottom.setEnabled(true);
                } else {
                    continueBottom.setEnabled(false);
                }
            }
        });

        continueBottom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DwApplication.AppAnalyticsSingleton.logButtonPressAnalytics(mAnalyticsTitle, getString(R.string.analytics_response_reg_client_continue));

                mModel.getAccountManager().register(profile, new NetworkCallback<RegisterResponse>() {
                    @Override
                    public void post(RegisterResponse response) {
                        CLog.v(TAG, "onRegisterResponse " + response);

                        // A success gets no handling here; a failure has its error code mapped to
                        // a message from appserver_error_code_strings and shown in a dialog.
                        if (!response.isSuccess) {
                            ErrorCodeToErrorMessage<RegisterResponse> ecemap =
                                    new ErrorCodeToErrorMessage<>(TAG);
                            ecemap.showErrorInDialog(
                                    mActivity,
                                    response,
                                    R.array.appserver_error_code_strings,
                                    R.string.ok,
                                    R.string.sorry,
                                    R.string.network_error_body);
                        }
                    }
                });
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // The keyboard is hidden on both resume and pause, so it is not left open over the terms
        // page or carried to the next screen.
        hideSoftKeyboard();
    }

    @Override
    public void onPause() {
        super.onPause();
        hideSoftKeyboard();
    }
}
