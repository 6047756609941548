/*
 * Main activity that hosts the app's screens and ties together the map, social login, dark mode,
 * trip list and deep links. Lifecycle callbacks are passed to the programmatically built MapView,
 * to mSocialFeatures and to mDarkModeManager. An inner Subscriber receives bus events only between
 * onStart and onStop; on login it sets defaults and fetches user configuration, and on logout it
 * clears preferences and fetches company configuration. Screen requests go through showFragment
 * and getNewFragment, which map string tags to dialogs, activities or fragments and record the
 * current fragment for back handling. A deep link from the launching intent is stored in onCreate
 * and handled once in onResume.
 */
package com.talvario.drivewell.app;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.appsee.Appsee;
import com.talvario.drivewell.R;
import com.talvario.drivewell.adapters.TripAdapter;
import com.talvario.drivewell.api.Configuration;
import com.talvario.drivewell.app.configuration.ClientConfiguration;
import com.talvario.drivewell.app.configuration.ConfigType;
import com.talvario.drivewell.common.Sp;
import com.talvario.drivewell.common.StringUtils;
import com.talvario.drivewell.darkmode.DarkModeManager;
import com.talvario.drivewell.datamodel.types.Vehicle;
import com.talvario.drivewell.groups.GroupManager;
import com.talvario.drivewell.model.bus.BusProvider;
import com.talvario.drivewell.model.push.NotificationHelper;
import com.talvario.drivewell.model.types.AuthPinResponse;
import com.talvario.drivewell.model.types.AuthStateChange;
import com.talvario.drivewell.model.types.Badge;
import com.talvario.drivewell.model.types.ComparableVersion;
import com.talvario.drivewell.model.types.Delay;
import com.talvario.drivewell.model.types.PermissionGranted;
import com.talvario.drivewell.model.types.Profile;
import com.talvario.drivewell.model.types.RegisterResponse;
import com.talvario.drivewell.model.types.TripList;
import com.talvario.drivewell.model.types.Vehicles;
import com.talvario.drivewell.service.CLog;
import com.talvario.drivewell.types.DarkModeTreatments;
import com.talvario.drivewell.types.MilesKmPreference;
import com.talvario.drivewell.widgets.BadgeDialog;
import com.talvario.drivewell.widgets.DwWebViewClient;
import com.talvario.drivewell.widgets.SocialFeatures;
import com.crashlytics.android.Crashlytics;
import com.google.firebase.iid.FirebaseInstanceId;
import com.mapbox.mapboxsdk.Mapbox;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMapOptions;
import com.mapbox.services.android.telemetry.MapboxTelemetry;
import com.squareup.otto.Subscribe;
import com.squareup.picasso.LruCache;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

public class DwApp extends TabActivity {
    /**
     * Data Uri of the launching intent. It is stored in onCreate and cleared in onResume right
     * after handleLink, so each link is processed at most once.
     */
    Uri mData;
    protected DeepLinkHandler mDeepLinkHandler;
    public static final String TAG = "DwApp";

    /**
     * Serves two purposes: it is the deep-link keyword, compared case-insensitively in handleLink,
     * and the Bundle key passed to the opened fragment.
     */
    public static final String FB_CONNECT = "FBCONNECT";
    public static final String USER_TICKETS_SHOWN_LAST = "USER_TICKETS_SHOWN_LAST";
    /**
     * Preference key for a counter that onStop increments by one on every stop.
     */
    public static final String APP_OPEN_COUNT = "APP_OPEN_COUNT";
    public static final String SUPPRESS_ENABLE_TAG_PROMPT = "ENABLE_TAG_SKIPPED";
    /**
     * Preference key set to true when the promo-code target view is requested.
     */
    public static final String PREF_PROMO_CLICKED = "PREF_PROMO_CLICKED";
    // floating trip metrics
    public static final String TRIP_METRICS_POPUP = "TRIP_METRICS_POPUP_FLOAT";

    public static final String USER_ENTERED_LOCATION = "USER_ENTERED_LOCATION";
    public static final String USER_ELIGIBLE_FOR_COMPETITION = "USER_ELIGIBLE_FOR_COMPETITION";

    /**
     * Static flag shared across instances; onPause resets it to false each time the activity
     * pauses.
     */
    public static boolean SKIP_ENABLE_TAG_PROMPT = false;

    // star rating
    public static float RATING_HIGH = 5f, RATING_MEDIUM = 2f, RATING_LOW = 1f;

    /**
     * Monitor that setCurrentFragment holds while it assigns mCurrentFragment.
     */
    private final Object currentFragmentLock = new Object();

    /**
     * Fragment most recently produced by getNewFragment; onBackPressed gives it the first chance
     * to consume a back press.
     */
    protected DwFragment mCurrentFragment;

