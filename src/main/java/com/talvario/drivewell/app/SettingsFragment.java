/*
 * Builds the settings screen. Boolean resources and runtime state decide which rows are shown, and
 * each toggle is bound to a configuration or manager setter, with most changes also logged to
 * analytics. The standby duration is picked from a spinner backed by an integer resource array,
 * and its end time is shown when a StandbyEndDate event reaches the inner Subscriber, which is on
 * the bus only between onResume and onPause. Facebook auto-friending is handled by
 * setupSharingWithFacebookFriends, which rebinds click handlers to match login, link and
 * permission state and runs again after each successful profile push. Deregistering asks for
 * confirmation, posts group-clearing events, and re-enables its button only if a failed
 * DeauthorizeDeviceResponse arrives.
 */
package com.talvario.drivewell.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.talvario.drivewell.R;
import com.talvario.drivewell.api.DriveDetectorType;
import com.talvario.drivewell.common.StringUtils;
import com.talvario.drivewell.groups.GroupManager;
import com.talvario.drivewell.model.bus.BusProvider;
import com.talvario.drivewell.model.types.DeauthorizeDeviceResponse;
import com.talvario.drivewell.model.types.Delay;
import com.talvario.drivewell.model.types.FacebookProfileRequest;
import com.talvario.drivewell.model.types.FacebookProfileResponse;
import com.talvario.drivewell.model.types.NetworkCallback;
import com.talvario.drivewell.model.types.SetTagUserRequest;
import com.talvario.drivewell.model.types.SetTagUserResponse;
import com.talvario.drivewell.model.types.StandbyEndDate;
import com.talvario.drivewell.service.CLog;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.squareup.otto.Subscribe;

import java.text.DateFormat;
import java.util.Arrays;
import java.util.Locale;

import org.joda.time.Days;
import org.joda.time.LocalDate;

/**
 * The Fragment that displays the settings screen.
 */
public class SettingsFragment extends DwFragment {
    /**
     * Used as the log tag, and also passed to mActivity.showFragment as the fragment name when the
     * standby banner is tapped.
     */
    public static final String TAG = "SettingsFragment";

    /**
     * Disabled once deregistration is confirmed. Only a failed DeauthorizeDeviceResponse turns it
     * back on.
     */
    Button mDeregisterButton;
    /**
     * Holds the most recently created Facebook dialog, so the login success callback can dismiss
     * it. Each showFacebookLoginDialog call replaces it.
     */
    AlertDialog mFacebookLoginDialog;
    /**
     * Auto-friending toggle. It reacts through click listeners, not a checked-change listener, so
     * the setChecked calls in this class never trigger a profile push.
     */
    CompoundButton mAutoFbFriends;

    /**
     * Created in onCreate and registered on the bus only while the fragment is resumed, so events
     * posted at other times are not handled here.
     */
    private Subscriber mSubscriber;
    ImageView mSharingWithFbInfoButton;

    /**
     * Returns a fragment with no arguments bundle, so configureUI skips its "FBCONNECT" auto-open
     * branch unless arguments are set afterwards.
     */
    public static SettingsFragment newInstance() {
        SettingsFragment ret = new SettingsFragment();
        CLog.v(TAG, "SettingsFragment newInstance");
        return ret;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mLayoutResId = R.layout.fragment_settings;
        mTitleResId = R.string.menu_settings;
        // Used as the screen name in every analytics call in this class.
        mAnalyticsTitle = getString(R.string.analytics_settings);
        // Created here, before onResume registers it on the bus.
        mSubscriber = new Subscriber();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Wires every row once per activity creation. configureUI reads views from mFragmentView
        // and does not inflate anything itself.
        configureUI();
    }

