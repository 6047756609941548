/*
 * Base splash fragment titled with the app name that, on every resume after the first, asks the
 * activity to show its first fragment.
 */
package com.talvario.drivewell.ui.abstractdrawerapp;

import android.os.Bundle;

import com.talvario.drivewell.model.R;
import com.talvario.drivewell.service.CLog;

public abstract class AbstractSplashFragment extends AbstractFragment {

	public static final String TAG = "SplashFragment";

    boolean resumed = false; // true if after paused

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mTitleResId = R.string.app_name;
	}

	@Override
	public void onResume() {
		super.onResume();
		CLog.d(TAG, "onResume resumed=" + resumed);
        if (resumed) {
            mActivity.showFirstFragment();
        }
        // Set after the check, so the first resume never switches away.
        resumed = true;
    }

}
