/*
 * Manages the signed-in account: PIN login, registration and activation, profile and user-summary
 * sync, drive-detector mode, Facebook linking, device deauthorization and a one-time push of the
 * user's first known location. Each server call is an AppServerAsyncTask subclass bound to a
 * /mobile/v3 path, started either directly with execute() or through the model's task scheduler.
 * On success a task's doInBackgroundEndCallback persists results, usually through set(Profile),
 * which writes shared preferences and hands values to the change*IfNecessary helpers. Those
 * helpers keep the in-memory fields in step with storage and post bus events only when a value
 * actually changes. load() rebuilds the cached fields from preferences at construction, and a
 * DEREGISTERED auth event resets them to defaults.
 */
package com.talvario.drivewell.model;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.support.v4.content.ContextCompat;

import com.talvario.drivewell.api.CmtRuntimeException;
import com.talvario.drivewell.api.DriveDetectorType;
import com.talvario.drivewell.api.TagConstants;
import com.talvario.drivewell.common.Sp;
import com.talvario.drivewell.datamodel.UserManager;
import com.talvario.drivewell.model.bus.BusProvider;
import com.talvario.drivewell.model.types.ActivateRequest;
import com.talvario.drivewell.model.types.ActivateResponse;
import com.talvario.drivewell.model.types.AppEvent;
import com.talvario.drivewell.model.types.AuthPinRequest;
import com.talvario.drivewell.model.types.AuthPinResponse;
import com.talvario.drivewell.model.types.AuthStateChange;
import com.talvario.drivewell.model.types.Callback;
import com.talvario.drivewell.model.types.CompetitionMode;
import com.talvario.drivewell.model.types.CustomerStatus;
import com.talvario.drivewell.model.types.CustomerType;
import com.talvario.drivewell.model.types.DeauthorizeDeviceRequest;
import com.talvario.drivewell.model.types.DeauthorizeDeviceResponse;
import com.talvario.drivewell.model.types.Delay;
import com.talvario.drivewell.model.types.FacebookProfileRequest;
import com.talvario.drivewell.model.types.FacebookProfileResponse;
import com.talvario.drivewell.model.types.LocationProviderChange;
import com.talvario.drivewell.model.types.LoginRegisterResponse;
import com.talvario.drivewell.model.types.PreactivateRequest;
import com.talvario.drivewell.model.types.PreactivateResponse;
import com.talvario.drivewell.model.types.PreregisterRequest;
import com.talvario.drivewell.model.types.PreregisterResponse;
import com.talvario.drivewell.model.types.Profile;
import com.talvario.drivewell.model.types.ProfileLocation;
import com.talvario.drivewell.model.types.ProfilePhotoRequest;
import com.talvario.drivewell.model.types.ProfilePhotoResponse;
import com.talvario.drivewell.model.types.QueuedNetworkCallback;
import com.talvario.drivewell.model.types.RegisterAndActivateRequest;
import com.talvario.drivewell.model.types.RegisterResponse;
import com.talvario.drivewell.model.types.RequestPinRequest;
import com.talvario.drivewell.model.types.RequestPinResponse;
import com.talvario.drivewell.model.types.RequestQuoteRequest;
import com.talvario.drivewell.model.types.RequestQuoteResponse;
import com.talvario.drivewell.model.types.SetTagUserRequest;
import com.talvario.drivewell.model.types.SetTagUserResponse;
import com.talvario.drivewell.model.types.UserSummary;
import com.talvario.drivewell.model.types.UserSummaryResponse;
import com.talvario.drivewell.service.AppConfiguration;
import com.talvario.drivewell.service.CLog;
import com.talvario.drivewell.service.fleet.FleetScheduleJobService;
import com.google.gson.reflect.TypeToken;
import com.squareup.otto.Subscribe;

import java.lang.reflect.Type;

public class AccountManager extends AbstractManager {

    private static final String TAG = "AccountManager";

    /**
     * Preference keys for the two JSON blobs: LoadProfileTask and load() read them back, and
     * GetUserSummary and set(Profile) write them.
     */
    private static final String USER_SUMMARY_JSON = "com.talvario.drivewell.USER_SUMMARY_JSON";
    private static final String PROFILE_JSON = "com.talvario.drivewell.PROFILE_JSON";
    private static final String TERMS_HANDLE = "com.talvario.drivewell.TERMS_HANDLE";

    /**
     * Keys for single profile values; the stored strings are what existing installs hold, so
     * changing them orphans saved data. PROFILE_FACEBOOK_TOKEN maps to a string ending in
     * PROFILE_USER_FACEBOOK.
     */
    private static final String PROFILE_CUSTOMER_STATUS = "com.talvario.drivewell.PROFILE_CUSTOMER_STATUS";
    private static final String PROFILE_CUSTOMER_TYPE = "com.talvario.drivewell.PROFILE_CUSTOMER_TYPE";
    private static final String PROFILE_USER_EMAIL = "com.talvario.drivewell.PROFILE_USER_EMAIL";
    private static final String PROFILE_USER_AUTO_FACEBOOK_FRIENDS = "com.talvario.drivewell.PROFILE_USER_AUTO_FACEBOOK_FRIENDS";
    private static final String PROFILE_USER_HAS_FACEBOOK = "com.talvario.drivewell.PROFILE_USER_HAS_FACEBOOK";
    private static final String PROFILE_FACEBOOK_TOKEN = "com.talvario.drivewell.PROFILE_USER_FACEBOOK";
    private static final String PROFILE_TW_SCORING = "com.talvario.drivewell.PROFILE_TW_SCORING";

    private static final String PREF_IS_STANDBY_MODE = "is_in_standby_mode";
    private static final String PREF_IS_TRIAL_MODE = "is_in_trial_mode";

    /**
     * Only the presence of this key is checked, not its value; PushInitialLocationTask writes it
     * after a successful push, and from then on the push is never attempted again.
     */
    private static final String PREF_PUSHED_INITIAL_LOCATION = "com.talvario.drivewell.PREF_PUSHED_INITIAL_LOCATION";

