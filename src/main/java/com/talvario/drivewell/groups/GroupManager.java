/*
 * Keeps the signed-in user's family group, its members, pending invitations and per-drive trip
 * labels in sync with a REST backend, and offers blocking and RxJava forms of create, read, update
 * and delete calls. Every request goes through one PassThruRequester. Blocking methods throw
 * GroupException or a plain Exception on a non-success status, and the asynchronous wrappers run
 * the same blocking code on the io scheduler and deliver on the Android main thread. Paged
 * listings follow each segment's next URL until it is null and cache each selectable item by its
 * self URL in mResultObjectCache. One shared instance is made by create and fetched by get; it
 * listens on the Otto bus and posts FamilyStatusChanged when family state changes.
 */
package com.talvario.drivewell.groups;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Geocoder;
import android.os.Looper;

import com.talvario.drivewell.R;
import com.talvario.drivewell.api.CmtRuntimeException;
import com.talvario.drivewell.app.AppPrefs;
import com.talvario.drivewell.app.DwApplication;
import com.talvario.drivewell.common.DateDeserializer;
import com.talvario.drivewell.common.DateSerializer;
import com.talvario.drivewell.common.Sp;
import com.talvario.drivewell.common.TimeZoneDeserializer;
import com.talvario.drivewell.common.TimeZoneSerializer;
import com.talvario.drivewell.datamodel.PassThruRequester;
import com.talvario.drivewell.datamodel.types.AppServerErrorCode;
import com.talvario.drivewell.datamodel.types.AppServerErrorCodeDeserializer;
import com.talvario.drivewell.model.Model;
import com.talvario.drivewell.model.bus.BusProvider;
import com.talvario.drivewell.model.types.AuthStateChange;
import com.talvario.drivewell.model.types.UserTransportationMode;
import com.talvario.drivewell.service.AppConfiguration;
import com.talvario.drivewell.service.CLog;
import com.talvario.drivewell.types.ResultSegment;
import com.talvario.drivewell.types.groups.Drive;
import com.talvario.drivewell.types.groups.DriveLink;
import com.talvario.drivewell.types.groups.Group;
import com.talvario.drivewell.types.groups.MemberProfile;
import com.talvario.drivewell.types.groups.ProfileField;
import com.talvario.drivewell.types.groups.Relationship;
import com.talvario.drivewell.types.groups.Relationship.MembershipStatus;
import com.talvario.drivewell.types.groups.Selectable;
import com.talvario.drivewell.types.groups.SerializableToJSON;
import com.talvario.drivewell.types.groups.TripLabel;
import com.talvario.drivewell.util.FrontendUtilities;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.reflect.TypeToken;
import com.squareup.otto.Subscribe;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.PriorityQueue;
import java.util.TimeZone;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;

public class GroupManager {
    public static final String TAG = "GroupManager";

    /**
     * HTTP 404 Not Found; testGroupExists treats it as a definite "group is gone" answer rather
     * than as an error.
     */
    public static final int OBJECT_NOT_EXISTS_ERROR = 404;

    /**
     * Shared-preferences key for whether the create-family card should show; it is read with a
     * default of true, so a fresh install shows the card.
     */
    public static final String PREF_SHOULD_SHOW_CREATE_FAMILY_CARD_KEY = "PREF_SHOULD_SHOW_CREATE_FAMILY_CARD_KEY";
    /**
     * Key under which the whole TripLabelVersion set is stored as one JSON string;
     * synchDriveLabels writes it only after a change, and loadTripLabels reads it back.
     */
    public static final String PREF_TRIP_LABELS_KEY = "PREF_TRIP_LABELS";

    /**
     * Single shared instance, set by create and returned by get; create replaces it only when none
     * exists yet or ALLOW_MULTI_INSTANCE is true.
     */
    private static GroupManager mManager;

    Context mAppContext;

    /**
     * Wall-clock time in milliseconds at the end of the last blocking synch; it stays 0 until one
     * finishes.
     */
    long mLastSynchMilli = 0;

    /**
     * Signed-in user's profile, fetched once from the appusers "me" resource by synch.
     * clearGroupFamilyData resets it to null, so the next synch fetches it again.
     */
    MemberProfile me;
    /**
     * Family group the user belongs to as ADMIN or MEMBER, or null. The synch passes,
     * createAFamily and joinGroupByInvitation set it; leaving a group clears it.
     */
    Group myFamilyGroup;
    /**
     * Members gathered by synchFamily. synchFamily replaces the list object, while leaving or
     * clearing empties the existing list in place.
     */
    ArrayList<MemberProfile> mFamily = new ArrayList<>();
    /**
     * Pending family invitations ordered by group id; null until the first INVITATIONS synch, so
     * getInvitations can return null.
     */
    ArrayList<Invitation> mInvitations;
    Model mModel;
    PassThruRequester mPassRequestor;
    /**
     * Set by notifyGroupStatusChanged and consumed by the next synch pass, which then asks for
     * fresh relationship data and clears it; read and written only while holding mStatusSynch.
     */
    boolean mFamilyStatusChangedP = false;

    Gson mGson;
    /**
     * When true, paged listings outside searchSegmentedData re-fetch each selectable item by its
     * self URL before caching it, costing one extra GET per item.
     */
    public boolean mPullEachResultSegmentItemP = true;
    /**
     * Parsed objects keyed by self URL. getObject and getLinkedGroupObject hand back the cached
     * object when the requester reports a cached response, so repeated reads share one instance.
     */
    HashMap<String, Object> mResultObjectCache = new HashMap<>();

    Geocoder mGeocoder;

    /**
     * Length of the drive window in days; the constructor overwrites it from the
     * number_days_to_keep_trip preference, whose default is also 30.
     */
    int mNumDaysToKeepDrives = 30;
    boolean mIsAdministratorOfFamilyP = false;

    /**
     * When true, synchFamily also lists members whose invitation is still pending; it is set
     * through setShouldIncludeInviteesInFamily under mStatusSynch.
     */
    boolean mIncludeInvitedMembersP = false;

    /**
     * Lock guarding mFamilyStatusChangedP and mIncludeInvitedMembersP. Synch passes hold it across
     * their relationship scan, so a notifyGroupStatusChanged arriving mid-scan waits and sets the
     * flag only after the pass has cleared it.
     */
    Object mStatusSynch = new Object();

    /**
     * Per-drive label versions; null until loaded from preferences or set up empty, and reset to
     * null on deregistration.
     */
    TripLabelVersion mTripLabelVersions = null;

    /**
     * Pool with five core threads that serves postWork callers; nothing else here submits to it.
     */
    ThreadPoolExecutor mWorkExecutor = new ScheduledThreadPoolExecutor(5);

    /**
     * mGson and the requester are built before any request can be made. Bus registration comes
     * last, so a bus event handled here finds every field already set.
     */
    public GroupManager(Model model, Context context) {
        mModel = model;
        mAppContext = context.getApplicationContext();
        mGson = getGson();
        mPassRequestor = new PassThruRequester(mAppContext, mModel.getConfiguration());

        // Static flag that stays false unless it is set before create; a failed cache clear is
        // only printed, and construction goes on.
        if(CLEAR_HTTP_CACHE_ON_CREATION) {
            try {
                mPassRequestor.clearHttpCache();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Reads a positive integer from default shared preferences and falls back to 30 days when
        // it is absent; the value sets the window used by getLastDrive, getAllDrives and
        // isOutsideTripPeriod.
        mNumDaysToKeepDrives = AppConfiguration.getPreferenceAsPositiveInteger(Sp.get(mAppContext), 30, "number_days_to_keep_trip", "30");

        mGeocoder = new Geocoder(mAppContext, Locale.getDefault());

        // Registration lets Otto call onFamilyDataCleared and onAuthStateChange on this instance.
        BusProvider.getInstance().register(this);
    }

    /**
     * Handles FamilyClearData: it clears family state and the object cache, drops the HTTP cache
     * so later reads go to the server, then posts FamilyStatusChanged. The post comes last so
     * listeners see the cleared state.
     */
    @Subscribe
    public void onFamilyDataCleared(FamilyClearData familyNukedEvent) {
        clearGroupFamilyData(true);
        try {
            mPassRequestor.clearHttpCache();
        } catch (IOException e) {
            e.printStackTrace();
        }

        CLog.i(TAG, "<><><><> Cleared family data from deregister <><><><><>");

        BusProvider.getInstance().post(new FamilyStatusChanged());
    }

    /**
     * Empty marker event type; nothing in this class posts it or subscribes to it.
     */
    public static class VehicleClearData {
    }

    // such as deregister
    public static class FamilyClearData {
    }

    /**
     * Empty event posted after family data is cleared and each time notifyGroupStatusChanged runs.
     */
    public static class FamilyStatusChanged {
    }

    /**
     * Builds a fresh Gson with custom date, time-zone, error-code and transport-mode adapters.
     * Underscore naming maps a Java field such as groupName to the JSON key group_name.
     */
    public static Gson getGson() {
        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.registerTypeAdapter(Date.class, new DateDeserializer());
        gsonBuilder.registerTypeAdapter(Date.class, new DateSerializer());
        gsonBuilder.registerTypeAdapter(TimeZone.class, new TimeZoneDeserializer());
        gsonBuilder.registerTypeAdapter(TimeZone.class, new TimeZoneSerializer());
        gsonBuilder.registerTypeAdapter(AppServerErrorCode.class, new AppServerErrorCodeDeserializer());
        gsonBuilder.setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES);

        // Null and "ISCAR" map to DRIVER, a matching enum name maps to that mode,
        // and any other value maps to OTHER.
        gsonBuilder.registerTypeAdapter(UserTransportationMode.class, new JsonDeserializer<UserTransportationMode>() {
            @Override
            public UserTransportationMode deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext jsonDeserializationContext) {
                if (jsonElement.isJsonNull()) {
                    return UserTransportationMode.DRIVER;
                }
                // Uppercasing makes the match case-insensitive: "iscar" and "Iscar" both reach the
                // ISCAR branch, and a lowercase enum name still finds its constant.
                String modeString = jsonElement.getAsJsonPrimitive().getAsString().toUpperCase();

                if ("ISCAR".equals(modeString)) {
                    return UserTransportationMode.DRIVER;
                }

                for (UserTransportationMode candidateMode : UserTransportationMode.values()) {
                    if (candidateMode.name().equals(modeString)) {
                        return candidateMode;
                    }
                }

                return UserTransportationMode.OTHER;
            }
        });

        return gsonBuilder.create();
    }