    protected void configureUI() {
        // Arguments are optional. When "FBCONNECT" is true, the friend-requesting Facebook dialog
        // opens as soon as the screen is built.
        Bundle args = getArguments();

        if (args != null) {
            DwApp dwActivity = (DwApp) this.mActivity;
            boolean autoconnectModeExtra = args.getBoolean("FBCONNECT", false);
            if (autoconnectModeExtra) {
                showFacebookLoginDialog(true);
            }
        }

        // Each feature flag is a boolean resource, so its value can differ per Android resource
        // configuration. Two of the flags below are then overridden by runtime state.
        Resources resources = getResources();
        boolean enableAddFriends = resources.getBoolean(R.bool.enableAddFriends);
        boolean enableWifiOnlySetting = resources.getBoolean(R.bool.enableWiFiOnlySetting);
        boolean enableUnitsSetting = resources.getBoolean(R.bool.enableUnitsSetting);
        boolean enableStandbySetting = getResources().getBoolean(R.bool.enableStandbySetting);
        resources.getBoolean(R.bool.enableUpdateNotification);
        boolean enableForegroundServiceSetting = resources
                .getBoolean(R.bool.enableForegroundServiceSetting);
        boolean enableFacebookLogin = resources.getBoolean(R.bool.isFacebookLoginEnabled);
        boolean enableRecordBicycleTrips = resources.getBoolean(R.bool.enableRecordBicycleSetting);

        // An active recording schedule overrides the resource flag, which hides the whole standby
        // row.
        if (mModel.getAccountManager().isRecordingScheduleActive()) {
            // prevent user from entering standby if the schedule is active
            enableStandbySetting = false;
        }

        // A server-forced foreground service hides the user-facing toggle, because the preference
        // could not change anything.
        if (mConfig.isServiceForegroundForced()) {
            // do not even show foreground service option if it is forced by the server to always be on
            enableForegroundServiceSetting = false;
        }

        ViewGroup standbyModeLayout = (ViewGroup) mFragmentView
                .findViewById(R.id.settingsSuspendModeLayout);
        if (enableStandbySetting) {
            standbyModeLayout.setVisibility(View.VISIBLE);
            final Spinner spinner = (Spinner) mFragmentView.findViewById(R.id.settingsSuspend);
            // The position check filters out selection callbacks that repeat the current choice.
            // When no duration is stored, mStandbyIndex stays -1, so if the spinner reports its
            // initial position 0, that callback passes the check and stores values[0] as the
            // duration.
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    if (mStandbyIndex != position) {
                        CLog.v(TAG, "standby onItemSelected new=" + position + " old=" + mStandbyIndex);
                        mStandbyIndex = position;
                        // Maps the spinner position to minutes through the resource array. For
                        // example, position 2 stores values[2].
                        int pref = getSuspendDurationMinutes(position);

                        mModel.getServiceManager().setStandbyDurationMinutes(pref);
                        // The end time is reloaded after each change, so the banner can follow the
                        // new duration.
                        mModel.getServiceManager().loadStandbyEndTime();
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
            // Only a positive stored duration is mapped back to a position. mStandbyIndex is set
            // before setSelection, so the callback fired by setSelection sees an equal index and
            // does not write the value back.
            if (mModel.getServiceManager().getStandbyDurationMinutes() > 0) {
                mStandbyIndex = getSuspendIndex(mModel.getServiceManager().getStandbyDurationMinutes());
                spinner.setSelection(mStandbyIndex);
            }
            // Loaded whether or not a duration is stored, so onSuspendEndDate can either show or
            // hide the banner.
            mModel.getServiceManager().loadStandbyEndTime();
        } else {
            standbyModeLayout.setVisibility(View.GONE);
        }

        if (enableWifiOnlySetting) {
            CompoundButton wifiOnly = (CompoundButton) mFragmentView
                    .findViewById(R.id.settingsWifiOnly);
            // The stored value is applied before the listener is attached, so restoring the
            // initial state neither saves again nor logs analytics. The other toggles below follow
            // the same order.
            wifiOnly.setChecked(mConfig.isUploadOnWifiOnly());
            wifiOnly.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    mConfig.setUploadOnWifiOnly(isChecked);
                    // Analytics records the new state as 1 for checked and 0 for unchecked.
                    DwApplication.AppAnalyticsSingleton.logButtonPressAnalytics(mAnalyticsTitle,
                            getString(R.string.analytics_action_settings_wifi), isChecked ? 1 : 0);
                }
            });