    /**
     * Server customerMode strings; changeCustomerStatusIfNecessary maps TRIAL_USER to Trial and
     * CLIENT_USER to PolicyHolder and logs any other value.
     */
    private static final String TRIAL_USER = "TRIAL_USER";
    private static final String CLIENT_USER = "CLIENT_USER";

    /**
     * Cached account state. It is reset by initializeInMemoryObjects, overlaid from preferences by
     * load(), and afterwards changed only through the change*IfNecessary helpers or the
     * user-summary task.
     */
    private CompetitionMode mCompetitionMode;
    private CustomerStatus mCustomerStatus;
    private CustomerType mCustomerType;
    private UserSummary mUserSummary;
    /**
     * Mirrors the profile's drive-recording-schedule flag; read by isRecordingScheduleActive.
     */
    private boolean mIsFleetAccount;
    private final UserManager mUserManager;

    /**
     * Defaults are set first and load() runs second, so any values saved in preferences override
     * the defaults; reversing the order would discard the stored state.
     */
    AccountManager(Model model) {
        super(model);

        mUserManager = UserManager.get(getModel().getContext());

        initializeInMemoryObjects();
        load();
    }

    /**
     * Also called on DEREGISTERED. It clears only these fields, not the preferences, so a later
     * load() would restore the saved values.
     */
    private void initializeInMemoryObjects() {
        mUserSummary = null;
        mCustomerStatus = CustomerStatus.Trial;
        mCustomerType = CustomerType.VITALITYDRIVE;
        mCompetitionMode = CompetitionMode.NOT_ACTIVE;

        mIsFleetAccount = false;
    }

    @Override
    void onStart() {
        super.onStart();
        // Runs only for an authenticated session: it refreshes the profile with Delay.OK and no
        // callback, then tries the one-time location push.
        if (mModel.isAuthenticated()) {
            pullProfile(Delay.OK, null);

            pushInitialLocationIfNecessary();
        }
    }


    /**
     * First login step. The email is stored before the network call, so getUserEmail returns it
     * even if the request fails; a null email leaves the stored one as it is.
     */
    public void requestPin(RequestPinRequest request, QueuedNetworkCallback<RequestPinResponse> callback) {
        checkState();
        if (request.email != null) {
            setUserEmail(request.email);
        }
        new RequestPinTask(request, callback, mModel).execute();
    }

    /**
     * Second login step. On success AuthPinTask saves the IDs, session and profile in the
     * background, and onAuthPinResponse posts AUTHENTICATED when the response arrives on the bus.
     */
    public void authenticatePin(final AuthPinRequest request, QueuedNetworkCallback<AuthPinResponse> callback) {
        checkState();
        new AuthPinTask(request, callback, mModel).execute();
    }

    public void preregister(final PreregisterRequest request, QueuedNetworkCallback<PreregisterResponse> callback) {
        checkState();
        new PreregisterTask(request, callback, mModel).execute();
    }

    /**
     * setUserEmail runs unconditionally here, so a profile with a null email deletes the stored
     * email before registration even starts.
     */
    public void register(final Profile request, QueuedNetworkCallback<RegisterResponse> callback) {
        checkState();
        setUserEmail(request.email);
        new RegisterTask(request, callback, mModel).execute();
    }

    @Deprecated
    public void pushRegisterAndActivate(RegisterAndActivateRequest request, QueuedNetworkCallback<RegisterResponse> callback) {
        checkState();
        setUserEmail(request.getEmail());
        new RegisterAndActivateTask(request, callback, mModel).execute();
    }

    public void pushPreactivate(PreactivateRequest request, QueuedNetworkCallback<PreactivateResponse> callback) {
        checkState();
        new PreactivateTask(request, callback, mModel).execute();
    }

    public void pushActivate(final ActivateRequest request, QueuedNetworkCallback<ActivateResponse> callback) {
        checkState();
        new ActivateTask(request, callback, mModel).execute();
    }


    /**
     * Unlike the login calls, these go through the task scheduler with a caller-chosen delay; the
     * results are applied by GetUserSummary.
     */
    public void pullUserSummary(Delay delay, QueuedNetworkCallback<UserSummaryResponse> callback) {
        checkState();
        GetUserSummary task = new GetUserSummary(mModel, callback);
        mModel.getTaskScheduler().runTask(task, delay, callback);
    }


    public void pullProfile(Delay delay, QueuedNetworkCallback<Profile> callback) {
        checkState();
        GetProfileTask task = new GetProfileTask(callback, mModel);
        mModel.getTaskScheduler().runTask(task, delay, callback);
    }

    /**
     * Pushes the edited profile; SetProfileTask reconciles the email and runs set() on the
     * server's reply.
     */
    public void pushProfile(Profile profile, QueuedNetworkCallback<Profile> callback) {
        checkState();
        SetProfileTask task = new SetProfileTask(profile, callback, mModel);
        mModel.getTaskScheduler().runUniqueTask(task, callback);
    }

