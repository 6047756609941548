/*
 * Model whose own start and stop drive a single MarketingManager, which it exposes through
 * getMarketing.
 */
package com.talvario.drivewell.model;

import android.content.Context;

/**
 * Model that only runs a MarketingManager, which fetches the target view contents.
 */
public class FetchTargetViewContentsModel extends SimpleModel {
    private static final String TAG = "FetchTargetViewContentsModel";

    final MarketingManager mMarketingManager;

    public FetchTargetViewContentsModel(Context c) {
        super(c);
        // Hands the manager this model and the preferences inherited from SimpleModel.
        mMarketingManager = new MarketingManager(this, mPrefs);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The manager starts after the base model.
        mMarketingManager.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();

        mMarketingManager.onStop();
    }

    @Override
    public MarketingManager getMarketing() {
        return mMarketingManager;
    }
}
