/*
 * Shows a reduced screen, which DarkModeManager returns in place of any requested screen when the
 * mode is DARK. It offers a terms link, an email-help entry and a device deregistration button.
 * onCreate fills the base-class layout, title and analytics fields, and onActivityCreated wires
 * the three clicks. Once the user is authenticated, onResume forces a vehicle pull when tag-based
 * drive detection is active, and displayEnableTag may then move the user on to tag setup or the
 * vehicle list. Deregistration asks for confirmation only when the network is available; otherwise
 * an error dialog is shown instead.
 */
package com.talvario.drivewell.darkmode;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.talvario.drivewell.R;
import com.talvario.drivewell.api.DriveDetectorType;
import com.talvario.drivewell.app.ContactUsByEmailFragment;
import com.talvario.drivewell.app.DwApplication;
import com.talvario.drivewell.app.DwFragment;
import com.talvario.drivewell.app.EnableTagV1StartFragment;
import com.talvario.drivewell.app.TermsAndConditionsViewFragment;
import com.talvario.drivewell.app.VehiclesFragment;
import com.talvario.drivewell.datamodel.types.Vehicle;
import com.talvario.drivewell.model.types.Delay;
import com.talvario.drivewell.model.types.QueuedNetworkCallback;
import com.talvario.drivewell.model.types.Vehicles;
import com.talvario.drivewell.service.CLog;
import com.talvario.drivewell.types.FeedbackSource;

public class DarkFragment extends DwFragment {
    public static final String TAG = "DarkFragment";

    /**
     * Kept as a field so the dialog's OK handler can disable it once the user confirms.
     */
    Button mDeregisterButton;