    /**
     * Resolves a drive's transport mode. A null or ISCAR classification starts as DRIVER, any
     * other classification starts as null, and a stored trip label for the drive's id overrides
     * either. Example: classification ISCAR plus a stored label whose mode is OTHER yields OTHER.
     */
    public UserTransportationMode getMemberDriveEffectiveLabel(Drive drive) {
        UserTransportationMode mode = null;
        if (drive.classificationLabel == null) {
            mode = UserTransportationMode.DRIVER;
        } else if (drive.classificationLabel.equals("ISCAR")) {
            mode = UserTransportationMode.DRIVER;
        } else if (drive.classificationLabel.equals("NOTCAR")) {
            ;
        }

        // Labels not yet loaded by a synch, or dropped at deregistration, are loaded here first.
        loadCachedDriveLabelsIfNecessary();
        // Non-null here, because the call above loads or creates the versions whenever they are
        // null.
        TripLabelVersion versions = getTripLabels();

        if (versions.hasDriveLabelVersion(drive.id)) {
            mode = versions.getDriveCurrentLabelVersion(drive.id).label.userTransportationMode;
        }

        return mode;
    }

    /**
     * Parameters of a paged search. forceFresh makes searchDataSegment add NO_CACHE_PARAMS to
     * every page request. updateCachePerItem makes searchSegmentedData re-fetch each selectable
     * item before caching it. processItem returning false ends the whole scan.
     */
    public abstract static class QuerySpec<S> {
        boolean forceCache = false;
        boolean forceFresh = false;
        boolean updateCachePerItem = false;
        HashMap<String, String> queryParams;

        /**
         * Copies params into a new map, so the caller's map stays unchanged when searchDataSegment
         * later adds the no-cache entry; null params give an empty map.
         */
        public QuerySpec(boolean bCache, boolean forceFreshData, boolean bGetCMTData, HashMap<String, String> params) {
            forceCache = bCache;
            forceFresh = forceFreshData;
            updateCachePerItem = bGetCMTData;
            queryParams = new HashMap<>();
            if (params != null) {
                queryParams.putAll(params);
            }
        }

        public QuerySpec(boolean bCache, boolean bForceFresh, boolean bGetCMTData) {
            this(bCache, bForceFresh, bGetCMTData, null);
        }

        public HashMap<String, String> getQueryParams() {
            return queryParams;
        }

        public boolean shouldCache() {
            return forceCache;
        }

        public boolean shouldUpdateCachePerItem() {
            return updateCachePerItem;
        }

        public boolean isForceFresh() {
            return forceFresh;
        }

        /**
         * Called once per item in server order, with a zero-based index that keeps counting across
         * pages; return true to go on, or false to stop without fetching further pages.
         */
        public abstract boolean processItem(S item, int count);

    }

    /**
     * Builds a relative URL by appending to the base. Each path segment gets a trailing slash; the
     * first query parameter adds "?" and later ones add "&". Values are appended as given.
     */
    public static class PathBuilder {
        StringBuilder builder = new StringBuilder();

        boolean hasQueryP = false;

        public static PathBuilder make(String baseUrl) {
            PathBuilder b = new PathBuilder();
            b.builder.append(baseUrl);
            return b;
        }

        /**
         * Example: make("/api/v1/groups/").appendPathSegment("12") holds "/api/v1/groups/12/".
         */
        public PathBuilder appendPathSegment(String segment) {
            builder.append(segment).append('/');
            return this;
        }

        /**
         * Example: appending user_id=7 and then hide=false to "/api/v1/drives/" gives
         * "/api/v1/drives/?user_id=7&hide=false".
         */
        public PathBuilder appendQueryParameter(String key, String value) {
            if (!hasQueryP) {
                hasQueryP = true;
                builder.append("?");
            } else {
                builder.append("&");
            }
            builder.append(key).append("=").append(value);
            return this;
        }

        /**
         * Adds a trailing slash only when no query was appended, so "/api/v1/groups/12" becomes
         * "/api/v1/groups/12/" while "/api/v1/drives/?user_id=7" is returned as is.
         */
        public String build() {
            String base = builder.toString();
            if (!hasQueryP && !base.endsWith("/")) {
                base += "/";
            }
            return base;
        }

    }

    /**
     * Each constant pairs a collection path with the Gson type of one result page and of one item,
     * so the generic fetchers can parse responses without knowing the concrete class.
     */
    public enum BaseDataEndpoint {
        APP_USERS("/api/v1/appusers/", new TypeToken<ResultSegment<MemberProfile>>(){}.getType(), new TypeToken<MemberProfile>(){}.getType()),
        USER_GROUPS("/api/v1/usergroups/", new TypeToken<ResultSegment<Relationship>>(){}.getType(), new TypeToken<Relationship>(){}.getType()),
        GROUPS("/api/v1/groups/", new TypeToken<ResultSegment<Group>>(){}.getType(), new TypeToken<Group>(){}.getType()),
        DRIVES("/api/v1/drives/", new TypeToken<ResultSegment<DriveLink>>(){}.getType(), new TypeToken<DriveLink>(){}.getType()),
        /**
         * Uses the types declared on TripLabel instead of fresh TypeTokens; synchDriveLabels
         * passes the same page type to searchSegmentedData.
         */
        TRIPLABELS("/api/v1/drive_labels/", TripLabel.RESULTSEGMENT_TYPE, TripLabel.SERIALIZABLE_TYPE),
        PROFILE_FIELDS("/api/v1/profilefields/", new TypeToken<ResultSegment<ProfileField>>(){}.getType(), new TypeToken<ProfileField>(){}.getType());

        String baseUrl;
        Type resultType;
        Type itemType;

        BaseDataEndpoint(String baseUrl, Type resultType, Type itemType) {
            this.baseUrl = baseUrl;
            this.resultType = resultType;
            this.itemType = itemType;
        }

        /**
         * Example: GROUPS.getUrlWithResource(12) yields "/api/v1/groups/12/".
         */
        public final String getUrlWithResource(int resourceId) {
            return getUrlWithResource("" + resourceId);
        }

        public final String getUrlWithResource(String resourceName) {
            return buildUrl().appendPathSegment("" + resourceName).build();
        }

        public final Type getResultSegmentType() {
            return resultType;
        }
        public final Type getItemType() {
            return itemType;
        }

        /**
         * Starts a new builder on each call, so callers can append segments or query parameters
         * without affecting the constant.
         */
        public final PathBuilder buildUrl() {
            return PathBuilder.make(baseUrl);
        }

        public final String getBaseUrl() {
            return baseUrl;
        }
    }

    public static final boolean FORCE_TRAILING_SLASH = true;



    /**
     * Makes sure mTripLabelVersions is non-null: an authenticated user gets the set stored in
     * preferences, and anyone else gets an empty set. Returns true only when it had to load or
     * create one.
     */
    private boolean loadCachedDriveLabelsIfNecessary() {
        if (mTripLabelVersions == null) {
            if (mModel.isAuthenticated()) {
                loadTripLabels();
            } else {
                initializeTripLabels();
            }
            return true;
        }
        return false;
    }

    /**
     * Dropping the in-memory labels on deregistration makes the next access reload them, which
     * yields an empty set while unauthenticated. Other auth states leave them alone.
     */
    @Subscribe
    public void onAuthStateChange(AuthStateChange authStateChange) {
        switch (authStateChange) {
            case DEREGISTERED:
                mTripLabelVersions = null;
        }
    }

    /**
     * Reads the JSON that synchDriveLabels wrote to default shared preferences; an absent key
     * gives an empty set.
     */
    private void loadTripLabels() {
        SharedPreferences sp = Sp.get();

        String tripLabelVersions = sp.getString(PREF_TRIP_LABELS_KEY, null);

        if (tripLabelVersions != null) {
            mTripLabelVersions = mGson.fromJson(tripLabelVersions, TripLabelVersion.SERIALIZABLE_TYPE);
        } else {
            initializeTripLabels();
        }
    }

