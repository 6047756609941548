/*
 * A minimal model for background work that owns just a TripManager built on itself. It forwards
 * onStart and onStop to that manager and returns it from getTripManager.
 */
package com.talvario.drivewell.model;

import android.content.Context;

public class FetchNewResultsModel extends SimpleModel {

    private static final String TAG = "FetchNewResultsModel";

    private final TripManager mTripManager;

    public FetchNewResultsModel(Context context) {
        super(context);

        mTripManager = new TripManager(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        mTripManager.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        mTripManager.onStop();
    }

    @Override
    public TripManager getTripManager() {
        return mTripManager;
    }

}