    /**
     * Handles only the first entry of grantResults. Request code 200 broadcasts a local
     * GPS-permission action and yields FINE_LOCATION, and 202 yields EXTERNAL_STORAGE. Any other
     * code or a denial posts nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                             String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        CLog.v(TAG, "onRequestPermissionsResult length=" + grantResults.length);
        PermissionGranted type = null;

        // A cancelled request arrives with an empty array, so the length check keeps index 0 from
        // throwing and leaves type null.
        if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (requestCode == 200) {
                Intent intent = new Intent(
                        "com.talvario.action.ACTION_GPS_PERMISSION_GRANTED");
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                CLog.v(TAG,
                        "onRequestPermissionsResult broadcast ACTION_GPS_PERMISSION_GRANTED");
                type = PermissionGranted.FINE_LOCATION;
            } else if (requestCode == 202) {
                type = PermissionGranted.EXTERNAL_STORAGE;
                CLog.v(
                        TAG,
                        "onRequestPermissionsResult granted EXTERNAL_STORAGE");
            }
        }

        if (type != null) {
            // post the grant after a short delay
            PermissionGranted fGranted = type;
            CLog.v(TAG,
                    "onRequestPermissionsResult " + type);
            // The grant reaches the bus 1000 ms later on the handler's thread rather than inside
            // this callback.
            getHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    BusProvider.getInstance().post(fGranted);
                }
            }, 1000);
        }
    }

    /**
     * Returns false without asking mSocialFeatures when the resource flag turns the feature off.
     */
    public boolean facebookIsLoggedIn() {
        if (!isFacebookEnabled()) {
            return false;
        }
        return mSocialFeatures.isFacebookLoggedIn();
    }

    /**
     * Both flags come from boolean resources, so each build variant can switch them without code
     * changes.
     */
    public boolean isFacebookEnabled() {
        return getResources().getBoolean(R.bool.isFacebookEnabled);
    }

    public boolean isFacebookInviteFriendsEnabled() {
        return getResources().getBoolean(R.bool.isFacebookInviteFriendsEnabled);
    }

    /**
     * Set from the model in onStart and changed by the Subscriber on auth events. It gates
     * handleLink and the trip-list loading in onResume.
     */
    protected boolean mIsAuthenticated = false;

    /**
     * Fixed notification id, so a later update notice replaces the earlier one instead of
     * stacking.
     */
    int UPDATE_NOTIFICATION = 5604;

    /**
     * Kept so onTrimMemory can clear it; it stays null when setupPicasso finds a singleton already
     * installed.
     */
    private LruCache mPicassoCache;

    public Class getServiceClass() {
        return DwService.class;
    }

    /**
     * Creates a new helper on every call; no instance is cached.
     */
    @Override
    public NotificationHelper getNotificationHelper(Context context) {
        return new DwNotificationHelper(context);
    }

    private SocialFeatures mSocialFeatures;

    private DwWebViewClient mWebViewClient;

    private DarkModeManager mDarkModeManager;


    public void loginWithFacebook() {
        mSocialFeatures.loginWithFacebook();
    }

    /**
     * Every result is passed to mSocialFeatures after super, whatever the request code.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        mSocialFeatures.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A Thread subclass started from onCreate, so the preference migration in
     * handleIsMilesPreferredOnUpgrade runs off the main thread.
     */
    private class OnCreateRunnable extends Thread {
        @Override
        public void run() {
            // this may take a while
            handleIsMilesPreferredOnUpgrade();
        }
    };

    /**
     * Built by createTipAdapter and refilled by Subscriber.onTripListChanged.
     */
    protected TripAdapter mTripAdapter;

    /**
     * Created in onCreate; each lifecycle callback below forwards to it, because a MapView built
     * in code gets no lifecycle events on its own.
     */
    private MapView mMapView;

    /**
     * The Subscriber is only created here; it is registered in onStart, so no bus event reaches it
     * during onCreate.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Integer resources replace the float defaults 5, 2 and 1, so the thresholds are final
        // only after this runs.
        RATING_HIGH = getResources().getInteger(
                R.integer.star_rating_high_max_value);
        RATING_LOW = getResources().getInteger(
                R.integer.star_rating_low_max_value);
        RATING_MEDIUM = getResources().getInteger(
                R.integer.star_rating_medium_max_value);

        // Runs at the same time as the rest of onCreate.
        new OnCreateRunnable().start();

        mSocialFeatures = new SocialFeatures(this);
        mSocialFeatures.onCreate();

        // AppSee starts only when the resource flag is on and the configuration is in release
        // mode; otherwise mIsAppSeeEnabled stays false.
        if (getResources().getBoolean(R.bool.enableAppseeTracking)) {
            mIsAppSeeEnabled = getModel().getConfiguration().isReleaseMode();

            if (mIsAppSeeEnabled) {
                CLog.v(TAG, "AppSee enabled");
                Appsee.start(getString(R.string.appsee_api_key));
            }
        }

        setupPicasso();

        // Needs mModel, so it is built here, before any lifecycle method that calls
        // mDarkModeManager.
        mDarkModeManager = new DarkModeManager(mModel);

        mDeepLinkHandler = new DeepLinkHandler(this);

        mSubscriber = new Subscriber();

        createTipAdapter();

        // data of the launching intent, handled in onResume
        mData = getIntent().getData();

        setAppFont(getString(R.string.default_font));

        // getISO3Language returns a three-letter ISO 639 code. The switch turns it into a map
        // style resource, and unmatched languages keep mapbox_url_locale.
        String iso3 = Locale.getDefault().getISO3Language();
        CLog.v(TAG, "iso3=" + iso3);

        int mapboxUrlResId = R.string.mapbox_url_locale;

        // For example, a French locale gives "fra", which selects mapbox_url_fr. A Japanese locale
        // matches no case and falls back to the locale style.
        switch (iso3) {
            case "eng": // en
                mapboxUrlResId = R.string.mapbox_url_en;
                break;
            case "spa": // es
                mapboxUrlResId = R.string.mapbox_url_es;
                break;
            case "fre":
            case "fra": // fr
                mapboxUrlResId = R.string.mapbox_url_fr;
                break;
            case "gem": // other german
            case "ger": // de
            case "deu": // de
            case "nds": // low saxon
            case "gsw": // swiss german
                mapboxUrlResId = R.string.mapbox_url_de;
                break;
            case "chi": // zh
            case "zho": // zh
            case "zhx": // zh
                mapboxUrlResId = R.string.mapbox_url_zh;
                break;
        }

        // Mapbox must be initialised with the access token before the MapView below is
        // constructed. Telemetry is switched off right after.
        Mapbox.getInstance(getApplicationContext(), getString(R.string.mapbox_access_token));
        MapboxTelemetry.getInstance().setTelemetryEnabled(false);

        // The style URL chosen above is applied here. The compass sits at top-right and tilt
        // gestures are off.
        MapboxMapOptions mapboxMapOptions = (new MapboxMapOptions())
                .styleUrl(getString(mapboxUrlResId))
                .compassEnabled(true)
                .compassGravity(Gravity.TOP | Gravity.RIGHT)
                .tiltGesturesEnabled(false);

        mMapView = new MapView(this, mapboxMapOptions);

        // The saved bundle lets the map restore what onSaveInstanceState stored in it.
        mMapView.onCreate(savedInstanceState);

        // These tags must be registered before any showFragment call so the routing there sends
        // them to an activity and a dialog instead of the superclass.
        mActivityTags.add("TrackMyVehiclesActivity");

        mDialogFragmentTags.add("InvitationsDialogFragment");
    }

    /**
     * Protected so a subclass can supply its own adapter; it must assign mTripAdapter, which the
     * Subscriber uses directly.
     */
    protected void createTipAdapter() {
        mTripAdapter = new TripAdapter(this);
    }

