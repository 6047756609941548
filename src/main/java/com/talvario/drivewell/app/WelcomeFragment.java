/*
 * Shows the welcome screen with register and login buttons and a terms and privacy text whose
 * links can be tapped. A tap logs an analytics button press under this screen's analytics title,
 * then asks the host activity to switch to the registration screen or the login screen by fragment
 * tag. The action bar is hidden from onResume until onStop. A version string is shown when the
 * configuration is not in release mode or when the force flag is set.
 */
package com.talvario.drivewell.app;

import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import com.talvario.drivewell.R;
import com.talvario.drivewell.service.CLog;

public class WelcomeFragment extends DwFragment implements View.OnClickListener {
    public static final String TAG = "WelcomeFragment";
    /**
     * When true, onResume shows the version string even in release mode.
     */
    boolean mForceShowVersionString = false;

    public WelcomeFragment() {
        mLayoutResId = R.layout.fragment_welcome;
    }

    public static WelcomeFragment newInstance() {
        WelcomeFragment f = new WelcomeFragment();
        CLog.v(TAG, "WelcomeFragment newInstance");
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAnalyticsTitle = getString(R.string.analytics_welcome);
        mTitleResId = R.string.menu_welcome;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);


        // The fragment handles both buttons itself, and onClick tells them apart by view id.
        mFragmentView.findViewById(R.id.register).setOnClickListener(this);
        mFragmentView.findViewById(R.id.login).setOnClickListener(this);
        // LinkMovementMethod makes the links inside this text respond to taps; the layout may lack
        // this view, hence the null check.
        TextView tv = (TextView) mFragmentView.findViewById(R.id.welcomeTosPrivacyPolicy);
        if (tv != null) {
            tv.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    @Override
    public void onClick(View v) {
        CLog.v(TAG, "onClick");

        if (v.getId() == R.id.register) {
            DwApplication.AppAnalyticsSingleton.logButtonPressAnalytics(mAnalyticsTitle, getString(R.string.analytics_action_welcome_new_trial));

            // Registration is opened by its TAG constant while login uses a literal tag string, so
            // showFragment has to recognise both forms.
            mActivity.showFragment(RegistrationFragment.TAG);
        } else if (v.getId() == R.id.login) {
            DwApplication.AppAnalyticsSingleton.logButtonPressAnalytics(mAnalyticsTitle, getString(R.string.analytics_action_welcome_returning_user));

            mActivity.showFragment("LoginRequestPinFragment");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // hide the action bar while on this screen
        mActivity.getSupportActionBar().hide();
        CLog.v(TAG, "onResume()");

        // Example: a release build with the flag false skips this block, so the version view keeps
        // whatever visibility the layout gives it.
        if (!mConfig.isReleaseMode() || mForceShowVersionString) {
            String versionString = mConfig.getProdVersionOrDev();
            TextView tv = (TextView) mFragmentView.findViewById(R.id.welcomeVersionTextView);
            tv.setText(versionString);
            tv.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        CLog.v(TAG, "onPause()");
    }

    @Override
    public void onStop() {
        super.onStop();
        // Undoes the hide done in onResume, so the action bar stays hidden only between resume and
        // stop.
        mActivity.getSupportActionBar().show();
    }
}