    /**
     * Convenience form with no target drive, so every label newer than currentVersion is applied.
     */
    public boolean synchDriveLabels(Integer currentVersion, Integer userId) throws Exception {
        return synchDriveLabels(currentVersion, userId, null);
    }
    /**
     * Pages through the member's labels with forced-fresh requests and records each newer one in
     * mTripLabelVersions, which must already be loaded. Returns true when anything changed. Only
     * then is the full set written to preferences with apply, which saves in the background.
     */
    public boolean synchDriveLabels(final Integer currentVersion, final Integer memberId, final String targetDriveId) throws Exception {
        String url = GroupManager.BaseDataEndpoint.TRIPLABELS.buildUrl().appendQueryParameter("user_id", "" + memberId).build();

        // A final holder lets the anonymous QuerySpec set the flag, because a captured local
        // cannot be reassigned.
        final Result<Boolean> haveChange = new Result<>();
        haveChange.setResult(false);

        // Target mode: looks for one drive's label and stops as soon as it is found, or at the
        // first other label whose version is not above currentVersion.
        if (targetDriveId != null) {
            searchSegmentedData(TripLabel.RESULTSEGMENT_TYPE, url, new GroupManager.QuerySpec<TripLabel>(false, true, false) {
                @Override
                public boolean processItem(TripLabel label, int idx) {
                    try {
                        if (label.id.equals(targetDriveId)) {
                            // Example: a stored label at version 3 for the target and a server
                            // label at version 4 give newer true; a drive with no stored label
                            // always counts as newer.
                            boolean newer = mTripLabelVersions.hasDriveLabelVersion(targetDriveId)
                                    ? (mTripLabelVersions.getDriveCurrentLabelVersion(targetDriveId).label.version < label.version)
                                    : true;
                            if (newer) {
                                mTripLabelVersions.updateDriveLabelVersion(memberId, label);
                                haveChange.setResult(true);
                            }
                            return false;
                        } else if ((currentVersion != null) && currentVersion >= label.version) {
                            return false;
                        } else {
                            return true;
                        }
                    } catch (Exception ex) {
                        // Wraps any failure so it can leave processItem, whose signature allows no
                        // checked exception; it then ends searchSegmentedData.
                        throw new RuntimeException(ex);
                    }
                }
            });
        } else {
            // Bulk mode: applies every label until one has a version at or below currentVersion.
            // Example: currentVersion 5 and labels with versions 7, 6, 5 apply 7 and 6, then stop.
            searchSegmentedData(TripLabel.RESULTSEGMENT_TYPE, url, new GroupManager.QuerySpec<TripLabel>(false, true, false) {
                @Override
                public boolean processItem(TripLabel label, int idx) {
                    if ((currentVersion != null) && currentVersion >= label.version) {
                        return false;
                    }

                    haveChange.setResult(true);

                    mTripLabelVersions.updateDriveLabelVersion(memberId, label);

                    return true;
                }
            });
        }

        if (haveChange.getResult()) {
            SharedPreferences sp = Sp.get();

            SharedPreferences.Editor editor = sp.edit();
            editor.putString(PREF_TRIP_LABELS_KEY, mTripLabelVersions.toJSONString());
            editor.apply();
        }

        return haveChange.getResult();
    }

    private void initializeTripLabels() {
        mTripLabelVersions = new TripLabelVersion();
    }

    /**
     * Returns the live object, not a copy; it may be null until loaded.
     */
    public TripLabelVersion getTripLabels() {
        return mTripLabelVersions;
    }

    /**
     * When an instance exists and ALLOW_MULTI_INSTANCE is false, logs a warning and returns the
     * existing one. Otherwise it builds a new one and makes it the instance that get returns.
     */
    public static GroupManager create(Model model, Context appContext) {
        if((mManager != null) && !ALLOW_MULTI_INSTANCE){
            CLog.w(TAG, "Trying to instantiate duplicate GroupManagers");
            return mManager;
        }

        mManager = new GroupManager(model, appContext);

        return mManager;
    }

    /**
     * Reads the group-sharing switch from the application's client configuration, keyed by a
     * string resource.
     */
    public boolean isFamilySharingEnabled(){
        return DwApplication.mClientConfigManager.getBoolean(mAppContext.getString(R.string.mobile_config_key_group_sharing));
    }

    /**
     * Passed as the request-parameter map to ask for an uncached response; searchDataSegment
     * merges it into a QuerySpec's map when forceFresh is set. Double-brace initialization makes
     * an anonymous HashMap subclass.
     */
    public static final HashMap<String, String> NO_CACHE_PARAMS = new HashMap<String, String>() {{put("cache-control", "max-age=1");}};

    /**
     * Both static flags default to false, so by default create keeps one instance and the
     * constructor keeps the HTTP cache.
     */
    public static boolean ALLOW_MULTI_INSTANCE;
    public static boolean CLEAR_HTTP_CACHE_ON_CREATION;

    public MemberProfile me() {
        return me;
    }

    /**
     * Throws rather than creating an instance on demand, because building one needs the Model and
     * Context that only create receives.
     */
    public static GroupManager get() {
        if (mManager == null) {
            throw new IllegalStateException("Cannot retrieve GroupManager before it is created");
        }
        return mManager;
    }