    /**
     * Installs a Picasso singleton with a 3 * 1024 * 1024 = 3,145,728-byte memory cache and shows
     * debug indicators outside release mode. setSingletonInstance throws IllegalStateException if
     * a singleton already exists, for example when the activity is recreated. In that case the new
     * instance is shut down and mPicassoCache is not assigned.
     */
    private void setupPicasso() {
        Picasso picasso = null;
        try {
            LruCache lruCache = new LruCache(3 * 1024 * 1024);
            picasso = new Picasso.Builder(this)
                    .memoryCache(lruCache)
                    .indicatorsEnabled(!getModel().getConfiguration()
                            .isReleaseMode()).build();
            Picasso.setSingletonInstance(picasso);
            mPicassoCache = lruCache;

        } catch (IllegalStateException e) {
            CLog.v(TAG, "setupPicasso: already done");
            // picasso is non-null here only when build succeeded and setSingletonInstance threw.
            if (picasso != null) {
                picasso.shutdown();
            }
        }
    }

    /**
     * A null list, an index past the end or a null entry shows the no-data drawable and removes
     * any click listener. For example, with 3 badges and i = 3 the placeholder is shown. An
     * unachieved badge loads no image here but still gets the click listener.
     */
    public void fillBadge(int i, List<Badge> list, ImageView imageView) {
        if (list == null || list.size() <= i || list.get(i) == null) {
            Picasso.with(this)
                    .load(R.drawable.achievement_no_data)
                    .tag(TAG).into(imageView);
            imageView.setOnClickListener(null);
            return;
        }

        final Badge badge = list.get(i);

        MarketingMaterialsManager.get(this).fill(badge);

        if (badge.isAchieved()) {
            Picasso.with(this)
                    .load(badge.achievedUrl).tag(TAG).fit()
                    .into(imageView);
        }

        // The click opens a BadgeDialog under TAG and also posts the dialog instance on the bus.
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentManager fragmentManager = getSupportFragmentManager();
                BadgeDialog badgeDialog = BadgeDialog.newInstance(
                        badge.title,
                        badge.text, badge.achievedUrl,
                        badge.summary, badge.isAchieved(),
                        getApplicationContext(), getModel(), false);
                badgeDialog.show(fragmentManager, TAG);
                BusProvider.getInstance().post(badgeDialog);

            }
        });
    }

    /**
     * The promo-code key first logs analytics and sets PREF_PROMO_CLICKED; every key then looks up
     * HTML content. Returns true only when content exists and was shown in the web view.
     */
    @Override
    public boolean showTargetView(String key) {
        // key must be non-null, since equals is called on it.
        if(key.equals("TARGET_VIEW_PROMO_CODE")) {
            //promo code clicked
            Resources resources = getResources();
            DwApplication.AppAnalyticsSingleton.sendAnalytics(R.string.analytics_dashboard, R.string.analytics_action_dashboard_click_HTML_promo_code_link, resources.getString(R.string.analytics_actionlabel_action), 0);

            SharedPreferences prefs = AppPrefs.get();
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean(PREF_PROMO_CLICKED, true);
            editor.apply();

        }

        MarketingMaterialsManager mgr = MarketingMaterialsManager.get(this);
        String mobileHtml = mgr.getTargetViewContent(key);
        if (mobileHtml != null) {
            View webView = getWebView(mobileHtml);
            showWebView(webView, key);
            return true;
        } else {
            CLog.e(TAG, "No target view content for key " + key);
            return false;
        }
    }

    /**
     * Works only for an authenticated user; otherwise the link is logged and dropped. The link
     * text is split on '=' and the second token is the keyword. For example, a link ending in
     * "=FBCONNECT" gives tokens[1] "FBCONNECT", which is looked up as "fbconnect" and, matching
     * FB_CONNECT, opens its fragment with a Bundle holding FB_CONNECT true.
     */
    public void handleLink(Uri data) {
        if (!mIsAuthenticated) {
            CLog.w(TAG,
                    "User is not authenticated, not handling deep link");
            return;
        }
        // The tabs that onResume has just asked for are put in place first, so that a link to a
        // tab can select it.
        getSupportFragmentManager().executePendingTransactions();

        if (data == null || data.toString() == null) {
            CLog.e(TAG, "Deep link is null or malformed");
            return;
        }

        String[] tokens = data.toString().split("=");
        // The check is whether the resource string contains the link's encoded authority, so a
        // link is routed by its authority alone.
        if (getString(R.string.deep_link_open).contains(
                data.getEncodedAuthority())) {
            // The open branch accepts two or more tokens and uses only tokens[1]. Text with two
            // '=' signs still opens the middle part, while the invite branch below rejects it.
            if (tokens.length >= 2) {
                // open
                if(mDeepLinkHandler.isTargetView(tokens[1])){
                    showTargetView(tokens[1]);//keyword
                } else if (mDeepLinkHandler.containsKey(tokens[1].toLowerCase())) {
                    CLog.v(TAG, "opening page: "
                            + tokens[1].toLowerCase());
                    if (tokens[1].equalsIgnoreCase(FB_CONNECT)) {
                        Bundle b = new Bundle();
                        b.putBoolean(FB_CONNECT, true);
                        showFragment(mDeepLinkHandler.getTag(tokens[1].toLowerCase()), b);
                    } else {
                        showFragment(mDeepLinkHandler.getTag(tokens[1].toLowerCase()));
                    }
                } else {
                    CLog.e(TAG, "Malformed deep link: "
                            + data.toString());
                }
            }
        } else if (getString(R.string.deep_link_accept_invite).contains(
                data.getEncodedAuthority())) {
            // The invite branch needs exactly one '='. tokens[1] is pushed as the invite value,
            // and the leaderboard is shown right after.
            if (tokens.length == 2) {
                getModel().getFriendManager().pushAcceptFriendInvite(
                        tokens[1], null);
                showFragment("VariableLeaderboardFragment");
            } else {
                CLog.e(TAG, "Malformed deep link: "
                        + data.toString());
            }
        }
    }

    public String getPkgName() {
        return getPackageName();
    }

    private Subscriber mSubscriber;

    /**
     * Null until the first successful Vehicles response; a success with no vehicles stores an
     * empty list.
     */
    private List<Vehicle> mCachedVehicles;

    private class Subscriber {

        /**
         * Gives the lambdas below a way to reach the enclosing activity through the captured
         * subscriber.
         */
        private DwApp getApp() {
            return DwApp.this;
        }

        /**
         * AUTHENTICATED sets a forced dashboard refresh, tracking, default units, the notification
         * default, the Firebase id and the user configuration fetch. DEREGISTERED acts only if the
         * activity still thought it was authenticated, so repeated logout events run the cleanup
         * once. Other states are ignored.
         */
        @Subscribe
        public void onAuthStateChange(AuthStateChange stateChange) {
            CLog.v(TAG, "onAuthStateChange " + stateChange);
            switch (stateChange) {
                case AUTHENTICATED: {
                    DashboardFragment.FORCE_REFRESH = true;
                    mIsAuthenticated = true;
                    addUserIdToTracking();

                    // person registered on this device - set units
                    setDefaultIsMilesPreferred();

                    // Runs on every login, so the resource default overwrites whatever the
                    // previous user chose.
                    getModel()
                            .getDeviceSettingsManager()
                            .setNotifyOnNewResults(
                                    getResources()
                                            .getBoolean(
                                                    R.bool.notifyOnNewResultsDefault));

                    // obtained after registration
                    setFirebaseId();
                    hideSoftKeyboard();

                    Subscriber subscriber = this;
                    // On success the fetched configuration becomes active and a later fetch is
                    // scheduled. On failure only a long toast is shown and the active
                    // configuration is left as it was.
                    DwApplication.mClientConfigManager.getProvider(ConfigType.USER_CONFIG)
                            .fetchConfiguration(
                                    config -> {
                                        DwApplication.mClientConfigManager.setActiveConfiguration(config);
                                        DwApplication.mClientConfigManager.scheduleFetch();
                                    },
                                    ex -> {
                                        CLog.e(TAG, "Failed to obtain user ui config after login", ex);
                                        DwApp app = subscriber.getApp();
                                        //toast message
                                        Toast.makeText(app, app.getString(R.string.config_error_notification),
                                                Toast.LENGTH_LONG).show();
                                    }
                            );
                    break;
                }
                case DEREGISTERED:
                    if (mIsAuthenticated) {
                        mIsAuthenticated = false;
                        mDarkModeManager.onDeauthorized();
                        // Clears every AppPrefs entry, including show_miles_preference,
                        // FIREBASE_TOKEN and APP_OPEN_COUNT read elsewhere in this class.
                        // Afterwards isMilesPreferred returns false until the next login sets a
                        // default.
                        AppPrefs.get().edit().clear().apply();

                        Subscriber subscriber = this;
                        // Success shows the welcome screen and failure shows the config error
                        // screen, through the activity's two onLogoutFetchConfig methods.
                        DwApplication.mClientConfigManager.getProvider(ConfigType.REMOTE_COMPANY_CONFIG)
                                .fetchConfiguration(
                                        config -> subscriber.getApp().onLogoutFetchConfigSuccess(config),
                                        ex -> subscriber.getApp().onLogoutFetchConfigFailure(ex)
                                );
                        // Schedules a refetch of the company configuration whatever the immediate
                        // fetch returns.
                        DwApplication.mClientConfigManager.scheduleFetch(ConfigType.REMOTE_COMPANY_CONFIG);
                    }
                    break;
            }
        }

        /**
         * Builds an update notification whose tap opens the store page for this package, and posts
         * it under UPDATE_NOTIFICATION so it replaces any earlier one.
         */
        @Subscribe
        public void onNewVersionAvailable(ComparableVersion latestVersion) {
            CLog.i(TAG, "onNewVersionAvailable " + latestVersion);
            NotificationCompat.Builder builderpush = new NotificationCompat.Builder(getActivity(),
                    DwNotificationHelper.DW_NOTIFICATION_CHANNEL)
                    .setSmallIcon(R.drawable.noti_bar_lollipop)
                    .setContentTitle(getString(R.string.update_title))
                    .setContentText(String.format(getString(R.string.update_to), getString(R.string.app_name), latestVersion));

            String url = "market://details?id=" + getPackageName();
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // Request code 0 with FLAG_UPDATE_CURRENT reuses a matching PendingIntent and updates
            // its extras instead of creating a new one.
            PendingIntent pendingIntent = PendingIntent.getActivity(getActivity(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            builderpush.setContentIntent(pendingIntent);

            NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            mNotificationManager.notify(UPDATE_NOTIFICATION, builderpush.build());
        }

        /**
         * Replaces the adapter's contents with the new list. tl.trips must be non-null, because
         * size() is called on it; an empty list leaves the adapter empty before refresh and
         * notify.
         */
        @Subscribe
        public void onTripListChanged(TripList tl) {
            CLog.v(TAG, "onTripListChanged");
            mTripAdapter.clear();
            if (tl.trips.size() > 0) {
                mTripAdapter.addAll(tl.trips);
            }
            mTripAdapter.refresh();
            mTripAdapter.notifyDataSetChanged();
        }

        /**
         * A failed, uncached profile is ignored, so mProfile keeps the last good value.
         */
        @Subscribe
        public void onProfileChanged(Profile profile) {
            if(profile.isCached() || profile.isSuccess){
                mProfile = profile;
            }
        }

        /**
         * Resets the stored vehicle_type filter to the all-vehicles label when vehicle data is
         * cleared.
         */
        @Subscribe
        public void onVehicleClearData(GroupManager.VehicleClearData clearData) {
            final SharedPreferences.Editor editor = getSharedPreferences().edit();
            // sync the default
            editor.putString("vehicle_type", getString(R.string.tripListAllVehicles));
            editor.apply();
        }

        /**
         * Registration and PIN login take the same path: store the profile, authorise dark mode,
         * then run onRegisterOrLoginSuccess.
         */
        @Subscribe
        public void onRegisterResponse(RegisterResponse response) {
            // executed on user login
            CLog.v(TAG, "Dark onRegisterResponse " + response);
            if (response.isSuccess) {
                mProfile = response.profile;
                mDarkModeManager.onAuthorized(response.profile);
                onRegisterOrLoginSuccess();
            }
        }
        @Subscribe
        public void onAuthPinResponse(AuthPinResponse response) {
            // executed on user login
            CLog.v(TAG, "Dark onAuthPinResponse " + response);
            if(response.isSuccess){
                mProfile = response.profile;
                mDarkModeManager.onAuthorized(response.profile);
                onRegisterOrLoginSuccess();
            }
        }

        /**
         * A failed response leaves mCachedVehicles as it was.
         */
        @Subscribe
        public void onVehiclesResponse(Vehicles vehicles) {
            CLog.v(TAG, "onVehiclesResponse " + vehicles);
            if(vehicles.isSuccess){
                if(vehicles.vehicles == null || vehicles.vehicles.size() == 0) {
                    mCachedVehicles = new ArrayList<>();
                } else {
                    mCachedVehicles = vehicles.vehicles;
                }
            }
        }
    }

    /**
     * Only positive user ids are sent to Crashlytics; zero or negative ids are skipped.
     */
    public void addUserIdToTracking() {
        long userId = getModel().getConfiguration().getUserID();
        if (userId > 0) {
            Crashlytics.setUserIdentifier(userId + "");
        }
    }

    /**
     * The subscriber is registered before loadProfile, so a Profile posted by that call can reach
     * onProfileChanged. Auth state is re-read from the model on each start.
     */
    @Override
    protected void onStart() {
        super.onStart();

        BusProvider.getInstance().register(mSubscriber);

        mIsAuthenticated = getModel().isAuthenticated();
        CLog.v(TAG, "isAuthenticated=" + mIsAuthenticated);
        if (mIsAuthenticated) {
            addUserIdToTracking();
        }

        mSocialFeatures.onStart();

        mMapView.onStart();

        mModel.getAccountManager().loadProfile();
    }

    /**
     * Trip loading and deep-link handling depend on mIsAuthenticated, which onStart has refreshed
     * just before.
     */
    @Override
    public void onResume() {
        super.onResume();

        getNotificationHelper().cancelNotificationsOnAppForegrounding();

        mSocialFeatures.activateApp();

        if (getResources()
                .getBoolean(R.bool.enableUpdateNotification)) {
            // Check for updates
            new UpdateChecker(this, getHandler());
        }

        // Local trip data is loaded first, then trips and labels are pulled with Delay.OK.
        if (isAuthenticated()) {
            // Populate the trip list
            getModel().getTripManager().loadTripList();
            getModel().getTripManager().pullTripList(Delay.OK, null);
            getModel().getTripManager().pullTripLabels(Delay.OK, null);
        }

        // mData is cleared even when handleLink drops the link for an unauthenticated user, so
        // that link is not retried on a later resume.
        if (mData != null) {
            handleLink(mData);
            mData = null;
        }

        mMapView.onResume();

        setFirebaseId();
    }

    /**
     * Prefers the token stored under FIREBASE_TOKEN and falls back to FirebaseInstanceId. The log
     * records which source was used ("prf" or "fii") and only a shortened token. If both are null,
     * nothing is sent and only a warning is logged.
     */
    private void setFirebaseId() {
        // obtained after registration but also giving it a try here
        // if it is already available
        String tokenFromPref = AppPrefs.get().getString("FIREBASE_TOKEN", null);
        String token;
        String src;
        if (tokenFromPref != null) {
            token = tokenFromPref;
            src = "prf";
        } else {
            token = FirebaseInstanceId.getInstance().getToken();
            src = "fii";
        }
        if (token != null) {
            Log.v(TAG, "setFirebaseId " + src + " " + StringUtils.getShortenedString(token));
            getModel().getDeviceSettingsManager()
                    .setFirebaseId(token);

        } else {
            Log.w(TAG, "setFirebaseId: none found");
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        mMapView.onPause();
        mDarkModeManager.onPause();

        // Re-arms the tag prompt each time the activity leaves the foreground.
        SKIP_ENABLE_TAG_PROMPT = false;
    }

    /**
     * Unregisters the subscriber, so bus events posted while stopped are not delivered here. The
     * counter grows on every stop; for example, a stored 3 becomes 4.
     */
    @Override
    protected void onStop() {
        super.onStop();

        mMapView.onStop();

        mSocialFeatures.onStop();
        mDarkModeManager.onStop();

        CLog.v(TAG, "onStop");

        BusProvider.getInstance().unregister(mSubscriber);

        int count = AppPrefs.get().getInt(APP_OPEN_COUNT, 0);
        AppPrefs.get().edit()
                .putInt(APP_OPEN_COUNT, count + 1).apply();
    }

    /**
     * COMPLETE and RUNNING_CRITICAL run an extra gc and then fall through to the shared branch.
     * That branch clears the Picasso cache if one was installed, flushes the layout cache and runs
     * gc. UI_HIDDEN only runs gc, and unknown levels are only logged.
     */
    @Override
    public void onTrimMemory(int level) {

        switch (level) {
            case ComponentCallbacks2.TRIM_MEMORY_COMPLETE:
            case ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL:
                System.gc();
                // fall through
            case ComponentCallbacks2.TRIM_MEMORY_BACKGROUND:
            case ComponentCallbacks2.TRIM_MEMORY_MODERATE:
            case ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW:
            case ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE:
                CLog.v(TAG, "onTrimMemory " + level);
                if (mPicassoCache != null) {
                    mPicassoCache.clear();
                }
                getResources().flushLayoutCache();
                System.gc();
                break;
            case ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN:
                CLog.v(TAG, "onTrimMemory TRIM_MEMORY_UI_HIDDEN");
                System.gc();
                break;
            default:
                CLog.w(TAG, "onTrimMemory unknown level=" + level);
        }

    }

    @Override
    public void onLowMemory() {
        // Passes the low-memory signal only to the map view.
        mMapView.onLowMemory();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The map writes its state into the same bundle that onCreate later passes to
        // mMapView.onCreate.
        mMapView.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        mMapView.onDestroy();
    }

    /**
     * Anonymous HashSet subclasses with empty initializer blocks; onCreate fills them.
     */
    HashSet<String> mDialogFragmentTags = new HashSet<String>() {
        {

        }
    };

    HashSet<String> mActivityTags = new HashSet<String>() {
        {
        }
    };

    @Override
    public void showFragment(String tag) {
        // The cast picks the Bundle overload rather than any other two-argument showFragment.
        showFragment(tag, (Bundle) null);
    }

    /**
     * Routing order is dialog tags, then activity tags, then the superclass. A tag added to either
     * set without a matching branch here throws IllegalStateException. For example,
     * "InvitationsDialogFragment" is shown as a dialog under that tag, with args applied only when
     * non-null.
     */
    @Override
    public void showFragment(String tag, Bundle args) {
        if (mDialogFragmentTags.contains(tag)) {
            DialogFragment f = null;
            if (tag.equals("InvitationsDialogFragment")) {
                f = InvitationsDialogFragment.newInstance();
            }

            if (f == null) {
                throw new IllegalStateException(
                        "No dialog fragment defined for tag: " + tag);
            }

            if (args != null) {
                f.setArguments(args);
            }
            f.show(getSupportFragmentManager(), tag);

        } else if (mActivityTags.contains(tag)) {
            if (tag.equals("TrackMyVehiclesActivity")) {
                startActivity(new Intent(this, TrackMyVehiclesActivity.class));
            } else {

                throw new IllegalStateException(
                        "No activity defined for tag: " + tag);
            }
        } else {
            super.showFragment(tag, args);
        }
    }


    /**
     * The dark mode manager can replace any tag first. Otherwise each tag maps to one fragment,
     * and "WelcomeFragment" picks its variant from the isFacebookLoginEnabled resource. An unknown
     * tag is logged and returns null.
     */
    public DwFragment getNewDefaultFragment(String tag) {
        DwFragment darkModeOverrideFragment = mDarkModeManager.getNewOverrideFragment(tag);
        if (darkModeOverrideFragment != null) {
            return darkModeOverrideFragment;
        } else if (tag.equals("TabFragment")) {
            return TabFragment.newInstance();
        } else if (tag.equals("WelcomeFragment")) {
            if (getResources().getBoolean(R.bool.isFacebookLoginEnabled)) {
                return WelcomeFacebookFragment.newInstance();
            } else {
                return WelcomeFragment.newInstance();
            }
        } else if (tag.equals(TripListFragment.TAG)) {
            return TripListFragment.newInstance();
        } else if (tag.equals("LoginRequestPinFragment")) {
            return LoginRequestPinFragment.newInstance();
        } else if (tag.equals("LeaderboardFragment")) {
            return LeaderboardFragment.newInstance();
        } else if (tag.equals(TipsViewPagerFragment.TAG)) {
            return TipsViewPagerFragment.newInstance();
        } else if (tag.equals("ProfileFragment")) {
            return ProfileFragment.newInstance();
        } else if (tag.equals("HelpFragment")) {
            return HelpFragment.newInstance();
        } else if (tag.equals("SettingsFragment")) {
            return SettingsFragment.newInstance();
        } else if (tag.equals("ManualRecordFragment")) {
            return ManualRecordFragment.newInstance();
        } else if (tag.equals(TagDiagnosticsFragment.TAG)) {
            return TagDiagnosticsFragment.newInstance();
        } else if (tag.equals("ContestInfoFragment")) {
            return ContestInfoFragment.newInstance();
        } else if (tag.equals("FaqFragment")) {
            return FAQFragment.newInstance();
        } else if (tag.equals("InviteFriendsFragment")) {
            return InviteFriendsFragment.newInstance();
        } else if (tag.equals(TermsAndConditionsViewFragment.TAG)) {
            return TermsAndConditionsViewFragment.newInstance();
        } else if (tag.equals("TrialExpiredFragment")) {
            return TrialExpiredFragment.newInstance();
        } else if (tag.equals("RequestLocationPermissionFragment")) {
            return RequestLocationPermissionFragment.newInstance();
        } else if (tag.equals(VehiclesFragment.TAG)) {
            // The false argument is passed to the factory on every route through this tag.
            return VehiclesFragment.newInstance(false);
        } else if (tag.equals(VehiclesV1Fragment.TAG)) {
            return VehiclesV1Fragment.newInstance();
        } else if (tag.equals(RegisterTermsFragment.TAG)) {
            return RegisterTermsFragment.newInstance();
        } else if (tag.equals("AddFriendFragment")) {
            return AddFriendFragment.newInstance();
        } else if (tag.equals("EditProfileFragment")) {
            return EditProfileFragment.newInstance();
        } else if (tag.equals("VariableLeaderboardFragment")) {
            return VariableLeaderboardFragment.newInstance();
        } else if (tag.equals("MoreFragment")) {
            return MoreFragment.newInstance();
        } else if (tag.equals("DashboardFragment")) {
            return DashboardFragment.newInstance();
        } else if (tag.equals("TrendsFragment")) {
            return TrendsFragment.newInstance();
        } else if (tag.equals("StreaksFragment")) {
            return StreaksFragment.newInstance();
        } else if (tag.equals("PanicButtonTestFragment")) {
            return PanicButtonTestFragment.newInstance();
        } else if (tag.equals("FamilyManagementFragment")) {
            return FamilyManagementFragment.newInstance();
        } else if (tag.equals("CreateFamilyNoticeFragment")) {
            return CreateFamilyNoticeFragment.newInstance();
        } else if (tag.equals("FamilyMemberProfileFragment")) {
            return FamilyMemberProfileFragment.newInstance();
        } else if (tag.equals("RewardsFragment")) {
            return RewardsFragment.newInstance();
        } else if (tag.equals(LinkTagSuccessFragment.TAG)) {
            return LinkTagSuccessFragment.newInstance();
        } else if (tag.equals(RegistrationFragment.TAG)) {
            return RegistrationFragment.newInstance();
        } else if (tag.equals(AddVehicleFragment.TAG)) {
            return AddVehicleFragment.newInstance();
        } else if (tag.equals("FamilyInviteNewMembersFragment")) {
            return FamilyInviteNewMembersFragment.newInstance();
        } else if (tag.equals("PersonalInsightsFragment")) {
            return PersonalInsightsFragment.newInstance();
        } else if (tag.equals("FamilyDecisionFragment")) {
            return FamilyDecisionFragment.newInstance();
        } else if (tag.equals("FamilyJoinByCodeFragment")) {
            return FamilyJoinByCodeFragment.newInstance();
        } else if (tag.equals("MobileConfigErrorScreenFragment")) {
            return MobileConfigErrorScreenFragment.newInstance();
        } else {
            CLog.e(TAG, "getNewFragment Unknown tag " + tag);
            return null;
        }
    }

    /**
     * Clears mCurrentFragment first and then asks the getNewOverrideFragment hook before the
     * defaults. Returns null when neither knows the tag, and in that case the current fragment
     * stays null.
     */
    @Override
    public Fragment getNewFragment(String tag) {
        mCurrentFragment = null;
        DwFragment fragment = getNewOverrideFragment(tag);
        if (fragment == null) {
            fragment = getNewDefaultFragment(tag);
        }
        setCurrentFragment(fragment);
        return mCurrentFragment;
    }


    /**
     * Shows the deauthorised dialog only if the resource asks for it, then returns to the welcome
     * screen.
     */
    protected void onLogoutFetchConfigSuccess(ClientConfiguration config) {
        if (getResources().getBoolean(R.bool.authStateChangeWarning)) {
            showDialog(R.string.deauthorizedTitle, R.string.deauthorizedContent,
                    false);
        }

        showFragment("WelcomeFragment");
    }

    protected void onLogoutFetchConfigFailure(Throwable ex) {
        showFragment("MobileConfigErrorScreenFragment");
    }

    // Add custom behaviour to run when a user successfully logs in or links their app to their account.
    protected void onRegisterOrLoginSuccess() {
        // Only switches the panic button on when the resource default asks for it; an enabled
        // button is never switched off here.
        Configuration configuration = getModel().getConfiguration();

        if (getResources().getBoolean(R.bool.panicButtonEnabledByDefault) && !configuration.isPanicButtonEnabled()) {
            configuration.setPanicButtonEnabled(true);
        }
        showFirstFragment();
    }

    /**
     * May return null before any successful vehicles response.
     */
    public List<Vehicle> getVehicles() {
        return mCachedVehicles;
    }


    public boolean isAuthenticated() {
        return mIsAuthenticated;
    }

    public void setCurrentFragment(DwFragment fragment) {
        synchronized (currentFragmentLock) {
            this.mCurrentFragment = fragment;
        }
    }

    @Override
    public void onBackPressed() {
        // Analytics are logged before the fragment decides. If there is no current fragment or it
        // returns false, the default back handling runs.
        if (mCurrentFragment != null) {
            DwApplication.AppAnalyticsSingleton.logButtonPressAnalytics(mCurrentFragment.mAnalyticsTitle, getString(R.string.analytics_action_back));
            if (mCurrentFragment.onBackPressed()) {
                return;
            }
        }
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    public TripAdapter getTripAdapter() {
        return mTripAdapter;
    }

    public Toolbar getToolbar() {
        return mToolbar;
    }

    public DarkModeTreatments.Mode getCurrentDarkMode() {
        return mDarkModeManager.getCurrentMode();
    }

    public void showWebView(View webView, String targetView) {
        getWebView().showWebView(webView, targetView);
    }

    /**
     * Builds the client once on first use, calling buildWebView(null), and reuses it for every
     * later call.
     */
    private DwWebViewClient getWebView() {
        if (mWebViewClient == null) {
            mWebViewClient = new DwWebViewClient(this);
            mWebViewClient.buildWebView(null);
        }
        return mWebViewClient;
    }

    public void showWebView(View webView) {
        getWebView().showWebView(webView, null);
    }

    /**
     * Builds a new view with the given HTML through the shared client.
     */
    public View getWebView(String html) {
        return getWebView().buildWebView(html);
    }

    public void updateWebViewHTML(View webView, String html) {
        getWebView().setHtml(webView, html);
    }

    MapView getMapView() {
        return mMapView;
    }

    public SocialFeatures getSocialFeatures() {
        return mSocialFeatures;
    }

    public boolean mIsAppSeeEnabled = false;

    /**
     * Resource value 1 means kilometres, 2 means miles, and anything else uses the locale, where
     * only country "US" prefers miles. For example, a value of 0 with country "GB" stores false.
     * Called on each AUTHENTICATED event, so it overwrites any earlier choice.
     */
    private void setDefaultIsMilesPreferred() {
        int resId = getResources().getInteger(R.integer.localeKmMilesDefault);
        MilesKmPreference pref = MilesKmPreference.LOCALE;
        if (resId == 1) {
            pref = MilesKmPreference.KM;
        }

        if (resId == 2) {
            pref = MilesKmPreference.MILES;
        }
        boolean milesPreferred = false;
        switch (pref) {
            case MILES:
                milesPreferred = true;
                break;
            case KM:
                milesPreferred = false;
                break;
            case LOCALE:
                String country = Locale.getDefault().getCountry();
                milesPreferred = "US".equals(country );
                break;
        }
        setShowMilesPreference(milesPreferred);
        CLog.i(TAG, "setDefaultIsMilesPreferred " + milesPreferred);
    }

    public void setShowMilesPreference(boolean show) {
        SharedPreferences prefs = AppPrefs.get();
        prefs.edit().putBoolean("show_miles_preference", show).apply();
    }

    /**
     * Defaults to false when the key is absent, for example right after logout clears AppPrefs.
     */
    @Override
    public boolean isMilesPreferred() {
        SharedPreferences prefs = AppPrefs.get();
        return prefs.getBoolean("show_miles_preference", false);
    }

    /**
     * Moves show_miles_preference from the Sp store to AppPrefs and then removes the old key, so
     * the copy happens once. Runs on the OnCreateRunnable thread.
     */
    private void handleIsMilesPreferredOnUpgrade() {
        // handle migration
        SharedPreferences prefs = Sp.get();
        if(prefs.contains("show_miles_preference")) {
            boolean milesPreferred = prefs.getBoolean("show_miles_preference", false);
            CLog.i(TAG, "handleIsMilesPreferredOnUpgrade milesPreferred=" + milesPreferred);
            setShowMilesPreference(milesPreferred);
            prefs.edit().remove("show_miles_preference").apply();
        }
    }

    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {
        // Analytics are sent only for a non-null menu; the result always comes from super.
        if (menu != null) {
            DwApplication.AppAnalyticsSingleton.sendAnalytics(R.string.analytics_category_overflow_menu, R.string.analytics_action_tap, "Overflow-Menu", 0);
        }
        return super.onMenuOpened(featureId, menu);
    }

    /**
     * Lets the inner Subscriber pass the activity as the notification context.
     */
    public DwApp getActivity() {
        return this;
    }

    public int getMainMenuResId() {
        return R.menu.main;
    }

    /**
     * Returns null here; getNewFragment consults it before getNewDefaultFragment, so an override
     * can replace any tag's fragment.
     */
    public DwFragment getNewOverrideFragment(String tag) {
        return null;
    }
}
