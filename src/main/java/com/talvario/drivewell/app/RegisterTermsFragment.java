/*
 * Last screen of trial sign-up: it shows the trial terms as HTML from the marketing materials, and
 * it keeps Continue disabled until the agree box is checked. On Continue, it sends the Profile
 * passed in the arguments either as a register-and-activate request or as a plain register call,
 * depending on a boolean resource. Terms loading is retried on resume and on every successful or
 * cached marketing-materials event until the web view has been filled once. A RegisterResponse
 * event either records a location flag in shared preferences or shows a mapped error dialog.
 */
package com.talvario.drivewell.app;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;

import com.talvario.drivewell.R;
import com.talvario.drivewell.model.types.MarketingMaterial;
import com.talvario.drivewell.model.types.MarketingMaterials;
import com.talvario.drivewell.model.types.Profile;
import com.talvario.drivewell.model.types.RegisterAndActivateRequest;
import com.talvario.drivewell.model.types.RegisterResponse;
import com.talvario.drivewell.model.util.ErrorCodeToErrorMessage;
import com.talvario.drivewell.service.CLog;
import com.squareup.otto.Subscribe;

public class RegisterTermsFragment extends DwFragment {

    public static String TAG="RegisterTermsFragment";
    /**
     * Argument key under which a Profile parcelable is read when Continue is pressed.
     */
    static final String ARG_PROFILE="profile";
    /**
     * Null until loadTerms finds the terms; once non-null, it marks loading as done.
     */
    private WebView mTermsWebView;

    public static RegisterTermsFragment newInstance() {
        RegisterTermsFragment fragment = new RegisterTermsFragment();
        CLog.v(TAG, "RegisterTermsFragment newInstance");
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mLayoutResId = R.layout.fragment_terms_and_conditions;
        mTitleResId = R.string.menu_register_trial;
        mAnalyticsTitle = getString(R.string.analytics_registration_trial);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        loadTerms();

        final Button continueButton = (Button) mFragmentView.findViewById(R.id.termsContinueButton);
        // Looked up on the activity's view hierarchy rather than on mFragmentView.
        final CheckBox agreeCheckBox = (CheckBox) mActivity.findViewById(R.id.agreeOnTermsCheckBox);
        // Reset each time the activity is created, so the user must tick the box again before
        // Continue is enabled.
        continueButton.setEnabled(false);
        agreeCheckBox.setChecked(false);

        agreeCheckBox.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                DwApplication.AppAnalyticsSingleton.logButtonPressAnalytics(mAnalyticsTitle,getString(R.string.analytics_response_reg_trial_terms));
                // Continue's enabled state follows the box state after each click.
                if (agreeCheckBox.isChecked()) {
                    continueButton.setEnabled(true);
                } else {
                    continueButton.setEnabled(false);
                }
            }
        });

        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DwApplication.AppAnalyticsSingleton.logButtonPressAnalytics(mAnalyticsTitle,getString(R.string.analytics_response_reg_trial_continue));
                Profile profile=null;
                Bundle args = getArguments();
                if(args!=null) {
                    profile=getArguments().getParcelable(ARG_PROFILE);
                } else {
                    profile=new Profile();
                }
                // The resource picks between a combined register-and-activate request, built from
                // selected profile fields with a fixed enrollment-code string, and a plain
                // register of the whole profile; both pass null as the callback.
                if(getResources().getBoolean(R.bool.isRegisterAndActivateRequired)) {
                    mModel.getAccountManager().pushRegisterAndActivate(new RegisterAndActivateRequest(profile.email,profile.username,"IMPLICIT_ENROLLMENT_CODE",profile.groupId,profile.policyNumber,profile.policyIndex),null);
                } else {
                    mModel.getAccountManager().register(profile,null);
                }

            }
        });
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_login, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_login) {
            mActivity.showFragment("LoginRequestPinFragment", LoginRequestPinFragment.newInstance());
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The keyboard is hidden each time the screen returns, and the terms load is retried in
        // case the materials were not yet available.
        hideSoftKeyboard();
        loadTerms();
    }

    @Subscribe
    public void onMarketingMaterialsResponse(MarketingMaterials evt) {
        // Only successful or cached materials trigger a retry.
        if(evt.isSuccess || evt.isCached()) {
            loadTerms();
        }
    }


    public void loadTerms() {
        // Returns early after the first successful load, so later triggers do not reload the page.
        if (mTermsWebView != null)
            return;

        // If no material resolves for "TERMS_TRIAL", mTermsWebView stays null and a later call
        // tries again.
        MarketingMaterial m = mMarketing.resolve("TERMS_"+"TRIAL");
        CLog.v(TAG, "m=" + m);
        if (m != null) {
            mTermsWebView = (WebView) mFragmentView.findViewById(R.id.termsWebView);
            // The HTML is loaded with a null base URL and UTF-8 encoding.
            mTermsWebView.loadDataWithBaseURL(null, m.text, "text/html", "UTF-8", null);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Subscribe
    public void onRegisterResponse(RegisterResponse evt) {
        CLog.v(TAG, "onRegisterResponse " + evt);
        if (evt.isSuccess) {
            // The location flag is stored only when the registered profile carries a zip code.
            if (evt.profile.zip != null) {
                SharedPreferences.Editor editor = mActivity.getSharedPreferences().edit();
                editor.putBoolean("USER_ENTERED_LOCATION", true);
                editor.apply();
            }

            CLog.d(TAG, "Registration from RegisterTermsFragment success: " + evt.rawBody);
        } else {
            // On failure, the error code is mapped through the app-server error string array, and
            // the sorry, OK and network-error strings are used for the dialog.
            new ErrorCodeToErrorMessage<RegisterResponse>(TAG)
                    .showErrorInDialog(mActivity, evt, R.array.appserver_error_code_strings, R.string.ok, R.string.sorry, R.string.network_error_body);
        }
    }
}