    public static DarkFragment newInstance() {
        DarkFragment fragment = new DarkFragment();
        CLog.v(TAG, "DarkFragment newInstance");
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onResume reuses mTitleResId when it sets the screen title.
        mLayoutResId = R.layout.fragment_dark;
        mTitleResId = R.string.app_name;
        mAnalyticsTitle = getString(R.string.analytics_dark);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Opens the terms screen by tag alone; DarkModeManager.getNewOverrideFragment maps that
        // name to a new TermsAndConditionsViewFragment whenever dark mode is enabled, before any
        // authentication check.
        mFragmentView.findViewById(R.id.termsLink).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mActivity.showFragment(TermsAndConditionsViewFragment.TAG);
                    }
                }
        );

        mFragmentView.findViewById(R.id.darkEmailUs).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Logs the press first, then opens the email form with HELP as its
                        // feedback source.
                        DwApplication.AppAnalyticsSingleton.logButtonPressAnalytics(mAnalyticsTitle, getString(R.string.analytics_action_help_email));
                        mActivity.showFragment("ContactUsByEmailFragment", ContactUsByEmailFragment.newInstance(FeedbackSource.HELP));
                    }
                }
        );
        mDeregisterButton = (Button) mFragmentView.findViewById(R.id.darkSignOut);
        mDeregisterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only asks for confirmation here; the deregistration call itself is made in the
                // dialog's OK handler.
                confirmDeregister();
            }
        });

    }

    @Override
    public void onResume() {
        super.onResume();

        // An unauthenticated user skips everything below, including the vehicle pull, the title,
        // current-fragment registration and the permission request.
        if (!mModel.isAuthenticated()) {
            CLog.v(TAG, "not authenticated");
            return;
        }

        // Vehicle data matters only for tag-based detection; only post results reach
        // displayEnableTag, while enqueued, skipped and deauthorized outcomes are ignored.
        if (mModel.getConfiguration().getActiveDriveDetector() == DriveDetectorType.TAG) {
            mModel.getVehicleTagsManager().pullVehicles(Delay.FORCED, new QueuedNetworkCallback<Vehicles>() {
                @Override
                public void post(Vehicles response) {
                    Log.v(TAG, "post "+response);
                    displayEnableTag(response);
                }

                @Override
                public void enqueued() {

                }

                @Override
                public void skipped() {

                }

                @Override
                public void deauthorized(Vehicles response) {

                }
            });
        }

        setFragmentTitle(mTitleResId);

        // Registers this fragment with the activity as the one currently shown.
        mActivity.setCurrentFragment(this);

        // Both location permissions are requested together whenever either one is missing.
        if (ContextCompat.checkSelfPermission(mActivity, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(mActivity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                ) {
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 200);
        }
    }

    /**
     * Leaves the dark screen for tag setup when needed: with no vehicles and V1 linking it opens
     * EnableTagV1StartFragment, and with vehicles and V1 linking off it opens VehiclesFragment if
     * any vehicle lacks a tag MAC address; any other combination changes nothing.
     */
    private void displayEnableTag(Vehicles vehicles) {
        // if we're set up to display Tag stuff (flavor.driveDetector), then we should be prompting the user to
        // register or link a tag, as needed

        if (!vehicles.isSuccess && !vehicles.isCached()) {
            // ignore network failures
            CLog.v(TAG, "displayEnableTag: ignoring network failure");
            // A failed response is still used when it is cached, so only uncached failures are
            // dropped.
            return;
        }

        // getResources and the activity calls below need an attached fragment, and the network
        // reply can arrive after this fragment has been removed.
        if (!isAdded()) {
            CLog.v(TAG, "displayEnableTag: fragment not added");
            return;
        }

        boolean useTagLinkingV1 = getResources().getBoolean(R.bool.useTagLinkingV1);
        // A null vehicle list is treated the same as an empty one.
        if (vehicles.vehicles==null || vehicles.vehicles.size() == 0) {
            if (useTagLinkingV1) {
                mActivity.showFragment(EnableTagV1StartFragment.TAG, EnableTagV1StartFragment.newInstance(true));
            }
        } else if (!useTagLinkingV1) {
            // linking in use. If any vehicle has no tag MAC address, show VehiclesFragment
            int linked = 0;
            int overall = vehicles.vehicles.size();
            for (Vehicle v : vehicles.vehicles) {
                if (v.tagMacAddress != null) {
                    ++linked;
                }
            }

            // Example: 3 vehicles, 2 with a MAC address, gives linked 2 and overall 3, so the
            // vehicle list opens.
            if (linked != overall) {
                mActivity.showFragment(VehiclesFragment.TAG, VehiclesFragment.newInstance(true));
            }
        }
    }

    void confirmDeregister() {
        // Offline, no confirmation is offered at all; the attempt is logged the same way as a
        // cancel.
        if (isNetworkAvailable()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
            // Title and body are looked up by marketing key, each with a string resource given
            // alongside.
            AlertDialog alert = builder.setTitle(getMarketingString("DEAUTHORIZE_DEVICE_POPUP_TITLE", R.string.deregister))
                    .setMessage(getMarketingString("DEAUTHORIZE_DEVICE_POPUP_DESCRIPTION", R.string.deregisterContent))
                    .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // getString needs an attached fragment, so only the analytics step is
                            // skipped when detached; deregistration still goes ahead.
                            if (DarkFragment.this.isAdded()) {
                                DwApplication.AppAnalyticsSingleton.logButtonPressAnalytics(mAnalyticsTitle, getString(R.string.analytics_action_settings_deregister_confirm), 1);
                            } else {
                                CLog.w(TAG, "The fragment is not currently added");
                            }

                            // The button is not re-enabled anywhere in this class after the call.
                            mDeregisterButton.setEnabled(false);  // immediate UI feedback that something is happening
                            // Called with a null argument, so nothing in this screen reacts to the
                            // outcome.
                            mModel.getAccountManager().deregisterDevice(null);
                        }
                    })
                    .setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Cancel logs -1 against the same action that OK logs as 1.
                            DwApplication.AppAnalyticsSingleton.logButtonPressAnalytics(mAnalyticsTitle, getString(R.string.analytics_action_settings_deregister_confirm), -1);
                        }
                    })
                    .create();
            // Dismissing by an outside touch cancels the dialog without calling the negative
            // listener, so nothing is logged.
            alert.setCanceledOnTouchOutside(true);
            alert.show();
        } else {
            mActivity.showDialog(R.string.deregister, R.string.network_error_body, true);
            DwApplication.AppAnalyticsSingleton.logButtonPressAnalytics(mAnalyticsTitle, getString(R.string.analytics_action_settings_deregister_confirm), -1);
        }
    }


}