            View aboutWifiOnly = mFragmentView.findViewById(R.id.settingsWiFiOnlyAbout);
            aboutWifiOnly.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Title and body come from getMarketingString, each key paired with a string
                    // resource.
                    mActivity.showDialog(getMarketingString("UPLOAD_WIFI_ONLY_POPUP_TITLE",
                            R.string.settings_wifi_only), getMarketingString(
                            "UPLOAD_WIFI_ONLY_POPUP_DESCRIPTION", R.string.settings_wifi_only_body),
                            true, false);
                }
            });
        }
        // Visibility is set outside the flag check, so the row is hidden when the flag is off. Its
        // listeners are attached only when the flag is on.
        ViewGroup wiFiOnlyLayout = (ViewGroup) mFragmentView
                .findViewById(R.id.settingsWiFiOnlyLayout);
        wiFiOnlyLayout.setVisibility(enableWifiOnlySetting ? View.VISIBLE : View.GONE);

        // Unlike most toggles here, the foreground-service toggle logs no analytics when changed.
        if (enableForegroundServiceSetting) {
            CompoundButton foregroundService = (CompoundButton) mFragmentView
                    .findViewById(R.id.settingsForegroundService);
            foregroundService.setChecked(mConfig.isUserPreferenceServiceForeground());
            foregroundService.setOnCheckedChangeListener(
                    new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            mConfig.setUserPreferenceForServiceForeground(isChecked);
                        }
                    }
            );

            View aboutForegroundService = mFragmentView.findViewById(R.id.settingsForegroundServiceAbout);
            aboutForegroundService.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mActivity.showDialog(R.string.settings_foreground_service, R.string.settings_foreground_service_body, true, false);
                }
            });
        }
        View foregroundServiceLayout = mFragmentView.findViewById(R.id.settingsForegroundServiceLayout);
        foregroundServiceLayout.setVisibility(enableForegroundServiceSetting ? View.VISIBLE : View.GONE);

        // The units toggle is always wired and only its row's visibility depends on the flag.
        // Checked means miles.
        CompoundButton units = (CompoundButton) mFragmentView.findViewById(R.id.settingsUnits);
        units.setChecked(mActivity.isMilesPreferred());
        units.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mActivity.setShowMilesPreference(isChecked);
                DwApplication.AppAnalyticsSingleton.logButtonPressAnalytics(mAnalyticsTitle,
                        getString(R.string.analytics_action_settings_units), isChecked ? 1 : 0);
            }
        });
        ViewGroup unitsLayout = (ViewGroup) mFragmentView.findViewById(R.id.settingsUnitsLayout);
        unitsLayout.setVisibility(enableUnitsSetting ? View.VISIBLE : View.GONE);

        // Both views are looked up whatever the Facebook flag says, so the fields are non-null
        // before setupSharingWithFacebookFriends runs.
        mAutoFbFriends = (CompoundButton) mFragmentView.findViewById(R.id.settingsAutoFbFriends);
        mSharingWithFbInfoButton = (ImageView) mFragmentView.findViewById(R.id.settingsAutoFbFriendsAbout);
        if (enableFacebookLogin) {
            setupSharingWithFacebookFriends();
        }

        ViewGroup autoFriendsLayout = (ViewGroup) mFragmentView.findViewById(R.id.settingsAutoFbFriendsLayout);
        autoFriendsLayout.setVisibility(enableFacebookLogin ? View.VISIBLE : View.GONE);


        // Always wired. enableRecordBicycleTrips only controls whether the row is visible.
        CompoundButton recordBicycleTrips =
                (CompoundButton)mFragmentView.findViewById(R.id.settingsRecordBicycle);
        recordBicycleTrips.setChecked(mModel.getConfiguration().isRecordBicycleTrips());
        recordBicycleTrips.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mModel.getConfiguration().setRecordBicycleTrips(isChecked);
                DwApplication.AppAnalyticsSingleton.logButtonPressAnalytics(mAnalyticsTitle,
                        getString(R.string.analytics_action_settings_record_bicycle), isChecked ? 1 : 0);
            }
        });

        ViewGroup recordBicycleTripsLayout = (ViewGroup)
                mFragmentView.findViewById(R.id.settingsRecordBicycleLayout);
        recordBicycleTripsLayout.setVisibility(enableRecordBicycleTrips ? View.VISIBLE : View.GONE);

        // The row's visibility follows enableAddFriends, not a flag of its own.
        CompoundButton notifyOnNewFriendRequests = (CompoundButton) mFragmentView.findViewById(
                R.id.settingsNotifyNewFriendRequests);
        notifyOnNewFriendRequests.setChecked(mModel.getDeviceSettingsManager().isNotifyOnNewFriendRequests());
        notifyOnNewFriendRequests.setOnCheckedChangeListener(
                new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        mModel.getDeviceSettingsManager().setNotifyOnNewFriendRequests(isChecked);
                        DwApplication.AppAnalyticsSingleton.logButtonPressAnalytics(
                                mAnalyticsTitle,
                                getString(R.string.analytics_action_settings_notifications),
                                isChecked ? 1 : 0);
                    }
                }
        );
        ViewGroup notifyOnNewFriendRequestsLayout = (ViewGroup) mFragmentView.findViewById(
                R.id.settingsNotifyNewFriendRequestsLayout);
        notifyOnNewFriendRequestsLayout.setVisibility(enableAddFriends ? View.VISIBLE : View.GONE);

        // Never hidden here. It logs the same analytics action as the friend-request toggle, so
        // the two show up under one action name.
        CompoundButton notifyOnNewResults = (CompoundButton) mFragmentView.findViewById(
                R.id.settingsNotifyNewResults);
        notifyOnNewResults.setChecked(mModel.getDeviceSettingsManager().isNotifyOnNewResults());
        notifyOnNewResults.setOnCheckedChangeListener(
                new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        mModel.getDeviceSettingsManager().setNotifyOnNewResults(isChecked);
                        DwApplication.AppAnalyticsSingleton.logButtonPressAnalytics(
                                mAnalyticsTitle,
                                getString(R.string.analytics_action_settings_notifications),
                                isChecked ? 1 : 0);
                    }
                }
        );

        // Each tap logs analytics first and then opens the confirmation flow.
        mDeregisterButton = (Button) mFragmentView.findViewById(R.id.deregisterButton);
        mDeregisterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DwApplication.AppAnalyticsSingleton.logButtonPressAnalytics(mAnalyticsTitle,
                        getString(R.string.analytics_action_settings_deregister));
                confirmDeregister();
            }
        });

        // Outside release mode, the drive-detector row and the SDK version row are shown.
        if (!mConfig.isReleaseMode()) {
            mFragmentView.findViewById(R.id.settingsAboutDriveDetector).setVisibility(View.VISIBLE);

            String sdkVersion = mConfig.getSdkVersion();
            mFragmentView.findViewById(R.id.settingsSdkLayout).setVisibility(View.VISIBLE);
            final TextView sdkValue = (TextView) mFragmentView.findViewById(R.id.settingsSdkValue);
            sdkValue.setText(sdkVersion);
        }

        // When the flag is off, the panic layout is hidden and none of its controls are wired.
        boolean showPanicSetting = getResources().getBoolean(R.bool.showPanicButtonInSettings);

        if (showPanicSetting) {
            CompoundButton panicToggle = (CompoundButton) mFragmentView.findViewById(R.id.settingsPanicToggle);
            panicToggle.setChecked(mConfig.isPanicButtonEnabled());
            panicToggle.setOnCheckedChangeListener(
                    new CompoundButton.OnCheckedChangeListener() {

                        @Override
                        public void onCheckedChanged(CompoundButton buttonView,
                                                     boolean isChecked) {
                            mConfig.setPanicButtonEnabled(isChecked);
                        }
                    });

            View aboutPanicSetting = mFragmentView.findViewById(R.id.settingsPanicButtonAbout);
            aboutPanicSetting.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Passes the current enabled state to the panic test screen, which is opened
                    // by its fragment name.
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("ARG_IS_PANIC_ENABLED", mConfig.isPanicButtonEnabled());
                    mActivity.showFragment("PanicButtonTestFragment", bundle);
                }
            });
        } else {
            mFragmentView.findViewById(R.id.settingsPanicLayout).setVisibility(View.GONE);
        }
    }

    /**
     * Used to update the UI state of the controls on the settings screen
     * that pertain to facebook. Modifies the state of the mAutoFbFriends and
     * mSharingWithFbInfoButton UI elements.
     */
    public void setupSharingWithFacebookFriends() {
        final boolean isFacebookSdkLoggedIn = mActivity.facebookIsLoggedIn();
        final boolean facebookAlreadyLinked = mModel.getAccountManager().isFacebookLinked();
        final boolean isFbFriendsPermissionAllowed = !mActivity.getSocialFeatures().isFriendsPermissionDenied();
        final boolean facebookAutoFriendingOn =
                mModel.getAccountManager().isFacebookAutoFriendingEnabled();

        // The toggle becomes a live setting in two cases: the SDK session is logged in with
        // friends permission, or the account is already linked with auto-friending on. For
        // example, a linked account with auto-friending on but no SDK session still takes this
        // branch.
        if ((isFacebookSdkLoggedIn && isFbFriendsPermissionAllowed)
                || (facebookAlreadyLinked && facebookAutoFriendingOn)) {
            // user is logged into facebook and allowed friends permission through the fb SDK
            mAutoFbFriends.setChecked(facebookAutoFriendingOn);
            // By the time this runs, the click has already flipped the toggle, so isChecked is the
            // requested new state sent to the server.
            mAutoFbFriends.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final boolean isChecked = mAutoFbFriends.isChecked();
                    FacebookProfileRequest request = new FacebookProfileRequest();
                    request.setAutofriendingEnabled(isChecked);
                    mModel.getAccountManager().pushFacebookProfile(request,
                            new NetworkCallback<FacebookProfileResponse>() {
                                @Override
                                public void post(FacebookProfileResponse response) {
                                    if (response.isSuccess) {
                                        // After a successful change the leaderboard is pulled with
                                        // Delay.OK, so friend-based entries can reflect the new
                                        // setting.
                                        mModel.getLeaderboardManager().
                                                pullLeaderboard(Delay.OK, null);
                                        DwApplication.AppAnalyticsSingleton.logButtonPressAnalytics(
                                                mAnalyticsTitle,
                                                getString(R.string.analytics_action_settings_auto_facebook_friends),
                                                isChecked ? 1 : 0
                                        );
                                        // Rebinding recomputes the branch. For example, turning
                                        // auto-friending off without an SDK session makes the
                                        // condition false, so later taps open the login dialog
                                        // instead.
                                        setupSharingWithFacebookFriends();
                                    } else {
                                        // Restores the previous state when the push fails.
                                        // setChecked does not fire the click listener, so no
                                        // second push is sent.
                                        mAutoFbFriends.setChecked(!isChecked);
                                        mActivity.toast(TAG,
                                                getString(R.string.appserver_error_code_22),
                                                Toast.LENGTH_SHORT);
                                    }
                                }
                            }
                    );
                }
            });

            // In this branch the info button only shows the explanation dialog, with no login
            // button.
            mSharingWithFbInfoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showFacebookLoginDialog(false);
                }
            });
        } else {
            // user either.. is not logged into facebook, did not allow friends permissions through FB
            mSharingWithFbInfoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showFacebookLoginDialog(true);

                }
            });

            // In this state a tap pushes nothing. The click still flips the toggle, and the login
            // dialog's OK button clears it again.
            mAutoFbFriends.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showFacebookLoginDialog(true);
                }
            });
        }
    }

    /**
     * Two modes: requesting friends adds a Facebook login button and links the account on success,
     * while the info mode shows only an explanation.
     */
    public void showFacebookLoginDialog(boolean isRequestingFriends) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View linkEmailFacebookView = inflater
                .inflate(R.layout.dialog_link_email_facebook, null);

        // facebook button
        LoginButton facebookButton = (LoginButton) linkEmailFacebookView.findViewById(
                R.id.link_email_facebook_button);
        if (isRequestingFriends) {
            // Requests profile, friends and email read permissions. Whether friends was granted is
            // checked later through isFriendsPermissionDenied.
            facebookButton.setReadPermissions(Arrays.asList(new String[]{"public_profile", "user_friends", "email"}));
            // Login results reach this callback only through the CallbackManager held by the
            // activity's social features.
            facebookButton.registerCallback(mActivity.getSocialFeatures().getCallbackManager(),
                    new FacebookCallback<LoginResult>() {
                        @Override
                        public void onSuccess(LoginResult loginResult) {

                            FacebookProfileRequest request = new FacebookProfileRequest();
                            // The new access token and the friends-permission outcome are sent
                            // together, so auto-friending is enabled only if that permission was
                            // not denied.
                            request.setFacebookToken(loginResult.getAccessToken().getToken());
                            boolean fbFriendsPermissionsAllowed =
                                    !mActivity.getSocialFeatures().isFriendsPermissionDenied();
                            request.setAutofriendingEnabled(fbFriendsPermissionsAllowed);
                            mModel.getAccountManager().pushFacebookProfile(request,
                                    new NetworkCallback<FacebookProfileResponse>() {
                                        @Override
                                        public void post(FacebookProfileResponse response) {
                                            if (response.isSuccess) {
                                                // Success work is skipped when the fragment is
                                                // detached, because it needs getActivity and the
                                                // fragment's views.
                                                if (!isAdded()) {
                                                    return;
                                                }
                                                Toast.makeText(getActivity().getApplicationContext(),
                                                        R.string.settings_connected_to_fb,
                                                        Toast.LENGTH_LONG).show();

                                                // AutoFriends follows whether fb friends
                                                // permissions were allowed
                                                mAutoFbFriends.setChecked(
                                                        !mActivity.getSocialFeatures().isFriendsPermissionDenied());
                                                // Rebinding after the link moves the toggle into the
                                                // enabled branch when the new state allows it.
                                                setupSharingWithFacebookFriends();

                                                // Closes the dialog that started this login. It is
                                                // null-checked because the field starts unset.
                                                if (mFacebookLoginDialog != null) {
                                                    mFacebookLoginDialog.dismiss();
                                                }
                                            } else {
                                                if (isAdded()) {
                                                    Toast.makeText(getActivity().getApplicationContext(),
                                                            R.string.settings_unable_to_link_facebook,
                                                            Toast.LENGTH_LONG).show();
                                                }
                                                // On failure the Facebook SDK session is logged out,
                                                // and this runs whether or not the fragment is still
                                                // attached.
                                                mActivity.getSocialFeatures().facebookLogout();
                                            }
                                        }
                                    }
                            );
                        }

                        // Cancel and error leave the dialog open and change no state.
                        @Override
                        public void onCancel() {
                        }

                        @Override
                        public void onError(FacebookException exception) {
                        }
                    });

            builder.setView(linkEmailFacebookView)
                    .setMessage(R.string.settings_auto_fb_friends_connect)
                    .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // OK unchecks the toggle, because the tap that opened this dialog may
                            // have checked it without anything being saved.
                            mAutoFbFriends.setChecked(false);
                            dialog.dismiss();
                        }
                    });
        } else {
            // The info mode has only a description and a dismiss button.
            builder.setMessage(R.string.settings_auto_fb_friends_description)
                    .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
        }

        builder.setTitle(getString(R.string.settings_auto_fb_friends));
        // The dialog is stored so the login callback can dismiss it. Touching outside also cancels
        // it.
        mFacebookLoginDialog = builder.create();
        mFacebookLoginDialog.setCanceledOnTouchOutside(true);
        mFacebookLoginDialog.show();
    }

    /**
     * -1 means no spinner position has been handled yet. The spinner listener and configureUI both
     * compare against it.
     */
    int mStandbyIndex = -1;

    /**
     * Receives bus events while registered. Each method is chosen by the event type it takes.
     */
    private class Subscriber {
        @Subscribe
        public void onDeauthorizeDeviceResponse(DeauthorizeDeviceResponse response) {
            // Only failure is handled here. The error dialog appears and the deregister button is
            // enabled again so the user can retry.
            if (!response.isSuccess) {
                mActivity.showDialog(R.string.deregister, R.string.network_error_body, false);
                mDeregisterButton.setEnabled(true);
            }
        }

        @Subscribe
        public void onSuspendEndDate(StandbyEndDate endDate) {
            final TextView suspendInfo =
                    (TextView) mFragmentView.findViewById(R.id.settingsSuspendTextView);
            if (endDate.endDate != null) {
                LocalDate today = new LocalDate();
                LocalDate endLocalDate = new LocalDate(endDate.endDate);
                // daysBetween(end, today) is 0 when the end falls today, so only the time is
                // shown. For example, an end date tomorrow gives -1 and a short date is shown
                // instead.
                Days days = Days.daysBetween(endLocalDate, today);
                DateFormat format;
                if (days.getDays() == 0) {
                    format = DateFormat.getTimeInstance(
                            DateFormat.SHORT, Locale.getDefault());
                } else {
                    format = DateFormat.getDateInstance(
                            DateFormat.SHORT, Locale.getDefault());
                }
                // dashSuspendBanner is used as a format string with one argument, the formatted
                // end date.
                suspendInfo.setText(String.format(
                        getString(R.string.dashSuspendBanner), format.format(endDate.endDate)));
                suspendInfo.setVisibility(View.VISIBLE);
                suspendInfo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Tapping the banner asks the activity for the settings fragment by TAG.
                        mActivity.showFragment(SettingsFragment.TAG);
                    }
                });
            } else {
                // A null end date means no standby is in effect, so the banner is hidden.
                suspendInfo.setVisibility(View.GONE);
            }
        }
    }

    /**
     * No bounds check: pos must be a valid index into the resource array, so the spinner entries
     * must line up with it one to one.
     */
    int getSuspendDurationMinutes(int pos) {
        int[] values = getResources().getIntArray(R.array.settingsSuspendModeValuesMinutes);
        return values[pos];
    }

    /**
     * Linear search for the exact minute value. A value not in the array falls back to position 0,
     * so the spinner then shows the first entry.
     */
    int getSuspendIndex(int minutes) {
        int[] values = getResources().getIntArray(R.array.settingsSuspendModeValuesMinutes);
        for (int i = 0; i < values.length; i++) {
            if (values[i] == minutes) {
                return i;
            }
        }
        return 0;
    }

    void confirmDeregister() {
        // The confirmation dialog is offered only when a network is available. Offline, an error
        // dialog is shown and -1 is logged as a declined confirmation.
        if (isNetworkAvailable()) {
            // there's a network connection
            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);

            builder.setTitle(getMarketingString("DEAUTHORIZE_DEVICE_POPUP_TITLE", R.string.deregister))
                    .setMessage(getMarketingString("DEAUTHORIZE_DEVICE_POPUP_DESCRIPTION", R.string.deregisterContent))
                    .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Analytics
                            if (isAdded()) {
                                DwApplication.AppAnalyticsSingleton.logButtonPressAnalytics(mAnalyticsTitle,
                                        getString(R.string.analytics_action_settings_deregister_confirm), 1);
                            } else {
                                CLog.w(TAG, "The fragment is not currently added");
                            }

                            // Disabled before the request so repeated taps cannot send duplicate
                            // deregistrations. onDeauthorizeDeviceResponse re-enables it only on
                            // failure.
                            mDeregisterButton.setEnabled(false);
                            // Family and vehicle clear events are posted before the deregister
                            // call starts.
                            BusProvider.getInstance().post(new GroupManager.FamilyClearData());
                            BusProvider.getInstance().post(new GroupManager.VehicleClearData());
                            // No callback is passed. The Subscriber's onDeauthorizeDeviceResponse
                            // is the only handler here for a deregistration result.
                            mModel.getAccountManager().deregisterDevice(null);
                        }
                    }).setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
                // Cancelling logs -1 for the confirm action. Unlike the OK path, it has no isAdded
                // guard.
                public void onClick(DialogInterface dialog, int id) {
                    // Analytics
                    DwApplication.AppAnalyticsSingleton.logButtonPressAnalytics(mAnalyticsTitle,
                            getString(R.string.analytics_action_settings_deregister_confirm), -1);
                }
            });

            AlertDialog dialog = builder.create();
            // The dialog can be dismissed by touching outside it, which logs nothing.
            dialog.setCanceledOnTouchOutside(true);
            dialog.show();
        } else {
            // No connection, show dialog
            mActivity.showDialog(R.string.deregister, R.string.network_error_body, true);
            // Analytics
            DwApplication.AppAnalyticsSingleton.logButtonPressAnalytics(mAnalyticsTitle,
                    getString(R.string.analytics_action_settings_deregister_confirm), -1);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Must stay paired with the unregister in onPause, because Otto throws when an object is
        // unregistered without being registered.
        BusProvider.getInstance().register(mSubscriber);

        // The About values are refreshed on every resume, so they reflect configuration changes
        // made while the screen was away.
        fillAbout();
    }

    @Override
    public void onPause() {
        super.onPause();

        BusProvider.getInstance().unregister(mSubscriber);
    }

    void fillAbout() {
        setTextView(R.id.aboutVersionValue, mConfig.getAppVersion());
        // The user ID is concatenated with an empty string to turn it into text.
        setTextView(R.id.aboutUserIdValue, "" + mConfig.getUserID());
        // Only a shortened form of the device ID is shown.
        setTextView(R.id.aboutDeviceIdValue, StringUtils.getShortenedString(mConfig.getDeviceID()));

        // The server URL section is always hidden.
        mFragmentView.findViewById(R.id.aboutServerURLSection).setVisibility(View.GONE);

        // When editing is disabled, the detector shows as plain text. Otherwise it becomes a
        // button that sends a change request.
        boolean isSettingEnabled = getResources().getBoolean(R.bool.enableEditDriveDetector);

        if (!isSettingEnabled) {
            setTextView(R.id.aboutDriveDetectorValue, mModel.getConfiguration().getActiveDriveDetector() == DriveDetectorType.PHONE_ONLY
                    ? getString(R.string.driveDetectorGp) : getString(R.string.driveDetectorTag));
        } else {
            mFragmentView.findViewById(R.id.aboutDriveDetectorValue).setVisibility(View.GONE);
            final Button button = (Button) mFragmentView.findViewById(R.id.editDriveDetectorButton);
            button.setVisibility(View.VISIBLE);
            button.setText(mModel.getConfiguration().getActiveDriveDetector() == DriveDetectorType.PHONE_ONLY
                    ? getString(R.string.driveDetectorGp) : getString(R.string.driveDetectorTag));

            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Offline taps only show a toast and send no request.
                    boolean isNetworkAvailable = getModel().isNetworkAvailable();
                    if (!isNetworkAvailable) {
                        toast(TAG, R.string.network_error_body, Toast.LENGTH_SHORT);
                    } else {
                        toast(TAG, R.string.driveDetectorEditStart, Toast.LENGTH_SHORT);
                        // The request is built with true when the current detector is PHONE_ONLY
                        // and false otherwise.
                        getModel().getAccountManager().setTagUser(
                                new SetTagUserRequest(mModel.getConfiguration().getActiveDriveDetector() == DriveDetectorType.PHONE_ONLY),
                                new NetworkCallback<SetTagUserResponse>() {
                                    @Override
                                    public void post(SetTagUserResponse response) {
                                        CLog.v(TAG, "changed " + response);
                                        if (response.isSuccess) {
                                            // On success the label is read again from
                                            // configuration, so it shows whatever detector the
                                            // configuration holds after the response.
                                            button.setText(mModel.getConfiguration().getActiveDriveDetector() == DriveDetectorType.PHONE_ONLY
                                                    ? getString(R.string.driveDetectorGp) : getString(R.string.driveDetectorTag));
                                        } else {
                                            // On failure the label is left unchanged and a long
                                            // toast is shown.
                                            toast(TAG, R.string.driveDetectorEditFailure, Toast.LENGTH_LONG);
                                        }
                                    }
                                }
                        );
                    }
                }
            });
        }
    }
}
