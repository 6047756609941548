/*
 * Final screen before scanning in the tag enablement flow. It receives the nickname, VIN and
 * registration from the previous step as fragment arguments. It shows a Bluetooth warning that is
 * refreshed on resume and on each Bluetooth state event. On Continue, it hands the same values
 * plus the navigation flag to the scan fragment.
 */
package com.talvario.drivewell.app;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import com.talvario.drivewell.R;
import com.talvario.drivewell.model.types.BluetoothStateChange;
import com.talvario.drivewell.service.CLog;
import com.talvario.drivewell.widgets.BluetoothWarningTextView;
import com.squareup.otto.Subscribe;

public class EnableTagV1ActivateFragment extends DwFragment {

    public static String TAG = EnableTagV1ActivateFragment.class.getSimpleName();

    BluetoothWarningTextView mBtWarningTextView;
    static final String ARG_VIN = "vin";
    static final String ARG_REGISTRATION = "registration";
    static final String ARG_NICKNAME = "nickname";
    static final String ARG_IS_NAVIGATION_DISABLED = "is_navigation_disabled";
    boolean mIsNavigationDisabled;

    /**
     * Any of nickname, vin or registration may be null, since the nickname step passes null for
     * whichever value its chosen route does not collect.
     */
    public static EnableTagV1ActivateFragment newInstance(boolean isNavigationDisabled,
                                                          String nickname, String vin, String registration) {
        EnableTagV1ActivateFragment f = new EnableTagV1ActivateFragment();
        CLog.v(TAG, "EnableTagActivateFragment newInstance");

        Bundle args = new Bundle();
        args.putString(ARG_NICKNAME, nickname);
        args.putString(ARG_VIN, vin);
        args.putString(ARG_REGISTRATION, registration);
        args.putBoolean(ARG_IS_NAVIGATION_DISABLED, isNavigationDisabled);
        f.setArguments(args);

        return f;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mLayoutResId = R.layout.fragment_enable_tag_v1_activate;
        mTitleResId = R.string.menu_enable_tag;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The arguments come from newInstance, so the fragment has to be created through it. They
        // are captured as finals for the Continue listener below.
        final String nickname = getArguments().getString(ARG_NICKNAME);
        final String registration = getArguments().getString(ARG_REGISTRATION);
        final String vin = getArguments().getString(ARG_VIN);
        mIsNavigationDisabled = getArguments().getBoolean(ARG_IS_NAVIGATION_DISABLED);

        mFragmentView.findViewById(R.id.enableTagContinue).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mActivity.showFragment(EnableTagV1ScanFragment.TAG,
                        EnableTagV1ScanFragment.newInstance(mIsNavigationDisabled, nickname, vin, registration));
            }
        });
        // Looked up once the view exists. onResume and the bus handler both call refresh on it, so
        // they depend on this lookup having already run.
        mBtWarningTextView = mFragmentView.findViewById(R.id.enableTagBluetoothWarning);
    }

    @Override
    public void onResume() {
        super.onResume();
        mBtWarningTextView.refresh();
        hideSoftKeyboard();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Subscribe
    public void onBluetoothStateChanged(BluetoothStateChange e) {
        CLog.v(TAG, "onBluetoothStateChanged " + e);
        mBtWarningTextView.refresh();
    }

}
