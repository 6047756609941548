/*
 * Shows the welcome screen with a Facebook login button and an email registration button; each
 * logs an analytics button press before acting. The screen optionally wires a terms link and shows
 * the build version outside release mode. It hides the action bar while resumed and shows it again
 * on pause.
 */
package com.talvario.drivewell.app;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import com.talvario.drivewell.R;
import com.talvario.drivewell.service.CLog;

/**
 * Welcome screen shown when the user is not logged in, offering
 * login with Facebook or registration by email.
 */
public class WelcomeFacebookFragment extends DwFragment {

  /**
   * The tag string is "WelcomeFragment", not the class name, so lookups by TAG use that name.
   */
  public static final String TAG = "WelcomeFragment";
  boolean mForceShowVersionString = false;

  /**
   * The layout is set in the constructor, so it is in place from creation. onCreate adds the title
   * and the analytics name.
   */
  public WelcomeFacebookFragment() {
    mLayoutResId = R.layout.fragment_welcome_facebook;
  }

  public static WelcomeFacebookFragment newInstance() {
    WelcomeFacebookFragment fragment = new WelcomeFacebookFragment();
    CLog.v(TAG, "WelcomeFragment newInstance");
    return fragment;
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

    // Terms handling applies only when acceptance is not explicit. An empty URL leaves links
    // inside the text to LinkMovementMethod and makes the view visible. Otherwise, tapping the
    // view opens the URL with ACTION_VIEW, and its visibility is left as the layout sets it.
    if (!getResources().getBoolean(R.bool.explicitTermsAndConditionsAcceptance)) {
      TextView tos = (TextView) mFragmentView.findViewById(R.id.welcomeTosPrivacyPolicy);
      final String url = getString(R.string.supportTermsUrl);
      if (url.isEmpty()) {
        tos.setMovementMethod(LinkMovementMethod.getInstance());
        tos.setVisibility(View.VISIBLE);
      } else {
        tos.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            Intent launch = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(launch);
          }
        });
      }
    }

    mFragmentView.findViewById(R.id.facebook).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The analytics call runs first, using the screen name set in onCreate.
        DwApplication.AppAnalyticsSingleton.logButtonPressAnalytics(mAnalyticsTitle,
                getString(R.string.analytics_action_welcome_facebook));
        mActivity.loginWithFacebook();
      }
    });
    mFragmentView.findViewById(R.id.email).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        DwApplication.AppAnalyticsSingleton.logButtonPressAnalytics(mAnalyticsTitle,
                getString(R.string.analytics_action_welcome_email));
        mActivity.showFragment(RegistrationFragment.TAG);
      }
    });
  }

  @Override
  public void onResume() {
    super.onResume();
    // Paired with onPause, which shows the bar again so the next screen keeps it.
    mActivity.getSupportActionBar().hide();
    CLog.v(TAG, "onResume()");

    // The version text appears in non-release configurations, or when mForceShowVersionString is
    // set.
    if (!mConfig.isReleaseMode() || mForceShowVersionString) {
      String version = mConfig.getProdVersionOrDev();

      TextView tv = (TextView) mFragmentView.findViewById(R.id.welcomeVersionTextView);
      tv.setText(version);
      tv.setVisibility(View.VISIBLE);
    }
  }

  @Override
  public void onPause() {
    super.onPause();
    mActivity.getSupportActionBar().show();
    CLog.v(TAG, "onPause()");
  }
}