    /**
     * Asks the server whether a group still exists, bypassing the HTTP cache. A 404 emits false,
     * the GET success code emits true, and any other code raises GroupException, which becomes
     * onError. Work runs on the io scheduler and results arrive on the main thread; the order of
     * observeOn and subscribeOn does not change that.
     */
    public void testGroupExists(final int groupId, Observer<Boolean> resultConsumer){
        Observable.create(new ObservableOnSubscribe<Boolean>() {
            @Override
            public void subscribe(ObservableEmitter<Boolean> e) {
                try {
                    PassThruRequester.SynchronousResponse resp = mPassRequestor.synchronousRequest(PassThruRequester.REQUEST_METHOD.GET, GroupManager.BaseDataEndpoint.GROUPS.buildUrl().appendPathSegment(Integer.toString(groupId)).build(), null, NO_CACHE_PARAMS, null);
                    // Emission is skipped once the subscriber has disposed, so a closed screen
                    // receives nothing.
                    if(!e.isDisposed()) {
                        if(resp.httpCode == OBJECT_NOT_EXISTS_ERROR) {
                            CLog.i(TAG, "Attempt to join group: " + groupId + " but group no longer exists");
                            e.onNext(false);
                            e.onComplete();
                        } else {
                            if (resp.httpCode != PassThruRequester.REQUEST_METHOD.GET.getSuccessHttpResponseCode()) {
                                // Thrown inside the try, so it reaches the catch below and is
                                // logged before onError.
                                throw new GroupException(resp.httpCode, resp.response);
                            }
                            e.onNext(true);
                            e.onComplete();
                        }
                    }
                } catch(Exception exception){
                    CLog.e(TAG, "Failed to test that group: " + groupId + " exists.", exception);
                    if(!e.isDisposed()) {
                        e.onError(exception);
                    }
                } // try/catch
            }
        }).observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io()).subscribe(resultConsumer);
    }

    /**
     * Administrator means the profile's id equals the group's creator id; a null group always
     * gives false.
     */
    public boolean isAdministratorP(MemberProfile profile, Group group) {
        return group != null && (profile.getId() == group.creatorUserId.intValue());
    }

    /**
     * Checks against the current family group, so the result is false while the user has none.
     */
    public boolean isAdministratorP(MemberProfile profile) {
        return isAdministratorP(profile, myFamilyGroup);
    }

    public boolean isAdministratorP() {
        return isAdministratorP(me);
    }


    /**
     * Uses AppPrefs rather than the default preferences used for labels; the result is true when
     * the key was never set.
     */
    public boolean shouldShowFamilyCard() {
        SharedPreferences sp = AppPrefs.get();
        return sp.getBoolean(PREF_SHOULD_SHOW_CREATE_FAMILY_CARD_KEY, true);
    }

    /**
     * Nothing is written when the app version is "mock", though b is still returned. commit writes
     * synchronously on the calling thread.
     */
    public boolean setShouldShowFamilyCard(boolean b) {
        if (!mModel.getConfiguration().getAppVersion().equals("mock")) {
            SharedPreferences sp = AppPrefs.get();
            sp.edit().putBoolean(PREF_SHOULD_SHOW_CREATE_FAMILY_CARD_KEY, b).commit();
        }
        return b;
    }


    public ArrayList<Invitation> getInvitations() {
        return mInvitations;
    }

    public ArrayList<MemberProfile> getFamily() {
        return mFamily;
    }

    /**
     * Takes effect on the next synchFamily; it returns this so the call can chain with synch.
     */
    public GroupManager setShouldIncludeInviteesInFamily(boolean shouldIncludeInvitedMembersP) {
        synchronized (mStatusSynch) {
            mIncludeInvitedMembersP = shouldIncludeInvitedMembersP;
        }
        return this;
    }

    public Group getFamilyGroup() {
        return myFamilyGroup;
    }

    public MemberProfile getSelfProfile() {
        return me;
    }

    /**
     * Uses the default synch spec, which is profile fields only.
     */
    public GroupManager synch(GroupManager.SynchType type) throws Exception {
        return synch(type, (MemberProfile.SynchType [])null);
    }

    /**
     * Returns the newest visible drive that started inside the keep window, or null. Links come
     * newest first. Each link is resolved to a Drive on a helper thread, hidden or start-less
     * drives are skipped, and the scan stops at the first drive in the window. Example: with 30
     * days, the window starts 720 hours before now.
     */
    public Drive getLastDrive(MemberProfile member) throws Exception {
        final ArrayList<Drive> result = new ArrayList<>();

        final Calendar cal = GregorianCalendar.getInstance();
        cal.add(Calendar.HOUR_OF_DAY, -24 * mNumDaysToKeepDrives);
        final Date start = cal.getTime();
        FrontendUtilities.getFormattedDate(start);

        String url = GroupManager.BaseDataEndpoint.DRIVES.buildUrl()
                .appendQueryParameter("user_id", "" + member.getId())
                .appendQueryParameter("ordering", "-drive_start")
                .appendQueryParameter("hide", "false")
                .build();

        searchSegmentedData(DriveLink.RESULTSEGMENT_TYPE, url, new GroupManager.QuerySpec<DriveLink>(false, true, false) {
            @Override
            public boolean processItem(DriveLink link, int idx) {
                try {
                    String driveUrl = link.getLinkedDriveUrl();
                    // The safe variant runs the request on its own thread and blocks this one
                    // until it finishes.
                    Drive drive = GroupManager.get().safeGetLinkedGroupObject(driveUrl, Drive.SERIALIZABLE_TYPE);
                    if (drive.hide || (drive.start == null)) {
                        return true;
                    }

                    // Fills in the location once per drive object; hasGeoSynched lets a cached
                    // drive skip repeat lookups.
                    if (!drive.hasGeoSynched()) {
                        drive.updateGeoLocation();
                    }

                    if (drive.start.ts.getTime() > start.getTime()) {
                        result.add(drive);
                        return false;
                    } else {
                        return true;
                    }
                } catch(Exception e) {
                    // A drive that fails to load is logged and skipped, and the search goes on.
                    CLog.e(TAG, "Errors retrieving drive: " + link.getLinkedDriveUrl());
                    return true;
                }
            }
        });

        if (result.size() > 0) {
            return result.get(0);
        } else {
            return null;
        }
    }

    /**
     * Collects every visible drive inside the keep window, newest first by the server ordering.
     * Unlike getLastDrive, the request does not filter on hide: hidden drives are dropped locally,
     * and any failure ends the whole call as a RuntimeException.
     */
    public ArrayList<Drive> getAllDrives(MemberProfile member) throws Exception {
        final ArrayList<Drive> result = new ArrayList<>();

        final Calendar cal = GregorianCalendar.getInstance();
        cal.add(Calendar.HOUR_OF_DAY, -24 * mNumDaysToKeepDrives);
        final Date start = cal.getTime();
        FrontendUtilities.getFormattedDate(start);

        String url = GroupManager.BaseDataEndpoint.DRIVES.buildUrl()
                .appendQueryParameter("user_id", "" + member.getId())
                .appendQueryParameter("ordering", "-drive_start")
                .build();

        searchSegmentedData(DriveLink.RESULTSEGMENT_TYPE, url, new GroupManager.QuerySpec<DriveLink>(false, true, false) {
            @Override
            public boolean processItem(DriveLink link, int idx) {
                try {
                    String driveUrl = link.getLinkedDriveUrl();
                    Drive drive = GroupManager.get().safeGetLinkedGroupObject(driveUrl, Drive.SERIALIZABLE_TYPE);
                    if (drive.hide || (drive.start == null)) {
                        return true;
                    }

                    if (!drive.hasGeoSynched()) {
                        drive.updateGeoLocation();
                    }

                    if (drive.start.ts.getTime() > start.getTime()) {
                        result.add(drive);
                    }
                } catch(Exception e) {
                    throw new RuntimeException(e);
                }
                return true;
            }
        });
        return result;
    }

    /**
     * Brings the member's trip labels up to date first, then returns every non-hidden drive link
     * without resolving it. mTripLabelVersions must be loaded beforehand, for example by a synch.
     */
    public ArrayList<DriveLink> getAllDriveLinks(MemberProfile member) throws Exception {
        final ArrayList<DriveLink> result = new ArrayList<>();

        String url = GroupManager.BaseDataEndpoint.DRIVES.buildUrl()
                .appendQueryParameter("user_id", "" + member.getId())
                .appendQueryParameter("ordering", "-drive_start")
                .appendQueryParameter("hide", "false")
                .build();
        // Newest stored version for this member; passing it lets the label scan stop once it
        // reaches labels already held.
        Integer currentTripLabelVersion = mTripLabelVersions.getNewestTripLabelVersion(member.getId());
        GroupManager.get().synchDriveLabels(currentTripLabelVersion, member.getId());
        searchSegmentedData(DriveLink.RESULTSEGMENT_TYPE, url, new GroupManager.QuerySpec<DriveLink>(false, true, false) {
            @Override
            public boolean processItem(DriveLink link, int idx) {
                try {
                    result.add(link);
                } catch(Exception e) {
                    throw new RuntimeException(e);
                }
                return true;
            }
        });
        return result;
    }

    /**
     * True only when the drive has a start and that start lies before the keep window; a drive
     * with no start counts as inside. Example: with 30 days, a drive that started 31 days ago
     * gives true.
     */
    public boolean isOutsideTripPeriod(Drive drive) {
        final Calendar cal = GregorianCalendar.getInstance();
        cal.add(Calendar.HOUR_OF_DAY, -24 * mNumDaysToKeepDrives);
        Date start = cal.getTime();
        return (drive.start != null) ? (drive.start.ts.getTime() < start.getTime()) : false;
    }

    /**
     * Holds the instance lock for the whole pass, so two synch calls run one after the other. A
     * null spec means profile fields only. Labels are made available, the user's own profile is
     * fetched on first use and cached by its self URL, and then the chosen kind is refreshed. ALL
     * and any other type refresh nothing beyond those first steps.
     */
    public GroupManager synch(GroupManager.SynchType type, MemberProfile.SynchType [] synchSpec) throws Exception {
        synchronized (this) {
            if (synchSpec == null) {
                synchSpec = new MemberProfile.SynchType[]{MemberProfile.SynchType.PROFILE_FIELDS};
            }

            loadCachedDriveLabelsIfNecessary();

            // A set lets member profiles test which kinds to refresh; duplicates in the array
            // collapse.
            HashSet<MemberProfile.SynchType> synchSpecSet = new HashSet<>();
            for (MemberProfile.SynchType s: synchSpec) {
                synchSpecSet.add(s);
            }

            if (me == null) {
                me = this.<MemberProfile>getLinkedGroupObject(BaseDataEndpoint.APP_USERS.getUrlWithResource("me"), MemberProfile.SERIALIZABLE_TYPE);
                mResultObjectCache.put(me.getSelfUrl(), me);
            }
            switch (type) {
                case INVITATIONS:
                    synchAllInvitations(synchSpecSet);
                    break;
                case FAMILY:
                    synchFamily(synchSpecSet);
                    break;
                case ALL:
                default:
                    break;
            }
            mLastSynchMilli = System.currentTimeMillis();
        }
        return this;
    }

    /**
     * Rebuilds the invitation list and the family group from every relationship of the signed-in
     * user. Relationships to non-family groups are ignored. An ADMIN or MEMBER relationship sets
     * the family group and syncs that profile; an INVITE_PENDING one becomes an Invitation showing
     * the group creator's username and photo.
     */
    private void synchAllInvitations(HashSet<MemberProfile.SynchType> synchSpecSet) throws Exception {
        mInvitations = new ArrayList<>();

        me.synch(synchSpecSet);

        String url = GroupManager.BaseDataEndpoint.USER_GROUPS.buildUrl().appendQueryParameter("user_id", "" + me.getId()).build();
        final ArrayList<Relationship> allRelationships = new ArrayList<>();
        // The fetch asks for fresh data when a status change is pending, and the flag is cleared
        // under the same lock.
        synchronized (mStatusSynch) {
            searchSegmentedData(Relationship.RESULTSEGMENT_TYPE, url, new QuerySpec<Relationship>(false, mFamilyStatusChangedP, false) {
                @Override
                public boolean processItem(Relationship item, int count) {
                    allRelationships.add(item);
                    return true;
                }
            });
            mFamilyStatusChangedP = false;
        }

        // Orders invitations by the id of the group to join, smallest first; for example,
        // invitations to groups 9 and 3 come out as 3, then 9. The capacity of 10 is only a
        // starting size.
        PriorityQueue<Invitation> pq = new PriorityQueue<>(10, new Comparator<Invitation>() {
            @Override
            public int compare(Invitation invitation, Invitation t1) {
                if(invitation.getGroupToJoin().getId() < t1.getGroupToJoin().getId()) {
                    return -1;
                } else if(invitation.getGroupToJoin().getId() == t1.getGroupToJoin().getId()) {
                    return 0;
                } else {
                    return 1;
                }
            }
        });

        Group familyGroup = null;

        // Each relationship is synced and its group fetched, so this loop can make several
        // requests per relationship.
        for (Relationship relationship: allRelationships) {
            Group g = relationship.synch().getRelatedGroup();
            if (!Group.GroupType.FAMILY.name().equals(g.group_type)) {
                continue;
            }

            MembershipStatus status = relationship.membershipStatus;
            if ((status == MembershipStatus.ADMIN) ||
                (relationship.membershipStatus == MembershipStatus.MEMBER)) {

                // If the user is ADMIN or MEMBER in more than one family group, the last one
                // listed wins.
                familyGroup = g;
                mIsAdministratorOfFamilyP = g.creatorUserId == me.getId();

                relationship.getRelatedProfile().synch(synchSpecSet);
            }
            if (status == MembershipStatus.INVITE_PENDING) {
                MemberProfile creatorProfile = g.synch().getCreatorsProfile();
                creatorProfile.synch(synchSpecSet);
                pq.add(new Invitation(g.groupName, GroupManager.getInvitingUserDisplayName(creatorProfile), creatorProfile.getPhotoUrl(), relationship));
            }
        }

        while (pq.size() > 0) {
            mInvitations.add(pq.poll());
        }

        // Assigned after the loop, so with no ADMIN or MEMBER family relationship the family group
        // becomes null.
        myFamilyGroup = familyGroup;
    }

    /**
     * Rebuilds the member list from family-group relationships: ADMIN and MEMBER always, and
     * INVITE_PENDING only when invitees are included. When no family group is known yet, the
     * unfiltered relationship list is scanned, and finding the user's own relationship sets
     * myFamilyGroup.
     */
    private void synchFamily(final HashSet<MemberProfile.SynchType> synchSpec) throws Exception {
        mFamily = new ArrayList<>();

        me.synch(synchSpec);

        String url;
        if (myFamilyGroup == null) {
            url = BaseDataEndpoint.USER_GROUPS.buildUrl().build();
        } else {
            url = GroupManager.BaseDataEndpoint.USER_GROUPS.buildUrl().appendQueryParameter("group_id", "" + myFamilyGroup.getId()).build();
        }

        synchronized (mStatusSynch) {
            final String synchUrl = url;
            searchSegmentedData(Relationship.RESULTSEGMENT_TYPE, synchUrl, new GroupManager.QuerySpec<Relationship>(false, mFamilyStatusChangedP, false) {
                @Override
                public boolean processItem(Relationship relationship, int idx) {
                    try {
                        MemberProfile mios = relationship.synch().getRelatedProfile();
                        Group g = relationship.getRelatedGroup();
                        if (Group.GroupType.FAMILY.name().equals(g.group_type)) {
                            if ((relationship.membershipStatus == MembershipStatus.ADMIN) ||
                                    (relationship.membershipStatus == MembershipStatus.MEMBER) ||
                                    (mIncludeInvitedMembersP &&
                                            (relationship.membershipStatus == MembershipStatus.INVITE_PENDING))) {

                                // Pending invitees get only their profile fields; joined members
                                // get the kinds the caller asked for.
                                if (relationship.membershipStatus == MembershipStatus.INVITE_PENDING) {
                                    mios.synch(new HashSet<MemberProfile.SynchType>() {{
                                        add(MemberProfile.SynchType.PROFILE_FIELDS);
                                    }});
                                } else {
                                    mios.synch(synchSpec);
                                }
                                if (mios.getId() == me.getId()) {
                                    myFamilyGroup = g;
                                }
                                mFamily.add(mios);
                            }
                        }
                    } catch(Exception e) {
                        // A failing relationship is logged and skipped; the scan carries on
                        // because processItem still returns true.
                        CLog.e(TAG, "Errors receiving data for: " + synchUrl);
                    }
                    return true;
                }
            });
            mFamilyStatusChangedP = false;
        }
    }

    /**
     * Resets family state and the signed-in profile, empties the object cache when clearCache is
     * true, and sets the create-family card to show again.
     */
    private void clearGroupFamilyData(boolean clearCache) {
        setShouldShowFamilyCard(true);

        if (clearCache) {
            clearAllCache();
        }

        myFamilyGroup = null;
        mIsAdministratorOfFamilyP = false;
        mFamily.clear();
        me = null;
    }

    /**
     * Runs the blocking synch on the io scheduler, then delivers this manager and completes on the
     * main thread. A failure goes to onError unless the subscriber has disposed.
     */
    public void synch(final SynchType type, final MemberProfile.SynchType [] synchSpec, Observer<GroupManager> receiveDataAndStatus) {
        Observable.create(new ObservableOnSubscribe<GroupManager>() {
            @Override
            public void subscribe(ObservableEmitter<GroupManager> e) {
                try {
                    GroupManager data = synch(type, synchSpec);
                    if(!e.isDisposed()) {
                        e.onNext(data);
                        e.onComplete();
                    }
                } catch (Exception inner) {
                    if(!e.isDisposed()) {
                        e.onError(inner);
                    }
                }
             }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(receiveDataAndStatus);
    }

    public void synch(final SynchType type, Observer<GroupManager> receiveData) {
        synch(type, null, receiveData);
    }

    /**
     * Builds a new list with the signed-in user first when present, the family administrator next,
     * and the rest after in heap order; returns null only if mFamily is null.
     */
    public ArrayList<MemberProfile> getSortedFamilyMemberList() {
        if (this.mFamily == null) {
            return null;
        }
        ArrayList<MemberProfile> al = new ArrayList<MemberProfile>();

        Comparator<MemberProfile> profileComparator = new Comparator<MemberProfile>() {
            public int compare(MemberProfile p1, MemberProfile p2) {
                if (p1.getId() == me.id) {
                    return -1;
                }
                if (p2.getId() == me.id) {
                    return 1;
                }
                if (isAdministratorP(p1)) {
                    return -1;
                }
                if (isAdministratorP(p2)) {
                    return 1;
                }
                return 0;
            }
        };

        PriorityQueue<MemberProfile> pq = new PriorityQueue<MemberProfile>(10, profileComparator);

        for (MemberProfile p : mFamily) {
            pq.add(p);
        }

        while (pq.size() > 0) {
            al.add(pq.poll());
        }
        return al;
    }

    /**
     * Builds a new list with the signed-in user first when present, then members by overall score
     * from high to low, then members with no score. Example: scores 82 and 67 plus one unscored
     * member give me, 82, 67, unscored.
     */
    public ArrayList<MemberProfile> getScoreSortedFamilyMemberList() {
        if (this.mFamily == null) {
            return null;
        }
        ArrayList<MemberProfile> al = new ArrayList<MemberProfile>();

        Comparator<MemberProfile> profileComparator = new Comparator<MemberProfile>() {
            public int compare(MemberProfile p1, MemberProfile p2) {
                if (p1.getId() == me.id) {
                    return -1;
                }
                if (p2.getId() == me.id) {
                    return 1;
                }
                if ((p1.getCurrentScore() != null) && (p1.getCurrentScore().overall != null) &&
                        (p2.getCurrentScore() != null) && (p2.getCurrentScore().overall != null)) {
                    return p1.getCurrentScore().overall > p2.getCurrentScore().overall ? -1 : p1.getCurrentScore().overall.floatValue() == p2.getCurrentScore().overall.floatValue() ? 0 : 1;
                }
                if ((p1.getCurrentScore() != null) && (p1.getCurrentScore().overall != null) &&
                        ((p2.getCurrentScore() == null) || (p2.getCurrentScore().overall == null))) {
                    return -1;
                }
                // Reached only when p1 has no score. Two unscored members compare equal here, and
                // an unscored p1 against a scored p2 falls through to the 1 below.
                if (((p1.getCurrentScore() != null) && (p1.getCurrentScore().overall != null)) ||
                        ((p2.getCurrentScore() == null) || (p2.getCurrentScore().overall == null))) {
                    return 0;
                }
                return 1;
            }
        };

        PriorityQueue<MemberProfile> pq = new PriorityQueue<MemberProfile>(10, profileComparator);

        for (MemberProfile p : mFamily) {
            pq.add(p);
        }

        while (pq.size() > 0) {
            al.add(pq.poll());
        }
        return al;
    }

    /**
     * Marks the next synch pass to request fresh relationship data, then tells bus listeners that
     * the family changed.
     */
    public void notifyGroupStatusChanged() {
        synchronized (mStatusSynch) {
            mFamilyStatusChangedP = true;
        }

        BusProvider.getInstance().post(new FamilyStatusChanged());
    }

    /**
     * Looks up the user by exact username, then posts a pending relationship into the current
     * family group. A completed call emits a display string: the success text, the
     * invalid-username text when no user matches, or the invitee error text when creation returns
     * null. Any exception goes to onError instead.
     */
    public void inviteUser(final String username, Observer<String> resultHandler) {
        Observable.create(new ObservableOnSubscribe<String>() {
            @Override
            public void subscribe(ObservableEmitter<String> e) {
                try {
                    String res = mAppContext.getResources().getString(R.string.family_management_send_invitation_invitee_error, username);
                    String success = mAppContext.getResources().getString(R.string.family_management_send_invitation_success);

                    String inviteeUrl = GroupManager.BaseDataEndpoint.APP_USERS.buildUrl()
                            .appendQueryParameter("username", username).build();

                    try {
                        ArrayList<MemberProfile> pl = GroupManager.get().<MemberProfile>getAllSegmentData(MemberProfile.RESULTSEGMENT_TYPE, inviteeUrl);
                        if (pl.size() == 0) {
                            res = mAppContext.getResources().getString(R.string.family_management_invalid_username_error);
                        } else {
                            MemberProfile invitee = pl.get(0);

                            Relationship r = new Relationship();
                            // Needs a current family group; with none, the NullPointerException
                            // here reaches the outer catch and becomes onError.
                            r.groupId = myFamilyGroup.id;
                            r.userId = invitee.getId();
                            r.membershipStatus = MembershipStatus.INVITE_PENDING;
                            r = GroupManager.get().createObject(GroupManager.BaseDataEndpoint.USER_GROUPS, r);

                            if (r != null) {
                                res = success;
                            }
                        }
                    }
                    catch(GroupException ex){
                        // Any failure goes to onError; a 400 carries a user message naming the invitee.
                        if(!e.isDisposed()){
                            if(ex.getResponseCode() == 400){
                                ex.setUserMessage(mAppContext.getResources().getString(R.string.family_management_send_invitation_invitee_error, username));
                            } // 400 response
                            e.onError(ex);
                        } // not interrupted
                        // Logged even when the subscriber has gone; the return keeps the code
                        // below from emitting a second time.
                        CLog.e(TAG, ex.toString(), ex);
                        return;
                    }
                    if(!e.isDisposed()) {
                        e.onNext(res);
                        e.onComplete();
                    }
                } catch(Exception ex){
                    CLog.e(TAG, "Failed to send invitation " + username, ex);
                    if(!e.isDisposed()) {
                        e.onError(ex);
                    }
                } // try/catch
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(resultHandler);
    }

    /**
     * Leaves any current group first, deleting it when the user created it, then creates a family
     * group with the default localized name. The user is then marked as administrator, and the
     * create-family card flag is set to true.
     */
    public Group createAFamily() throws Exception {
        if (myFamilyGroup != null) {
            String oldGroup = myFamilyGroup.toString();
            if(leaveCurrentGroup()) {
                CLog.d(TAG, "Left prior group: " + oldGroup);
            }
        }
        Group group = new Group();
        group.group_type = Group.GroupType.FAMILY.name();
        group.groupName = mAppContext.getString(R.string.default_new_family_name);
        // createObject throws GroupException on a non-success reply, which leaves myFamilyGroup as
        // it stood after the leave step.
        myFamilyGroup = createObject(GroupManager.BaseDataEndpoint.GROUPS, group);
        CLog.d(TAG, "Created new group: " + myFamilyGroup);
        mIsAdministratorOfFamilyP = true;
        setShouldShowFamilyCard(true);
        return myFamilyGroup;
    }

    public void createAFamily(Observer<Group> resultHandler) {
        Observable.create(new ObservableOnSubscribe<Group>() {
            @Override
            public void subscribe(ObservableEmitter<Group> e) {
                try {
                    Group g = createAFamily();
                    if(!e.isDisposed()){
                        e.onNext(g);
                        e.onComplete();
                    } // not interrupted
                } catch(Exception ex){
                    CLog.e(TAG, ex.toString());
                    if(!e.isDisposed()) {
                        e.onError(ex);
                    }
                } // try/catch
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(resultHandler);
    } // createAFamily

    /**
     * Removing yourself leaves the group, which deletes it when you created it; removing anyone
     * else deletes only their membership relationship.
     */
    public void removeMember(MemberProfile profile, Observer<Boolean> resultHandler) {
        if (profile.getId() == me.getId()) {
            leaveCurrentGroup(resultHandler);
        } else {
            removeNonAdmin(profile, resultHandler);
        }
    }

    /**
     * On the main thread, the leave runs on a new thread while this thread waits for its result,
     * so the network calls themselves stay off the main thread; on any other thread it runs
     * directly. Any failure is rethrown as a RuntimeException carrying only the message text.
     */
    public boolean safeLeaveCurrentGroup() {
        try {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                final ObserverFuture<Boolean> future = new ObserverFuture<>();
                final Observer<Boolean> observer = future.getSimpleResultObserver();

                new Thread() {
                    public void run() {
                        try {
                            Boolean b = GroupManager.this.leaveCurrentGroup();
                            observer.onNext(b);
                            observer.onComplete();
                        } catch(Exception e) {
                            observer.onError(e);
                        }
                    }
                }.start();

                return future.get();
            } else {
                return leaveCurrentGroup();
            }
        } catch(Exception e) {
            throw new RuntimeException(e.toString());
        }
    }

    /**
     * Returns false without any request when there is no family group. A creator deletes the whole
     * group; any other member deletes only their own relationship. On success, the object cache
     * and family state are cleared, while the signed-in profile is kept.
     */
    public boolean leaveCurrentGroup() throws Exception {
        boolean res = false;
        if (myFamilyGroup != null) {
            if (isAdministratorP()) {
                deleteObject(GroupManager.BaseDataEndpoint.GROUPS, myFamilyGroup.getId());
                res = true;
            } else {
                res = removeNonAdmin(me);
            }
            if (res) {
                setShouldShowFamilyCard(true);
                clearAllCache();
                myFamilyGroup = null;
                mIsAdministratorOfFamilyP = false;
                mFamily.clear();
            }
        }
        return res;
    }

    public void leaveCurrentGroup(Observer<Boolean> resultHandler) {
        Observable.create(new ObservableOnSubscribe<Boolean>() {
            @Override
            public void subscribe(ObservableEmitter<Boolean> e) {
                try {
                    Boolean b = leaveCurrentGroup();
                    if(!e.isDisposed()) {
                        e.onNext(b);
                        e.onComplete();
                    }
                } catch (Exception inner) {
                    if(!e.isDisposed()) {
                        e.onError(inner ) ;
                    }
                }
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(resultHandler);
    }

    /**
     * Async form of the removal below; it emits whether a relationship was found and deleted.
     */
    private void removeNonAdmin(final MemberProfile profile, Observer<Boolean> resultHandler) {
        Observable.create(new ObservableOnSubscribe<Boolean>() {
            @Override
            public void subscribe(ObservableEmitter<Boolean> e) {
                try {
                    Boolean data = removeNonAdmin(profile);
                    if(!e.isDisposed()) {
                        e.onNext(data);
                        e.onComplete();
                    } // not interrupted
                } catch(Exception ex){
                    if(!e.isDisposed()) {
                        e.onError(ex);
                    } // not interrupted
                } // try/catch
            }
        }).observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io()).subscribe(resultHandler);
    }

    /**
     * Deletes the relationship the profile holds to its group; a profile without one yields false
     * and sends nothing.
     */
    private boolean removeNonAdmin(MemberProfile profile) throws Exception {
        boolean res = false;
        Relationship rel = profile.getMemberRelationship();
        if (rel != null) {
            GroupManager.get().deleteObject(GroupManager.BaseDataEndpoint.USER_GROUPS, rel.getId());
            res = true;
        }
        return res;
    }

    /**
     * Initial shown for a member: the first letter of the first name, or else of the username,
     * uppercased; a first name "alex" gives "A". The profile is synced first, so this may make a
     * request, and any failure becomes a CmtRuntimeException.
     */
    public static String getMemberAbv(MemberProfile member) {
        try {
            String firstname = member.synch().getFirstName();
            if (firstname != null && firstname.length() > 0) return firstname.substring(0, 1).toUpperCase();

            if (member.username != null) return member.username.substring(0, 1).toUpperCase();

            // Fixed fallback used when neither name is present.
            return "D";
        }
        catch(Exception e){
            CLog.e(TAG, e.toString());
            throw new CmtRuntimeException(e.toString());
        }
    }

    /**
     * Scans the loaded members for the group creator's id and returns null when the list is empty
     * or no member matches. myFamilyGroup must be set whenever the list is non-empty.
     */
    public MemberProfile getAdministratorProfile() {
        if ((mFamily != null) && (mFamily.size() > 0)) {
            for (MemberProfile profile : mFamily) {
                if (profile.getId() == myFamilyGroup.creatorUserId) {
                    return profile;
                }
            }
        }
        return null;
    }

    /**
     * Invitations show the inviter's username.
     */
    public static String getInvitingUserDisplayName(MemberProfile profile){
        return profile.username;
    }

    /**
     * Joins by posting a relationship that carries the user's id and the invitation code; the
     * server picks the group. The relationship is synced to learn the group, then
     * notifyGroupStatusChanged makes the next synch fetch fresh data. The self profile must
     * already be loaded.
     */
    public Group joinGroupByInvitation(final String invitationToken) throws InterruptedException {
        final Relationship rel = new Relationship();
        rel.userId = me().id;
        rel.invitationCode = invitationToken;
        Relationship res = createObject(BaseDataEndpoint.USER_GROUPS, rel);
        myFamilyGroup = res.synch().getRelatedGroup();
        notifyGroupStatusChanged();
        return myFamilyGroup;
    } // joinGroupByInvitation

    /**
     * Runs createObject on a new thread and blocks the caller until it finishes; errors arrive as
     * a CmtRuntimeException holding only the original message.
     */
    public <T extends Selectable> T safeCreateObject(final GroupManager.BaseDataEndpoint objType, final T templateObject) {
        final ObserverFuture<T> future = new ObserverFuture<>();
        final Observer<T> observer = future.getSimpleResultObserver();
        new Thread() {
            public void run() {
                try {
                    T responseObject = GroupManager.this.<T>createObject(objType, templateObject);
                    observer.onNext(responseObject);
                    observer.onComplete();
                } catch (Exception e) {
                    observer.onError(e);
                }
            }
        }.start();
        try {
            return future.get();
        } catch (Exception e) {
            throw new CmtRuntimeException(e.toString());
        }
    }

    /**
     * POSTs the object's JSON to the collection URL, checks the status against the POST success
     * code, parses the reply as the endpoint's item type and caches it under its self URL.
     */
    public <T extends Selectable> T createObject(GroupManager.BaseDataEndpoint objType, T templateObject) {
        String json = templateObject.toJSONString();
        String url = objType.getBaseUrl();
        PassThruRequester.SynchronousResponse resp = checkRequestResponse(PassThruRequester.REQUEST_METHOD.POST,
                                                                          mPassRequestor.synchronousRequest(PassThruRequester.REQUEST_METHOD.POST, url, null,
                                                                                                            null, json));
        T responseObject = mGson.fromJson(resp.response, objType.getItemType());
        mResultObjectCache.put(responseObject.getSelfUrl(), responseObject);
        return responseObject;
    }

    /*
     * Attempts to put a modified object
     */
    public <T extends Selectable> void putObject(final T object, Observer<T> resultCallback) {
        Observable.create(new ObservableOnSubscribe() {
            @Override
            public void subscribe(ObservableEmitter e) {
                try {
                    T newData = putObject(object);
                    if(e != null) {
                        if (!e.isDisposed()) {
                            e.onNext(newData);
                            e.onComplete();
                        }
                    }
                } catch (Exception ex) {
                    if(e != null) {
                        if (!e.isDisposed()) {
                            e.onError(ex);
                        }
                    }
                }
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(resultCallback);
    }

    /**
     * PUTs the object's JSON to its own self URL and parses the reply with the object's
     * serializable type; the parsed reply replaces the cache entry for that URL.
     */
    public <T extends Selectable> T putObject(T object) {
        String json = object.toJSONString();
        String url = object.getSelfUrl();
        PassThruRequester.SynchronousResponse resp = checkRequestResponse(PassThruRequester.REQUEST_METHOD.PUT,
                mPassRequestor.synchronousRequest(PassThruRequester.REQUEST_METHOD.PUT, url, null, null, json));
        T responseObject = (T) mGson.fromJson(resp.response, object.getSerializableType());
        mResultObjectCache.put(url, responseObject);
        return responseObject;
    }

    /**
     * Blocking wrapper around putObject, built the same way as safeCreateObject.
     */
    public <T extends Selectable> T safePutObject(final T object) {
        final ObserverFuture<T> future = new ObserverFuture<>();
        final Observer<T> observer = future.getSimpleResultObserver();
        new Thread() {
            public void run() {
                try {
                    T responseObject = GroupManager.this.<T>putObject(object);
                    observer.onNext(responseObject);
                    observer.onComplete();
                } catch (Exception e) {
                    observer.onError(e);
                }
            }
        }.start();
        try {
            return future.get();
        } catch (Exception e) {
            throw new CmtRuntimeException(e.toString());
        }
    }

    /**
     * The cache entry is removed before the request, so it is gone even when the DELETE fails and
     * GroupException is thrown.
     */
    public void deleteObject(final GroupManager.BaseDataEndpoint objType, final int itemId) {
        String url = objType.getUrlWithResource(itemId);
        clearObjectCache(url);
        PassThruRequester.SynchronousResponse resp = checkRequestResponse(PassThruRequester.REQUEST_METHOD.DELETE,
                mPassRequestor.synchronousRequest(PassThruRequester.REQUEST_METHOD.DELETE, url, null, null, null));
    }

    /**
     * Emits the deleted id on success.
     */
    public void deleteObject(final GroupManager.BaseDataEndpoint type, final int itemId, final Observer<Integer> resultHandler) {
        Observable.create(new ObservableOnSubscribe() {
            @Override
            public void subscribe(ObservableEmitter e) {
                try {
                    deleteObject(type, itemId);
                    if(e != null) {
                        if (!e.isDisposed()) {
                            e.onNext(itemId);
                            e.onComplete();
                        }
                    }
                } catch (Exception inner) {
                    if(e != null) {
                        if (!e.isDisposed()) {
                            e.onError(inner);
                        }
                    }
                }
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(resultHandler);
    }

    /**
     * GETs a single item by id. The cached object is reused only when the object cache has an
     * entry and the requester reports a cached response; otherwise the body is parsed and replaces
     * the entry. A non-success status throws GroupException.
     */
    public <T extends SerializableToJSON> T getObject(GroupManager.BaseDataEndpoint objType, int itemId) {
        String url = objType.getUrlWithResource(itemId);
        PassThruRequester.SynchronousResponse resp = checkRequestResponse(PassThruRequester.REQUEST_METHOD.GET,
                mPassRequestor.synchronousRequest(PassThruRequester.REQUEST_METHOD.GET, url, null, null, null));
        T res;
        Object o = mResultObjectCache.get(url);
        if ((o != null) && resp.isCached) {
            res = (T)o;
        } else {
            res = mGson.fromJson(resp.response, objType.getItemType());
            mResultObjectCache.put(url, res);
        }
        return res;
    }

    public <T extends SerializableToJSON> void getObject(final GroupManager.BaseDataEndpoint objType, final int itemId, final Observer<T> resultHandler) {
        Observable.create(new ObservableOnSubscribe() {
            @Override
            public void subscribe(ObservableEmitter e) {
                try {
                    T data = getObject(objType, itemId);
                    if(e != null) {
                        if (!e.isDisposed()) {
                            e.onNext(data);
                            e.onComplete();
                        }
                    }
                } catch (Exception inner) {
                    if(e != null) {
                        if (!e.isDisposed()) {
                            e.onError(inner);
                        }
                    }
                }
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(resultHandler);
    }

    /**
     * Loads every page of the endpoint's collection through the async getAllSegmentData, as one
     * list per page or as one list at the end.
     */
    public <T extends SerializableToJSON> void getGroupItems(GroupManager.BaseDataEndpoint objType, final Observer<ArrayList<T>> resultCallback, boolean returnResultsIncrementallyP) {
        String url = objType.getBaseUrl();
        final Type returnType = objType.getResultSegmentType();

        getAllSegmentData(returnType, url, resultCallback, returnResultsIncrementallyP);
    }

    public <T> T safeGetLinkedGroupObject(final String url, final Type returnType) throws InterruptedException {
        final ObserverFuture<T> future = new ObserverFuture<>();
        final Observer<T> observer = future.getSimpleResultObserver();
        new Thread() {
            public void run() {
                try {
                    T responseObject = GroupManager.this.<T>getLinkedGroupObject(url, returnType);
                    observer.onNext(responseObject);
                    observer.onComplete();
                } catch (Exception e) {
                    observer.onError(e);
                }
            }
        }.start();
        return future.get();
    }

    /**
     * Same cache rule as getObject, applied to any absolute link and result type.
     */
    public <T> T getLinkedGroupObject(String url, Type returnType) {
        PassThruRequester.SynchronousResponse resp = mPassRequestor.synchronousRequest(PassThruRequester.REQUEST_METHOD.GET, url,
                                                                                       null, null, null);
        if (resp.httpCode != PassThruRequester.REQUEST_METHOD.GET.getSuccessHttpResponseCode()) {
            throw new GroupException(resp.httpCode, resp.response);
        }

        T res;
        Object o = mResultObjectCache.get(url);
        if ((o != null) && resp.isCached) {
            res = (T)o;
        } else {
            res = mGson.fromJson(resp.response, returnType);
            mResultObjectCache.put(url, res);
        }

        return res;
    }

    public <T> void getLinkedGroupObject(final String url, final Type returnType, final Observer<T> resultHandler) {
        Observable.create(new ObservableOnSubscribe<T>() {
            @Override
            public void subscribe(ObservableEmitter<T> e) {
                try {
                    T data = getLinkedGroupObject(url, returnType);
                    if(e != null) {
                        if (!e.isDisposed()) {
                            e.onNext(data);
                            e.onComplete();
                        }
                    }
                } catch (Exception ex) {
                    // Unlike the other wrappers, this one logs the error whether or not the
                    // subscriber has disposed.
                    if (!e.isDisposed()) {
                        CLog.e(TAG, ex.toString());
                        e.onError(ex);
                    } else {
                        CLog.e(TAG, "Uncaught error: " + ex.toString());
                    }
                }
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(resultHandler);
    }


    /**
     * Returns the code already held on the local group, with no request; null for
     * non-administrators or when there is no group.
     */
    public String getCurrentInvitationCode() {
        if ((myFamilyGroup != null) && isAdministratorP()) {
            return myFamilyGroup.invitationCode;
        }
        return null;
    }

    /**
     * Refetches the group, then asks the server for a new code by PUTting with makeInvitationCode
     * set, either when the expiry state is unknown or when a refresh is requested and the code has
     * expired. Example: refreshTokenP false with an expired code returns the old code unchanged.
     * Non-administrators get an IllegalStateException.
     */
    public String getInvitationCode(boolean refreshTokenP) {
        if (!isAdministratorP()) {
            throw new IllegalStateException("Only the admin of a group can create an invitation code");
        }

        try {
            myFamilyGroup = getLinkedGroupObject(myFamilyGroup.getSelfUrl(), Group.SERIALIZABLE_TYPE);
        } catch(Exception e) {
            throw new RuntimeException(e);
        }

        String res = myFamilyGroup.invitationCode;
        Boolean isCodeExpired = myFamilyGroup.isInvitationCodeExpired();
        if ((isCodeExpired == null) || (refreshTokenP && isCodeExpired)) {
            myFamilyGroup.makeInvitationCode = true;
            try {
                myFamilyGroup = putObject(myFamilyGroup);
            } catch(Exception e) {
                myFamilyGroup.makeInvitationCode = null; // reset so we don't submit it next time
                throw new RuntimeException(e);
            }
            res = myFamilyGroup.invitationCode;
        }

        return res;
    }

    /**
     * Kind of data a synch pass refreshes; ALL refreshes only the self profile and the labels.
     */
    public enum SynchType {
        INVITATIONS,
        FAMILY,
        ALL
    }
    /**
     * Blocking form of the deprecated getAllSegmentData, run on its own thread;
     * InterruptedException comes from waiting for the result.
     */
    public <T extends SerializableToJSON> ArrayList<T> safeGetAllSegmentData(final Type returnType, final String currentUrl) throws InterruptedException {
        final ObserverFuture<ArrayList<T>> future = new ObserverFuture<>();
        final Observer<ArrayList<T>> observer = future.getSimpleResultObserver();
        new Thread() {
            public void run() {
                try {
                    ArrayList<T> responseObject = GroupManager.this.<T>getAllSegmentData(returnType, currentUrl);
                    observer.onNext(responseObject);
                    observer.onComplete();
                } catch (Exception e) {
                    observer.onError(e);
                }
            }
        }.start();
        return future.get();
    }

    /**
     * Follows each page's next link until it is null and returns all items in server order. Each
     * selectable item is cached, re-fetched from its self URL when mPullEachResultSegmentItemP is
     * true, while the returned list keeps the item as listed. Example: two pages of 20 give 40
     * items, two page requests and, by default, 40 item requests.
     */
    @Deprecated
    public <T extends SerializableToJSON> ArrayList<T> getAllSegmentData(Type returnType, String currentUrl) throws Exception {
        ArrayList<T> results = new ArrayList<>();

        ResultSegment segment;
        while (currentUrl != null) {
            segment = getDataSegment(returnType, currentUrl);

            for (SerializableToJSON o: (ArrayList<SerializableToJSON>)segment.results) {
                if (o instanceof Selectable) {
                    Selectable sObj = (Selectable)o;
                    if (mPullEachResultSegmentItemP) {
                        mResultObjectCache.put(sObj.getSelfUrl(), getLinkedGroupObject(sObj.getSelfUrl(), sObj.getSerializableType()));
                    } else {
                        mResultObjectCache.put(sObj.getSelfUrl(), sObj);
                    }
                }
                results.add((T)o);
            }


            currentUrl = segment.next;
        }

        return results;
    }

    /**
     * Works like getAllSegmentData, but the request options and the stopping point come from the
     * spec. A null spec returns at once without any request.
     */
    public <T extends SerializableToJSON> void searchSegmentedData(Type returnType, String currentUrl, QuerySpec<T> spec) throws Exception {
        if (spec == null) return;

        ResultSegment segment;
        int idx = 0;
        while (currentUrl != null) {
            segment = searchDataSegment(returnType, currentUrl, spec);

            for (SerializableToJSON o: (ArrayList<SerializableToJSON>)segment.results) {
                if (o instanceof Selectable) {
                    Selectable sObj = (Selectable)o;
                    if (spec.shouldUpdateCachePerItem()) {
                        mResultObjectCache.put(sObj.getSelfUrl(), getLinkedGroupObject(sObj.getSelfUrl(), sObj.getSerializableType()));
                    } else {
                        mResultObjectCache.put(sObj.getSelfUrl(), sObj);
                    }

                }
                // The index is post-incremented, so items are numbered 0, 1, 2 across all pages; a
                // false return ends the method immediately and skips later pages.
                if (!spec.processItem((T)o, idx++)) {
                    return;
                }
            }

            currentUrl = segment.next;
        }
    }


    /**
     * Incremental mode emits a new list per page, possibly empty, so an emitted list is never
     * changed afterwards; otherwise a single list is emitted before onComplete. Pages after
     * disposal are still fetched, but nothing more is emitted.
     */
    public <T extends SerializableToJSON> void getAllSegmentData(final Type returnType, final String baseUrl, final Observer<ArrayList<T>> resultCallback, final boolean returnResultsIncrementallyP) {
        Observable.create(new ObservableOnSubscribe<ArrayList<T>>() {
            @Override
            public void subscribe(ObservableEmitter<ArrayList<T>> e) {
                try {
                    String currentUrl = baseUrl;
                    ResultSegment segment;
                    ArrayList<T> pendingResults = new ArrayList<>();
                    while (currentUrl != null) {
                        segment = getDataSegment(returnType, currentUrl);

                        for (SerializableToJSON o: (ArrayList<SerializableToJSON>)segment.results) {
                            if (o instanceof Selectable) {
                                Selectable sObj = (Selectable)o;
                                if (mPullEachResultSegmentItemP) {
                                    mResultObjectCache.put(sObj.getSelfUrl(), getLinkedGroupObject(sObj.getSelfUrl(), sObj.getSerializableType()));
                                } else {
                                    mResultObjectCache.put(sObj.getSelfUrl(), sObj);
                                }
                            }
                            pendingResults.add((T) o);
                        }

                        if (returnResultsIncrementallyP && !e.isDisposed()) {
                            e.onNext(pendingResults);
                            pendingResults = new ArrayList<>();
                        }

                        currentUrl = segment.next;
                    }
                    if(!e.isDisposed()) {
                        if (!returnResultsIncrementallyP) {
                            e.onNext(pendingResults);
                        }
                        e.onComplete();
                    } // not interrupted
                } catch(Exception ex){
                    if(!e.isDisposed()) {
                        e.onError(ex);
                    } else {
                        CLog.e(TAG, "Uncaught exception", ex);
                    }
                } // try/catch
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(resultCallback);
    } // getAllSegmentData

    /**
     * Clears only the parsed objects; HTTP caching in the requester is separate and is cleared
     * through clearHttpCache.
     */
    public void clearAllCache() {
        mResultObjectCache.clear();
    }

    public void clearObjectCache(String url) {
        mResultObjectCache.remove(url);
    }

    <T extends SerializableToJSON> ResultSegment<T> getDataSegment(java.lang.reflect.Type gsonSpec, String currentUrl) throws Exception {
        // Fetches one page with default request parameters; any non-success status becomes a plain
        // Exception carrying the URL and the response.
        PassThruRequester.SynchronousResponse resp = mPassRequestor.synchronousRequest(PassThruRequester.REQUEST_METHOD.GET, currentUrl, null, null, null);
        if (resp.httpCode != PassThruRequester.REQUEST_METHOD.GET.getSuccessHttpResponseCode()) {
            throw new Exception("Failed to return response to " + currentUrl + ": " + resp);
        }
        ResultSegment<T> segment = mGson.fromJson(resp.response, gsonSpec);

        return segment;
    }

    <T extends SerializableToJSON> ResultSegment<T> searchDataSegment(java.lang.reflect.Type gsonSpec, String currentUrl, QuerySpec spec) throws Exception {
        // The no-cache entry is merged into the spec's own map, so once added it stays for later
        // pages of the same scan.
        HashMap<String, String> params = spec.getQueryParams();
        if ((spec != null) && spec.isForceFresh()) {
            params.putAll(NO_CACHE_PARAMS);
        }

        PassThruRequester.SynchronousResponse resp = mPassRequestor.synchronousRequest(PassThruRequester.REQUEST_METHOD.GET, currentUrl, null, params, null);
        if (resp.httpCode != PassThruRequester.REQUEST_METHOD.GET.getSuccessHttpResponseCode()) {
            throw new Exception("Failed to return response to " + currentUrl + ": " + resp);
        }
        ResultSegment<T> segment = mGson.fromJson(resp.response, gsonSpec);

        return segment;
    }

    /**
     * Each request method has its own success code from REQUEST_METHOD; any other status throws
     * GroupException carrying the status and body.
     */
    private PassThruRequester.SynchronousResponse checkRequestResponse(PassThruRequester.REQUEST_METHOD method, PassThruRequester.SynchronousResponse response) {
        if (response.httpCode != method.getSuccessHttpResponseCode()) {
            throw new GroupException(response.httpCode, response.response);
        }

        return response;
    }

    /**
     * Runs r on the shared pool with five core threads; the caller does not wait.
     */
    public void postWork(Runnable r) {
        mWorkExecutor.execute(r);
    }

    /**
     * Geocoder built once at construction, using the default locale in effect at that time.
     */
    public Geocoder getGeocode() {
        return mGeocoder;
    }

}