    /**
     * Checks in this order: already in the requested mode, missing Bluetooth permission (throws),
     * no BTLE support (synthetic failure), then the network task. It calls checkBusRegistered
     * rather than checkState.
     */
    public void setTagUser(SetTagUserRequest request, QueuedNetworkCallback<SetTagUserResponse> callback) {
        checkBusRegistered();
        DriveDetectorType activeDetector = mModel.getConfiguration().getActiveDriveDetector();
        // Example: with EXTERNAL_ONLY active and tagUser false, the flag is true and the callback
        // gets skipped(); with TAG active and tagUser false it is false, so the request goes on.
        boolean isAlreadyInDesiredMode = ((activeDetector == DriveDetectorType.TAG && request.tagUser) || ((activeDetector == DriveDetectorType.PHONE_ONLY || activeDetector == DriveDetectorType.EXTERNAL_ONLY) && !request.tagUser));
        if (isAlreadyInDesiredMode) { // no change
            CLog.w(TAG,"setIsTagUser: already "+request.tagUser);
            if (callback != null) {
                callback.skipped();
            }
            return;
        }

        // Permissions matter only when switching to tag mode; turning it off never throws.
        boolean tryingTagWithoutPermission =  request.tagUser && (ContextCompat.checkSelfPermission(getModel().getContext(), Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(getModel().getContext(), Manifest.permission.BLUETOOTH_ADMIN) != PackageManager.PERMISSION_GRANTED);

        if (tryingTagWithoutPermission) {
            throw new CmtRuntimeException("Cannot setTagUser without BLUETOOTH and BLUETOOTH_ADMIN");
        }
        // Unsupported hardware gets a failure response built locally and posted straight to the
        // callback, without contacting the server.
        boolean tagNotSupported = request.tagUser && !TagConstants.deviceSupportsBTLE();
        if (tagNotSupported) {
            CLog.w(TAG,"setIsTagUser: device not supported");
            SetTagUserResponse response = new SetTagUserResponse(false);
            response.isSuccess = false;

            if (callback != null) {
                callback.post(response);
            }

        } else {
            SetTagUserTask task = new SetTagUserTask(request, callback, mModel);
            mModel.getTaskScheduler().runUniqueTask(task, callback);
        }
    }

    public boolean isTagUser() {
        return mModel.getConfiguration().getActiveDriveDetector() == DriveDetectorType.TAG;
    }

    public void pushProfilePhoto(ProfilePhotoRequest request, QueuedNetworkCallback<ProfilePhotoResponse> callback) {
        checkState();
        SetProfilePhotoTask task = new SetProfilePhotoTask(request, callback, mModel);
        mModel.getTaskScheduler().runUniqueTask(task, callback);
    }

    /**
     * Written only by SetFacebookProfileTask after a successful update; returns null if that has
     * never happened.
     */
    String getFacebookToken() {
        return Sp.get().getString(PROFILE_FACEBOOK_TOKEN, null);
    }

    public UserSummary getUserSummary() {
        return mUserSummary;
    }

    public boolean isCompetition() {
        return mCompetitionMode == CompetitionMode.ACTIVE;
    }

    /**
     * Only a successful response reaches onLoginRegisterSuccess; the data itself was already saved
     * by AuthPinTask in the background.
     */
    @Subscribe
    public void onAuthPinResponse(AuthPinResponse response) {
        if (response.isSuccess) {
            onLoginRegisterSuccess(response);
        }
    }

    /**
     * Same as onAuthPinResponse, for registration responses.
     */
    @Subscribe
    public void onRegisterResponse(RegisterResponse response) {
        if (response.isSuccess) {
            onLoginRegisterSuccess(response);
        }
    }

    /**
     * Shared by the login and register tasks. The user ID and session are saved even when the
     * response has no profile, in which case the short user ID is stored as 0.
     */
    private void saveProfileAfterAuthInBg(LoginRegisterResponse response) {
        mModel.getConfiguration().setUserID(response.userID, response.profile != null ? response.profile.shortUserId : 0);
        mUserManager.setSessionId(response.sessionId);

        if (response.profile != null) {
            set(response.profile);
        }
    }

    /**
     * Posting AUTHENTICATED also reaches onAuthStateChange in this class, which starts the initial
     * location push.
     */
    private void onLoginRegisterSuccess(LoginRegisterResponse response) {
        CLog.i(TAG, "User authenticated userId=" + (response.profile != null ? response.profile.shortUserId : "0"));
        BusProvider.getInstance().post(AuthStateChange.AUTHENTICATED);
    }


    /**
     * Fans a profile out to storage and to the helpers. Values put on the shared editor are
     * committed together by the single apply() below, while setUserEmail and
     * Sp.putSharedPreference write on their own.
     */
    void set(Profile mProfile) {
        final SharedPreferences pref = Sp.get();
        final SharedPreferences.Editor editor = pref.edit();

        // Written once: after the key exists, later profiles never overwrite it, and nothing is
        // written while the configuration has no user secret.
        if (!pref.contains("short_user_id") && mModel.getConfiguration().getUserSecret() != null) {
            // store the short user id only once, and only for a user that has a secret
            editor.putLong("short_user_id", mProfile.shortUserId);
        }

        // UserManager receives the same editor, so anything it puts there is committed by the
        // apply() below.
        UserManager.get(getModel().getContext()).set(mProfile.startRecordingDate, mProfile.expirationDate, editor);

        if (mProfile.effectiveDate != null) {
            mModel.getTripManager().setPolicyEffectiveDate(mProfile.effectiveDate);
        }

        // The whole profile is kept as JSON so LoadProfileTask can rebuild it later without a
        // network call.
        Type type = new TypeToken<Profile>(){}.getType();
        String json = mModel.getGson().toJson(mProfile, type);
        editor.putString(PROFILE_JSON, json);

        // Example: handleSuffix "X" stores "TERMS_X". A null or empty suffix leaves any earlier
        // handle in place.
        if (mProfile.handleSuffix != null && !mProfile.handleSuffix.isEmpty()) {
            editor.putString(TERMS_HANDLE, "TERMS_" + mProfile.handleSuffix);
        }

        if (mProfile.email != null) {
            setUserEmail(mProfile.email);
        }

        if (mProfile.sharingWithFbAutoFriends != null) {
            Sp.putSharedPreference(PROFILE_USER_AUTO_FACEBOOK_FRIENDS, mProfile.sharingWithFbAutoFriends.booleanValue(), TAG);
        }
        if (mProfile.hasFacebook != null) {
            Sp.putSharedPreference(PROFILE_USER_HAS_FACEBOOK, mProfile.hasFacebook.booleanValue(), TAG);
        }

        // Takes the editor, so its put or remove is committed by the same apply().
        changeTwScoringIfNecessary(mProfile.twScoring, editor);

        // apply() commits in the background, so the writes that follow through Sp and the helpers
        // are separate from this batch.
        editor.apply();

        // Runs after the batch is committed. Each helper ignores null and acts only when the value
        // differs from the cached one.
        changeCustomerStatusIfNecessary(mProfile.customerMode);
        changeDriveDetectorIfNecessary(mProfile.tagUser);
        changeIsDynamicPricingCustomerIfNecessary(mProfile.customerType);

        // A null schedule flag counts as false, which cancels fleet scheduling if it was on.
        if (mProfile.getDriveRecordingSchedule != null) {
            changeIsFleetAccountIfNecessary(mProfile.getDriveRecordingSchedule);
        } else {
            changeIsFleetAccountIfNecessary(false);
        }
    }

    void load() {
        SharedPreferences pref = Sp.get();

        // Stored code 0, or no stored key, gives Trial; any other code gives PolicyHolder,
        // matching the 0/1 that changeCustomerStatusIfNecessary writes.
        int customerStatus = pref.getInt(PROFILE_CUSTOMER_STATUS, 0);
        mCustomerStatus = (customerStatus == 0) ? CustomerStatus.Trial : CustomerStatus.PolicyHolder;

        // -1 marks a type that was never stored, which keeps the VITALITYDRIVE default.
        int customerTypeCode = pref.getInt(PROFILE_CUSTOMER_TYPE, -1);
        if (customerTypeCode >= 0) {
            mCustomerType = CustomerType.getCustomerType(customerTypeCode);
        }

        // Competition mode is not stored on its own; it is rebuilt from the cached summary, and it
        // stays NOT_ACTIVE when there is no summary.
        mUserSummary = (UserSummary) loadFromJson(TAG, USER_SUMMARY_JSON, new TypeToken<UserSummary>(){}.getType());
        if (mUserSummary != null) {
            mCompetitionMode = mUserSummary.competitionMode ? CompetitionMode.ACTIVE : CompetitionMode.NOT_ACTIVE;
        }
    }

    public void loadProfile() {
        loadProfile(null);
    }

    /**
     * Each call starts a new thread that reads the stored profile JSON; the result comes back
     * through the bus and the callback.
     */
    public void loadProfile(Callback<Profile> callback) {
        checkState();
        new Thread(new LoadProfileTask(callback)).start();
    }

    public boolean isFacebookLinked() {
        return Sp.get().getBoolean(PROFILE_USER_HAS_FACEBOOK, false);
    }

    /**
     * If the flag has never been stored, the model config supplies the default.
     */
    public boolean isFacebookAutoFriendingEnabled() {
        return Sp.get().getBoolean(PROFILE_USER_AUTO_FACEBOOK_FRIENDS,
            getModel().getModelConfig().getSharingWithFbAutoFriendsDefault());
    }

    /**
     * Unlike the other push methods, this one does not call checkState.
     */
    public void pushFacebookProfile(FacebookProfileRequest request, QueuedNetworkCallback<FacebookProfileResponse> callback) {
        SetFacebookProfileTask task = new SetFacebookProfileTask(request, callback, mModel);
        mModel.getTaskScheduler().runUniqueTask(task, callback);
    }

    public String getTermsHandle() {
        return Sp.get().getString(TERMS_HANDLE, null);
    }

    public String getUserEmail() {
        return Sp.get().getString(PROFILE_USER_EMAIL, null);
    }

    /**
     * null removes the key instead of storing null, so getUserEmail then returns null.
     */
    private void setUserEmail(String email) {
        if (email == null) {
            Sp.deleteSharedPreference(PROFILE_USER_EMAIL, TAG);
        } else {
            Sp.putSharedPreference(PROFILE_USER_EMAIL, email, TAG);
        }
    }

    public int getDaysRemainingInTrial() {
        return mUserManager.getDaysRemainingInTrial();
    }

    /**
     * Example: "CLIENT_USER" while Trial stores 1, sets PolicyHolder and posts it; "TRIAL_USER"
     * while already Trial returns with no write and no event.
     */
    void changeCustomerStatusIfNecessary(String customerMode) {
        if (customerMode == null) {
            return;
        }

        if (TRIAL_USER.equals(customerMode) || CLIENT_USER.equals(customerMode)) {
            CustomerStatus newStatus = TRIAL_USER.equals(customerMode) ? CustomerStatus.Trial : CustomerStatus.PolicyHolder;
            if (newStatus == mCustomerStatus) {
                return;
            }
            CLog.i(
                    TAG,
                    "Changing from " + mCustomerStatus + " to " + newStatus
            );
            SharedPreferences.Editor editor = Sp.get().edit();
            // 0/1 is the encoding that load() decodes.
            editor.putInt(PROFILE_CUSTOMER_STATUS, newStatus == CustomerStatus.Trial ? 0 : 1);
            editor.apply();

            mCustomerStatus = newStatus;
            BusProvider.getInstance().post(mCustomerStatus);
        } else {
            CLog.e(TAG, "Unknown customer mode " + customerMode);
        }
    }

    /**
     * Posts the new CompetitionMode only when it flips; the value persists only through the saved
     * user summary.
     */
    private void changeCompetitionModeIfNecessary(boolean isCompetition) {
        if (isCompetition() != isCompetition) {
            mCompetitionMode = isCompetition ? CompetitionMode.ACTIVE : CompetitionMode.NOT_ACTIVE;
            BusProvider.getInstance().post(mCompetitionMode);
        }
    }

    /**
     * Stored as the type's code so load() can restore it with CustomerType.getCustomerType; it
     * posts no event.
     */
    private void changeIsDynamicPricingCustomerIfNecessary(CustomerType newCustomerType) {
        if (newCustomerType == null) {
            return;
        }

        if (mCustomerType != newCustomerType) {
            SharedPreferences.Editor editor = Sp.get().edit();
            editor.putInt(PROFILE_CUSTOMER_TYPE, CustomerType.getCode(newCustomerType));
            editor.apply();

            CLog.i(TAG, "customerType changed from " + mCustomerType + " to " + newCustomerType);
            mCustomerType = newCustomerType;
        }
    }

    /**
     * The in-memory flag is always updated, but the job is touched only when it differs from the
     * stored enable_off_duty_schedule flag, which records whether the job was scheduled.
     */
    private void changeIsFleetAccountIfNecessary(boolean isFleetAccount) {
        mIsFleetAccount = isFleetAccount;

        // Example: stored false and isFleetAccount true schedules the job, fetches the schedule at
        // once and stores true; a second call with true returns here.
        boolean haveOffDutyScheduling = Sp.get().getBoolean("enable_off_duty_schedule", false);
        if (haveOffDutyScheduling == isFleetAccount) {
            return;
        }

        if (isFleetAccount) {
            // Schedule FleetScheduleJobService
            FleetScheduleJobService.schedule(getModel().getContext());

            // Fetch drive recording schedule immediately
            FleetScheduleJobService.fetch(getModel().getContext());
        } else {
            // Cancel FleetScheduleJobService
            FleetScheduleJobService.cancel(getModel().getContext());
        }

        // Save driving schedule state
        Sp.get().edit().putBoolean("enable_off_duty_schedule", isFleetAccount).apply();
    }

    @Deprecated
    public CustomerStatus getCustomerStatus() {
        return mCustomerStatus;
    }

    public CustomerType getCustomerType() {
        return mCustomerType;
    }

    public boolean isTwScoring() {
        return Sp.get().getBoolean(PROFILE_TW_SCORING, false);
    }

    /**
     * Absent and false mean the same: false or null removes the key, and only true is written, so
     * isTwScoring reads false unless scoring was turned on.
     */
    private void changeTwScoringIfNecessary(Boolean newTwScoring, SharedPreferences.Editor editor) {
        // old is null when the key has never been written, so a profile carrying true then writes
        // it.
        Boolean old = Sp.get().contains(PROFILE_TW_SCORING) ? isTwScoring() : null;
        if (newTwScoring != old) {
            CLog.i(TAG, "changeTwScoringIfNecessary " + newTwScoring);
            if (newTwScoring == null || !newTwScoring) {
                editor.remove(PROFILE_TW_SCORING);
            } else {
                editor.putBoolean(PROFILE_TW_SCORING, true);
            }
        }
    }

    public boolean isRecordingScheduleActive() {
        return mIsFleetAccount;
    }

    /**
     * A null flag changes nothing. Otherwise only TAG and PHONE_ONLY are set, so a false flag
     * moves an EXTERNAL_ONLY detector to PHONE_ONLY, even though setTagUser counts EXTERNAL_ONLY
     * as already non-tag.
     */
    private void changeDriveDetectorIfNecessary(Boolean isTagUser) {
        if (isTagUser == null) {
            return;
        }

        // Reads through AppConfiguration.getConfiguration on the model's context, not through
        // mModel.getConfiguration as setTagUser does.
        AppConfiguration config = AppConfiguration.getConfiguration(mModel.getContext());
        if (isTagUser == null) {
            CLog.di(TAG, "changeDriveDetectorIfNecessary", "tagUser not specified");
        } else if (isTagUser) {
            if (config.getActiveDriveDetector() == DriveDetectorType.TAG) {
                return; // no change
            }
            // The bus event is posted only if the configuration accepts the change; a refusal is
            // only logged.
            boolean ok = config.setActiveDriveDetector(DriveDetectorType.TAG);
            if (ok) {
                BusProvider.getInstance().post(DriveDetectorType.TAG);
                CLog.i(TAG, "Changed to BTLE Tag");
            } else {
                CLog.e(TAG, "Failed to change to BTLE Tag");
            }
        } else if (!isTagUser) {
            if (config.getActiveDriveDetector() == DriveDetectorType.PHONE_ONLY) {
                return; // no change
            }
            boolean ok = config.setActiveDriveDetector(DriveDetectorType.PHONE_ONLY);
            if (ok) {
                BusProvider.getInstance().post(DriveDetectorType.PHONE_ONLY);
                CLog.i(TAG, "Changed to PHONE_ONLY Drive Detector");
            } else {
                CLog.e(TAG, "Failed to change to PHONE_ONLY Drive Detector");
            }
        }
    }

    /**
     * Runs with no delay. On success DeauthorizeDeviceTask posts DEREGISTERED, and
     * onAuthStateChange then resets the in-memory state.
     */
    public void deregisterDevice(QueuedNetworkCallback<DeauthorizeDeviceResponse> callback) {
        checkState();
        String deviceID = mModel.getConfiguration().getDeviceID();
        DeauthorizeDeviceTask task = new DeauthorizeDeviceTask(new DeauthorizeDeviceRequest(deviceID), callback, mModel);
        mModel.getTaskScheduler().runTask(task, Delay.NONE, callback);
    }

    public void requestQuote(QueuedNetworkCallback<RequestQuoteResponse> callback) {
        checkState();
        RequestQuoteTask task = new RequestQuoteTask(new RequestQuoteRequest(), callback, mModel);
        mModel.getTaskScheduler().runTask(task, Delay.NONE, callback);
    }

    /**
     * Runs when the feature is enabled and no push has succeeded yet. It is called from onStart,
     * after authentication and on location-provider changes, so it can start several lookups until
     * the marker is written.
     */
    public void pushInitialLocationIfNecessary() {
        if (!mModel.getModelConfig().isSendUsersInitialLocation()) return;
        SharedPreferences prefs = Sp.get();
        if (prefs.contains(PREF_PUSHED_INITIAL_LOCATION)) return; // already pushed
        new FindLocationTask().execute();
    }

    @Subscribe
    public void onLocationProviderChange(LocationProviderChange event) {
        pushInitialLocationIfNecessary();
    }

    @Subscribe
    public void onAuthStateChange(AuthStateChange authState) {
        // Auth states other than these two are ignored.
        switch (authState) {
            case AUTHENTICATED:
                pushInitialLocationIfNecessary();
                break;
            case DEREGISTERED:
                initializeInMemoryObjects();
                // Tells listeners the detector is phone-only. The configuration itself is not
                // changed here.
                BusProvider.getInstance().post(DriveDetectorType.PHONE_ONLY);
                break;
        }
    }

    /**
     * Each task subclass fixes an HTTP method, a path and the Gson types for the body and reply;
     * tasks without an override leave everything to the caller's callback.
     */
    private class RequestQuoteTask extends AppServerAsyncTask<RequestQuoteRequest, RequestQuoteResponse> {
        private static final String TAG = "RequestQuoteTask";

        RequestQuoteTask(RequestQuoteRequest req, QueuedNetworkCallback<RequestQuoteResponse> callback, Model model) {
            super(HttpMethod.POST,
                    "/mobile/v3/request_quote",
                    req,
                    new TypeToken<RequestQuoteRequest>(){}.getType(),
                    new TypeToken<RequestQuoteResponse>(){}.getType(),
                    callback,
                    TAG,
                    model);
        }
    }

    private class DeauthorizeDeviceTask extends AppServerAsyncTask<DeauthorizeDeviceRequest, DeauthorizeDeviceResponse> {
        private static final String TAG = "DeauthorizeDeviceTask";

        DeauthorizeDeviceTask(
                DeauthorizeDeviceRequest req,
                QueuedNetworkCallback<DeauthorizeDeviceResponse> callback,
                Model model) {
            super(
                    HttpMethod.POST,
                    "/mobile/v3/deauthorize_device",
                    req,
                    new TypeToken<DeauthorizeDeviceRequest>(){}.getType(),
                    new TypeToken<DeauthorizeDeviceResponse>(){}.getType(),
                    callback,
                    TAG,
                    model);
        }

        /**
         * Runs in the task's background phase; only success posts DEREGISTERED.
         */
        @Override
        protected void doInBackgroundEndCallback(DeauthorizeDeviceResponse deauthorizeDeviceResponse) {
            if (deauthorizeDeviceResponse.isSuccess) {
                CLog.i(TAG, "User deauthorized");
                BusProvider.getInstance().post(AuthStateChange.DEREGISTERED);
            }
        }
    }

    /**
     * Applies the server's tagUser value from the reply, not the requested one, to the drive
     * detector.
     */
    class SetTagUserTask extends AppServerAsyncTask<SetTagUserRequest, SetTagUserResponse> {
        public static final String TAG = "SetIsTagUserTask";

        SetTagUserTask(SetTagUserRequest req, QueuedNetworkCallback<SetTagUserResponse> callback, Model model) {
            super(
                    HttpMethod.POST,
                    "/mobile/v3/update_profile",
                    req,
                    new TypeToken<SetTagUserRequest>(){}.getType(),
                    new TypeToken<SetTagUserResponse>(){}.getType(),
                    callback,
                    TAG,
                    model);
        }

        @Override
        protected void doInBackgroundEndCallback(SetTagUserResponse rsp) {
            if (rsp.isSuccess) {
                changeDriveDetectorIfNecessary(rsp.tagUser);
            }
        }
    }

    /**
     * The token is read from the request and stored only after the server confirms the update.
     */
    class SetFacebookProfileTask extends AppServerAsyncTask<FacebookProfileRequest, FacebookProfileResponse> {
        public static final String TAG = "SetFacebookProfileTask";

        final String facebookToken; // hang onto this

        public SetFacebookProfileTask(FacebookProfileRequest req, QueuedNetworkCallback<FacebookProfileResponse> callback, Model model) {
            super(
                    HttpMethod.POST,
                    "/mobile/v3/update_profile",
                    req,
                    new TypeToken<FacebookProfileRequest>(){}.getType(),
                    new TypeToken<FacebookProfileResponse>(){}.getType(),
                    callback,
                    TAG,
                    model);

            this.facebookToken = req.facebookToken;
        }

        @Override
        protected void doInBackgroundEndCallback (FacebookProfileResponse rsp) {
            if (rsp.isSuccess) {
                if (rsp.sharingWithFbAutoFriends != null) {
                    Sp.putSharedPreference(PROFILE_USER_AUTO_FACEBOOK_FRIENDS, rsp.sharingWithFbAutoFriends.booleanValue(), TAG);
                }
                if (facebookToken != null) {
                    Sp.putSharedPreference(PROFILE_FACEBOOK_TOKEN, facebookToken, TAG);
                }
                if (rsp.hasFacebook != null) {
                    Sp.putSharedPreference(PROFILE_USER_HAS_FACEBOOK, rsp.hasFacebook.booleanValue(), TAG);
                }
            }
        }

    }

    /**
     * Runs on a plain thread started by loadProfile.
     */
    class LoadProfileTask implements Runnable {

        final Callback<Profile> callback;

        public LoadProfileTask(Callback<Profile> callback) {
            this.callback = callback;
        }

        @Override
        public void run() {
            // TAG here is the outer class's tag, since this class declares none.
            Profile p = (Profile) loadFromJson(TAG, PROFILE_JSON, new TypeToken<Profile>(){}.getType());
            if (p != null) {

                // fall back to the stored email when the saved profile has none
                if (p.email == null) {
                    // Profiles saved with no email take the separately stored one.
                    p.email = getUserEmail();
                }

                BusProvider.getInstance().post(p);
            } else {
                CLog.e(TAG, "LoadProfileTask null profile");
            }
            // The callback is posted in both cases, so callers must handle a null profile.
            postToUiThread(callback, p);
        }
    }

    /**
     * A GET with no body, so the request value and its type are both null.
     */
    private class GetProfileTask extends AppServerAsyncTask<Void, Profile> {
        public static final String TAG = "GetProfileTask";

        GetProfileTask(QueuedNetworkCallback<Profile> callback, Model model) {
            super(
                    HttpMethod.GET,
                    "/mobile/v3/get_profile",
                    null,
                    null,
                    new TypeToken<Profile>(){}.getType(),
                    callback,
                    TAG,
                    model
            );
        }

        @Override
        protected void doInBackgroundEndCallback (Profile profile) {
            if (profile.isSuccess) {
                set(profile);
            }
        }
    }

    /**
     * Works in two phases: the background phase persists the summary and updates status and
     * competition mode, and the post-execute phase swaps the cached summary and notifies
     * listeners.
     */
    class GetUserSummary extends AppServerAsyncTask<Void, UserSummaryResponse> {
        public static final String TAG = "GetUserSummary";

        GetUserSummary(Model model, QueuedNetworkCallback<UserSummaryResponse> callback) {
            super(
                    HttpMethod.GET,
                    "/mobile/v3/get_user_summary",
                    null,
                    null,
                    new TypeToken<UserSummaryResponse>(){}.getType(),
                    callback,
                    TAG,
                    model);
        }

        @Override
        protected void doInBackgroundEndCallback (UserSummaryResponse userSummaryResponse) {
            if (userSummaryResponse.isSuccess) {
                // load() reads this JSON back as a UserSummary on the next start.
                saveToJson(TAG, USER_SUMMARY_JSON, userSummaryResponse, new TypeToken<UserSummary>(){}.getType());
                changeCustomerStatusIfNecessary(userSummaryResponse.customerMode);
                changeCompetitionModeIfNecessary(userSummaryResponse.competitionMode);
            }
        }

        @Override
        protected void onPostExecuteCallback (UserSummaryResponse userSummaryResponse) {
            // The summary is replaced and posted only when it differs by equals, so an unchanged
            // summary raises no bus event.
            if (userSummaryResponse.isSuccess && (mUserSummary == null || !mUserSummary.equals(userSummaryResponse))) {
                mUserSummary = userSummaryResponse;
                BusProvider.getInstance().post(mUserSummary);
            }
        }
    }

    /**
     * ProfilePhotoResponse is passed to set(Profile), so the whole reply is stored as the current
     * profile.
     */
    private class SetProfilePhotoTask extends AppServerAsyncTask<ProfilePhotoRequest, ProfilePhotoResponse> {
        public static final String TAG = "SetProfilePhotoTask";

        SetProfilePhotoTask(ProfilePhotoRequest req, QueuedNetworkCallback<ProfilePhotoResponse> callback, Model model) {
            super(
                    HttpMethod.POST,
                    "/mobile/v3/update_profile",
                    req,
                    new TypeToken<ProfilePhotoRequest>(){}.getType(),
                    new TypeToken<ProfilePhotoResponse>(){}.getType(),
                    callback,
                    TAG,
                    model
            );
        }

        @Override
        protected void doInBackgroundEndCallback (ProfilePhotoResponse rsp) {
            if (rsp.isSuccess) {
                set(rsp);
            }
        }
    }

    private class SetProfileTask extends AppServerAsyncTask<Profile, Profile> {
        public static final String TAG = "SetProfileTask";

        /**
         * Held so the requested email can be used if the reply omits it.
         */
        final String email; // used when the response carries no email

        SetProfileTask(Profile p, QueuedNetworkCallback<Profile> callback, Model model) {
            super(
                    HttpMethod.POST,
                    "/mobile/v3/update_profile",
                    p,
                    new TypeToken<Profile>(){}.getType(),
                    new TypeToken<Profile>(){}.getType(),
                    callback,
                    TAG,
                    model
            );

            this.email = p.email;
        }

        @Override
        protected void doInBackgroundEndCallback (Profile rsp) {
            if (rsp.isSuccess) {

                // keep the requested email when the response has none
                if (rsp.email == null) {
                    // If both the request and the reply lack an email, this deletes the stored
                    // email, and set() then leaves it deleted.
                    setUserEmail(email);
                    rsp.email = email;
                }

                set(rsp);

            }
        }


    }



    /**
     * The activation reply is itself a Profile and replaces the stored profile on success.
     */
    private class ActivateTask extends AppServerAsyncTask<ActivateRequest, ActivateResponse> {
        private static final String TAG = "ActivateTask";

        ActivateTask(ActivateRequest req, QueuedNetworkCallback<ActivateResponse> callback, Model model) {
            super(
                    HttpMethod.POST,
                    "/mobile/v3/activate",
                    req,
                    new TypeToken<ActivateRequest>(){}.getType(),
                    new TypeToken<ActivateResponse>(){}.getType(),
                    callback,
                    TAG,
                    model
            );
        }

        @Override
        protected void doInBackgroundEndCallback(ActivateResponse activateResponse) {
            if (activateResponse.isSuccess) {
                set(activateResponse);
            }
        }
    }


    /**
     * No override, so the reply only reaches the caller's callback.
     */
    private class PreactivateTask extends AppServerAsyncTask<PreactivateRequest, PreactivateResponse> {
        private static final String TAG = "PreactivateTask";

        PreactivateTask(PreactivateRequest req, QueuedNetworkCallback<PreactivateResponse> callback, Model model) {
            super(
                    HttpMethod.POST,
                    "/mobile/v3/preactivate",
                    req,
                    new TypeToken<PreactivateRequest>(){}.getType(),
                    new TypeToken<PreactivateResponse>(){}.getType(),
                    callback,
                    TAG,
                    model
            );
        }
    }

    /**
     * Same success handling as RegisterTask: IDs, session and profile are saved in the background.
     */
    private class RegisterAndActivateTask extends AppServerAsyncTask<RegisterAndActivateRequest, RegisterResponse> {
        private static final String TAG = "RegisterAndActivateTask";

        RegisterAndActivateTask(RegisterAndActivateRequest req, QueuedNetworkCallback<RegisterResponse> callback, Model model) {
            super(
                    HttpMethod.POST,
                    "/mobile/v3/register_and_activate",
                    req,
                    new TypeToken<RegisterAndActivateRequest>(){}.getType(),
                    new TypeToken<RegisterResponse>(){}.getType(),
                    callback,
                    TAG,
                    model
            );
        }

        @Override
        protected void doInBackgroundEndCallback(RegisterResponse response) {
            if (response.isSuccess) {
                saveProfileAfterAuthInBg(response);
            }
        }
    }


    /**
     * login_step2 authenticates the PIN sent by RequestPinTask's login_step1.
     */
    private class AuthPinTask extends AppServerAsyncTask<AuthPinRequest, AuthPinResponse> {
        private static final String TAG = "AuthPinTask";

        AuthPinTask(AuthPinRequest req, QueuedNetworkCallback<AuthPinResponse> callback, Model model) {
            super(
                    HttpMethod.POST,
                    "/mobile/v3/login_step2",
                    req,
                    new TypeToken<AuthPinRequest>(){}.getType(),
                    new TypeToken<AuthPinResponse>(){}.getType(),
                    callback,
                    TAG,
                    model
            );
        }

        @Override
        protected void doInBackgroundEndCallback(AuthPinResponse loginResponse) {
            if (loginResponse.isSuccess) {
                saveProfileAfterAuthInBg(loginResponse);
            }
        }
    }

    /**
     * First login step; nothing is persisted from its reply here.
     */
    private class RequestPinTask extends AppServerAsyncTask<RequestPinRequest, RequestPinResponse> {
        private static final String TAG = "RequestPinTask";

        RequestPinTask(RequestPinRequest req, QueuedNetworkCallback<RequestPinResponse> callback, Model model) {
            super(
                    HttpMethod.POST,
                    "/mobile/v3/login_step1",
                    req,
                    new TypeToken<RequestPinRequest>(){}.getType(),
                    new TypeToken<RequestPinResponse>(){}.getType(),
                    callback,
                    TAG,
                    model
            );
        }
    }

    private class RegisterTask extends AppServerAsyncTask<Profile, RegisterResponse> {
        private static final String TAG = "RegisterTask";

        RegisterTask(Profile profile, QueuedNetworkCallback<RegisterResponse> callback, Model model) {
            super(
                    HttpMethod.POST,
                    "/mobile/v3/register",
                    profile,
                    new TypeToken<Profile>(){}.getType(),
                    new TypeToken<RegisterResponse>(){}.getType(),
                    callback,
                    TAG,
                    model
            );
        }

        @Override
        protected void doInBackgroundEndCallback(RegisterResponse reg) {
            if (reg.isSuccess) {
                saveProfileAfterAuthInBg(reg);
            }
        }
    }

    /**
     * Unlike login and register, preregistration saves only the profile, not a user ID or session,
     * and only when the reply includes one.
     */
    private class PreregisterTask extends AppServerAsyncTask<PreregisterRequest, PreregisterResponse> {
        private static final String TAG = "PreregisterTask";

        PreregisterTask(PreregisterRequest preregisterRequest, QueuedNetworkCallback<PreregisterResponse> callback, Model model) {
            super(
                    HttpMethod.POST,
                    "/mobile/v3/preregister",
                    preregisterRequest,
                    new TypeToken<PreregisterRequest>(){}.getType(),
                    new TypeToken<PreregisterResponse>(){}.getType(),
                    callback,
                    TAG,
                    model
            );
        }

        @Override
        protected void doInBackgroundEndCallback(PreregisterResponse preregisterResponse) {
            if (preregisterResponse.isSuccess && preregisterResponse.profile != null) {
                set(preregisterResponse.profile);
            }
        }
    }

    /**
     * Until a push succeeds the marker stays absent, so a failed push is retried on the next
     * trigger.
     */
    private class PushInitialLocationTask extends AppServerAsyncTask<ProfileLocation, Profile> {
        public static final String TAG = "PushInitialLocationTask";

        PushInitialLocationTask(ProfileLocation pl, QueuedNetworkCallback<Profile> callback, Model model) {
            super(
                    HttpMethod.POST,
                    "/mobile/v3/update_profile",
                    pl,
                    new TypeToken<ProfileLocation>(){}.getType(),
                    new TypeToken<Profile>(){}.getType(),
                    callback,
                    TAG,
                    model
            );
        }

        @Override
        protected void doInBackgroundEndCallback (Profile profile) {
            if (profile.isSuccess) {
                Sp.putSharedPreference(PREF_PUSHED_INITIAL_LOCATION, true, TAG);
                BusProvider.getInstance().post(AppEvent.PUSHED_INITIAL_LOCATION);
            }
        }

    };

    /**
     * Reads only cached last-known fixes and never requests a new one.
     */
    private class FindLocationTask extends AsyncTask<Void,Void,ProfileLocation> {

        @Override
        protected ProfileLocation doInBackground(Void... params) {
            // Fine permission is required even for the network fallback, so an app with only
            // coarse permission returns null here.
            if (ContextCompat.checkSelfPermission(mModel.getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return null;
            }
            LocationManager mLocationManager = (LocationManager)mModel.getContext().getSystemService(Context.LOCATION_SERVICE);
            Location mLocation = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER); // grab any value without blocking
            if (mLocation == null) {
                // Network location is tried only when GPS has no cached fix and coarse permission
                // is granted.
                if (ContextCompat.checkSelfPermission(mModel.getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    return null;
                }
                mLocation = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                if (mLocation != null) {
                    CLog.w(TAG, "FindLocationTask: seeding location with netloc");
                }
            }
            if (mLocation == null) {
                return null;
            }

            // Coordinates are narrowed to float; isSane then decides whether the pair is pushed at
            // all.
            ProfileLocation pl = new ProfileLocation((float)mLocation.getLatitude(), (float)mLocation.getLongitude());
            if (!pl.isSane()) {
                CLog.w(TAG, "FindLocationTask: location found but invalid");
                pl = null;
            }
            return pl;
        }

        @Override
        protected void onPostExecute(ProfileLocation pl) {
            // Runs after the lookup; a null result starts no push and leaves the marker absent.
            if (pl != null) {
                PushInitialLocationTask task = new PushInitialLocationTask(pl, null, mModel);
                mModel.getTaskScheduler().runUniqueTask(task, null);
            }
        }

    };

}
