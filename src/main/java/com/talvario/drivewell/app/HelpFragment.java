/*
 * Builds the help screen: email and FAQ buttons, plus terms, rate-app, contest and powered-by
 * entries that resource flags or marketing lookups switch on or off. onCreate sets the layout,
 * title and analytics name, and onActivityCreated wires the views once the fragment view exists.
 * Each tap first logs a button-press analytics event under the screen's analytics title. It then
 * opens an in-app fragment, an external view intent, or the rating dialog.
 */
package com.talvario.drivewell.app;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;

import com.talvario.drivewell.R;
import com.talvario.drivewell.model.types.MarketingMaterial;
import com.talvario.drivewell.service.CLog;
import com.talvario.drivewell.types.FeedbackSource;
import com.talvario.drivewell.widgets.RatingDialog;

public class HelpFragment extends DwFragment {
	public static final String TAG = "HelpFragment";

	private ViewGroup mRateApp;
	private ViewGroup mTerms;

	public static HelpFragment newInstance() {
		HelpFragment f = new HelpFragment();
		CLog.v(TAG, TAG + " newInstance");
		return f;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mLayoutResId = R.layout.fragment_support;
		mTitleResId = R.string.menu_help;
		// Set here so that initView's listeners have it when they log taps.
		mAnalyticsTitle = getString(R.string.analytics_help);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// initView looks up views in mFragmentView, so it runs in this callback and not in
		// onCreate.
		initView();
	}
	
	private void initView() {
		mFragmentView.findViewById(R.id.emailUsButton).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
                        DwApplication.AppAnalyticsSingleton.logButtonPressAnalytics(mAnalyticsTitle, getString(R.string.analytics_action_help_email));
                        mActivity.showFragment("ContactUsByEmailFragment",
								ContactUsByEmailFragment.newInstance(FeedbackSource.HELP));
					}});

		mFragmentView.findViewById(R.id.faqButton).setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
                DwApplication.AppAnalyticsSingleton.logButtonPressAnalytics(mAnalyticsTitle, getString(R.string.analytics_action_help_faq));
                // With no FAQ_LINK marketing entry the in-app FAQ screen is shown; otherwise the
                // entry's URL is opened through ACTION_VIEW.
                MarketingMaterial faq = mMarketing.resolve("FAQ_LINK");
                if (faq == null) {
                    mActivity.showFragment("FaqFragment");
                } else {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(faq.url));
                    startActivity(intent);
                }
			}});

		mTerms = (ViewGroup) mFragmentView.findViewById(R.id.termsButton);
		// When the flag is false the row is hidden and gets no listener.
		if (getResources().getBoolean(R.bool.enableTermsAndConditionsOnHelpScreen)) {
            mTerms.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    DwApplication.AppAnalyticsSingleton.logButtonPressAnalytics(mAnalyticsTitle, getString(R.string.analytics_action_help_terms));

                    String termsUrl = getString(R.string.supportTermsUrl);
                    // An empty configured terms URL selects the in-app terms screen; any other
                    // value is parsed and opened as a URI.
                    if (termsUrl.isEmpty()) {
                        mActivity.showFragment(TermsAndConditionsViewFragment.TAG);
                    } else {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(termsUrl));
                        startActivity(intent);
                    }
                }
            });
        } else {
		    mTerms.setVisibility(View.GONE);
        }

		mRateApp = (ViewGroup) mFragmentView.findViewById(R.id.rateAppButton);
		if (getResources().getBoolean(R.bool.enableRateAppOnHelpScreen)) {
            mRateApp.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    DwApplication.AppAnalyticsSingleton.logButtonPressAnalytics(mAnalyticsTitle, getString(R.string.analytics_action_help_rate));
                    // The dialog is shown through the activity's fragment manager under the tag
                    // RatingDialog.
                    RatingDialog rd = RatingDialog.newInstance(mActivity);
                    rd.show(mActivity.getFragmentManager(), "RatingDialog");                }
            });
        } else {
		    mRateApp.setVisibility(View.GONE);
        }

        // set up contest link
        ViewGroup contestLink = (ViewGroup) mFragmentView.findViewById(R.id.contestInfoButton);
        // The contest row is visible only when a CONTESTS_LINK entry resolves. The listener
        // captures that resolved entry, so a tap opens the URL found at setup time.
        MarketingMaterial contests = mMarketing.resolve("CONTESTS_LINK");
        if (contests == null) {
            contestLink.setVisibility(View.GONE);
        } else {
            contestLink.setVisibility(View.VISIBLE);
            contestLink.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    DwApplication.AppAnalyticsSingleton.logButtonPressAnalytics(mAnalyticsTitle, getString(R.string.analytics_action_contest_info));

                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(contests.url));
                    startActivity(intent);
                }
            });
        }

        View poweredBy = mFragmentView.findViewById(R.id.poweredByLogo);
        // This only makes the logo visible; when the flag is false, the visibility set in the
        // layout stays.
        if (getResources().getBoolean(R.bool.enablePoweredByOnHelpScreen)) {
            poweredBy.setVisibility(View.VISIBLE);
        }
    }
}
