/*
 * Shows the terms for the current account as read-only text: the account manager supplies the
 * marketing handle, and the resolved text is loaded into a WebView as HTML.
 */
package com.talvario.drivewell.app;

import android.os.Bundle;
import android.webkit.WebView;

import com.talvario.drivewell.R;
import com.talvario.drivewell.model.types.MarketingMaterial;
import com.talvario.drivewell.service.CLog;

public class TermsAndConditionsViewFragment extends DwFragment {

	public static String TAG = "TermsAndConditionsViewFragment";

	public static TermsAndConditionsViewFragment newInstance() {
		TermsAndConditionsViewFragment fragment = new TermsAndConditionsViewFragment();
		CLog.v(TAG, "TermsAndConditionsViewFragment newInstance");
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mLayoutResId = R.layout.fragment_terms_and_conditions_view;
		mTitleResId = R.string.menu_terms_and_conditions;
		mAnalyticsTitle = getString(R.string.analytics_terms_and_conditions_fragment);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		CLog.v(TAG, "onActivityCreated");

        String handle = mModel.getAccountManager().getTermsHandle();

		WebView wv = (WebView) mFragmentView.findViewById(R.id.termsWebView);

        MarketingMaterial m = mMarketing.resolve(handle);
		CLog.v(TAG, "m=" + m);
		// If the material or its text is missing, nothing is loaded and the view stays blank with
		// no message.
		if (m != null && m.text != null) {
			wv.loadDataWithBaseURL(null, m.text, "text/html", "UTF-8", null);
		}
	}
}
