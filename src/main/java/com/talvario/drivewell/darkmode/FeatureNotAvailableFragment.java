/*
 * Placeholder that DarkModeManager returns for the leaderboard screen in SEMILIVE mode; it only
 * sets its layout, app-name title and analytics label in onCreate and has no interaction of its
 * own.
 */
package com.talvario.drivewell.darkmode;

import android.os.Bundle;

import com.talvario.drivewell.R;
import com.talvario.drivewell.app.DwFragment;
import com.talvario.drivewell.service.CLog;

public class FeatureNotAvailableFragment extends DwFragment {
    public static final String TAG = "DarkFragment";

    public static FeatureNotAvailableFragment newInstance() {
        FeatureNotAvailableFragment fragment = new FeatureNotAvailableFragment();
        CLog.v(TAG, "DarkFragment newInstance");
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mLayoutResId = R.layout.fragment_feature_not_available;
        mTitleResId = R.string.app_name;
        mAnalyticsTitle = getString(R.string.analytics_feature_not_available);
    }
}
