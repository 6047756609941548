/*
 * Base welcome fragment that unlocks the host activity's drawer on each resume.
 */
package com.talvario.drivewell.ui.abstractdrawerapp;

public abstract class AbstractWelcomeFragment extends AbstractFragment {

    public static final String TAG = "WelcomeFragment";

	public AbstractWelcomeFragment(){
	}

	@Override
	public void onResume() {
		super.onResume();
		mActivity.unlockDrawer();
	}
}
