/*
 * Runs the app's main dashboard screen. It registers pluggable card managers keyed by string
 * resource ids, lays them out in the order given by a resource array, and forwards resume and
 * pause to those that are present. Order across the lifecycle matters: cards are registered in
 * onCreate, and views are looked up and cards added in onActivityCreated, before any later step
 * uses those views. While resumed, an inner bus subscriber reacts to summary, vehicle, battery,
 * connectivity and standby events, while onResume pulls data and runs the one-time permission and
 * intro prompts along with the trial and tag-linking warnings. The options menu adds sharing and,
 * outside release mode, developer actions.
 */
package com.talvario.drivewell.app;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.talvario.drivewell.R;
import com.talvario.drivewell.adapters.DashScoreAdapter;
import com.talvario.drivewell.adapters.DashScoreAdapterIF;
import com.talvario.drivewell.adapters.GeocodeAdapter;
import com.talvario.drivewell.api.CmtService;
import com.talvario.drivewell.api.DriveDetectorType;
import com.talvario.drivewell.cards.AchievementsCardManager;
import com.talvario.drivewell.cards.DashboardCardManager;
import com.talvario.drivewell.cards.FamilySharingCardManager;
import com.talvario.drivewell.cards.LatestTripCardManager;
import com.talvario.drivewell.cards.LeaderboardCardManager;
import com.talvario.drivewell.cards.PersonalInsightsCardManager;
import com.talvario.drivewell.cards.RewardsCardManager;
import com.talvario.drivewell.cards.StreaksCardManager;
import com.talvario.drivewell.cards.TrendsCardManager;
import com.talvario.drivewell.common.Sp;
import com.talvario.drivewell.datamodel.types.Vehicle;
import com.talvario.drivewell.groups.GroupManager;
import com.talvario.drivewell.groups.Invitation;
import com.talvario.drivewell.model.bus.BusProvider;
import com.talvario.drivewell.model.types.Badge;
import com.talvario.drivewell.model.types.BatteryState;
import com.talvario.drivewell.model.types.BluetoothStateChange;
import com.talvario.drivewell.model.types.Callback;
import com.talvario.drivewell.model.types.CompetitionMode;
import com.talvario.drivewell.model.types.Delay;
import com.talvario.drivewell.model.types.DriverSchedule;
import com.talvario.drivewell.model.types.FriendRequest;
import com.talvario.drivewell.model.types.FriendRequestsResponse;
import com.talvario.drivewell.model.types.LocationProviderChange;
import com.talvario.drivewell.model.types.MarketingMaterial;
import com.talvario.drivewell.model.types.ProcessedTripSummary;
import com.talvario.drivewell.model.types.StandbyEndDate;
import com.talvario.drivewell.model.types.TagStateChange;
import com.talvario.drivewell.model.types.UserSummary;
import com.talvario.drivewell.model.types.Vehicles;
import com.talvario.drivewell.model.types.WiFiStateChange;
import com.talvario.drivewell.service.CLog;
import com.talvario.drivewell.service.config.ConfigFetchJobService;
import com.talvario.drivewell.types.DarkModeTreatments;
import com.talvario.drivewell.widgets.BatteryWarningTextView;
import com.talvario.drivewell.widgets.BluetoothWarningTextView;
import com.talvario.drivewell.widgets.DwWebViewClient;
import com.talvario.drivewell.widgets.GpsWarningTextView;
import com.talvario.drivewell.widgets.RatingDialog;
import com.talvario.drivewell.widgets.TagConnectionStateTextView;
import com.squareup.otto.Subscribe;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.joda.time.Days;
import org.joda.time.LocalDate;

/**
 * Location permission results requested from this fragment with request code 200 come back here;
 * subclasses can override the hooks configureDashboadCardManagers, addCustomTopCard,
 * setAchievements and getDashScoreAdapter.
 */
public class DashboardFragment extends DwFragment
        implements ActivityCompat.OnRequestPermissionsResultCallback {
    public final static String TAG = "DashboardFragment";

    final int SPEEDO_INDEX=1;

    /**
     * Marks that the one-time location explanation (screen or dialog) has run; onResume only
     * checks whether the key exists, never its value.
     */
    public static final String PREF_SHOWED_REQUEST_LOCATION_PERMISSION_FRAGMENT = "PREF_SHOWED_REQUEST_LOCATION_PERMISSION_FRAGMENT";
    /**
     * Marks that the second-stage direct system request was made; also checked by presence only,
     * so that request happens at most once.
     */
    public static final String PREF_HAS_REQUESTED_LOCATION_PERMISSION = "HAS_REQUESTED_LOCATION_PERMISSION";

    /**
     * Both keys hold a time in milliseconds; the default of 0 means the rating dialog has not yet
     * been shown from that trigger.
     */
    public static final String PREF_IN_APP_RATING_SHOWN_FROM_BADGE_DATE = "PREF_IN_APP_RATING_SHOWN_FROM_BADGE_DATE";
    public static final String PREF_IN_APP_RATING_SHOWN_FROM_PROMO_DATE = "PREF_IN_APP_RATING_SHOWN_FROM_PROMO_DATE";

    /**
     * Set once the missing-gyroscope notice no longer needs showing, either after it was shown or
     * on a fresh install.
     */
    public static final String IS_GYRO_WAS_SHOWN = "IS_GYRO_WAS_SHOWN";

    LinearLayout mDashboardContainer;
    View mScoreLayout;
    View mMessageLayout;
    LayoutInflater mInflater;
    TextView mDashTrialEndingTextView;
    TagConnectionStateTextView mTagConnectionStateTextView;
    BluetoothWarningTextView mBtWarningTextView;
    GpsWarningTextView mGpsWarningTextView;
    BatteryWarningTextView mBatteryWarningTextView;

    public LinearLayout mTicketsLayout;

    GeocodeAdapter mGeocodeAdapter;

    DashScoreAdapterIF mDashScoreAdapter;

    /**
     * -1 means no user summary has been applied since the last onResume; it takes the summary
     * score when a cached or successful summary arrives.
     */
    float mUserScore = -1;

    /**
     * Created in onCreate and registered on the bus only between onResume and onPause.
     */
    private Subscriber mSubscriber;

    boolean mFriendRequestShown = false; // flag to ensure only 1 friend request is shown

    /**
     * Read from a resource in onActivityCreated; it selects the distance and trips summary layout
     * over the driving and non-car layout or hidden containers.
     */
    boolean mIsFleetMilesLayoutEnabled = false;

    ViewGroup mScoredTripsContainer;
    ViewGroup mScoredDistanceContainer;
    TextView mFleetDashScoredDistanceTitle;
    TextView mFleetDashSummaryTripsTitle;
    Switch mYouFleetToggle;

    /**
     * Static, so it is shared by every instance; onResume reads it through getDelay and then
     * clears it, so setting it true forces one refreshed pull on the next resume.
     */
    public static boolean FORCE_REFRESH = false;

    /**
     * The presence of this key means the intro popup step has run, whether or not marketing text
     * was available to show.
     */
    public static final String DASH_INTRO_POPUP_SHOWN = "DASH_INTRO_POPUP_SHOWN";

    /**
     * Holds the invitations sync subscription from onStart so onPause can dispose it; reset to
     * null when the sync completes or fails.
     */
    Disposable mInvitationsDisposable = null;

    /**
     * Lazily filled by setTicketDisplay with the five digit views, units first; cleared in onPause
     * so the lookup is repeated against the current view.
     */
    TextView [] digitsViews = null;

    // set to zero when the options menu is built, so the crash menu item divides by zero
    private int crashDivisor = 1;


    public static DashboardFragment newInstance() {
        DashboardFragment dashboardFragment = new DashboardFragment();
        CLog.v(TAG, "DashboardFragment newInstance");
        return dashboardFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // Inherited fields that set the layout, toolbar title and analytics screen name for this
        // fragment.
        mLayoutResId = R.layout.fragment_dashboard;

        mTitleResId = R.string.app_name;
        mAnalyticsTitle = getString(R.string.analytics_dashboard);

        mSubscriber = new Subscriber();

        // register cards with the card manager
        // these will be placed in the container from the card manager array
        registerDashboardCardManagers();


    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // 200 is the request code passed to requestPermissions in onResume; the base class is
        // called first so its own handling still runs.
        if (requestCode == 200) { // If request is cancelled, the result arrays are empty.
            // Only the first result is checked, which is ACCESS_FINE_LOCATION since it is listed
            // first in the request array; on a grant the GPS banner is refreshed and the result is
            // forwarded to the activity.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                mGpsWarningTextView.refresh();

                // handle other hooks after granted permission
                mActivity.onRequestPermissionsResult(requestCode, permissions, grantResults);

            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    // Customizes the cards to be shown; subclasses may override this
    // when other cards are to be added.
    public void configureDashboadCardManagers(){

        // With family sharing on, the family card is disabled when the group manager says not to
        // show it; this runs before addVariableDashboardCards, so the disabled card is skipped at
        // layout.
        if (GroupManager.get().isFamilySharingEnabled() &&
                !GroupManager.get().shouldShowFamilyCard()){
            getCardManager(R.string.card_id_family_sharing).setEnable(false);
        }
    }

    /**
     * Appends card views to the container in the order of the dashboard_card_order array; a key
     * with no registered manager either triggers the addCustomTopCard hook (for the custom card
     * id) or is logged and skipped.
     */
    private void addVariableDashboardCards(ViewGroup cardContainer) {
        // An attached activity is required because resources are read and each card builds its
        // view against this fragment.
        if (getActivity()==null)
            throw new IllegalStateException("Can't call 'addVariableDashboardCards' until activity is created");
        String[] cardNames = getResources().getStringArray(R.array.dashboard_card_order);
        for (String cardName : cardNames) {
            DashboardCardManager cardManager = mDashboardCardMap.get(cardName);
            if (cardManager != null) {
                // Disabled managers are logged and contribute no view.
                if (cardManager.isEnabled())
                    cardContainer.addView(cardManager.onActivityCreated(this, cardContainer));
                else
                    CLog.i(TAG, "Skipped loading dashboard card: " + cardName);
            } else {
                if (cardName.equals(getString(R.string.card_id_custom))) {
                    addCustomTopCard();
                } else {
                    CLog.w(TAG, "Unregistered dashboard card key: " + cardName);
                }
            }
        }
    }


    public boolean isCardPresent(int resId){
        return isCardPresent(getString(resId));
    }

    /**
     * A card counts as present only when its manager is registered and itself reports present;
     * unregistered keys give false instead of failing.
     */
    public boolean isCardPresent(String cardKey){
        DashboardCardManager cardManager = mDashboardCardMap.get(cardKey);
        return (cardManager !=null) && cardManager.isPresent();
    }



    /**
     * Returns null for keys never registered, so callers check isCardPresent first or rely on the
     * key being registered.
     */
    protected DashboardCardManager getCardManager(String cardKey) {
        return mDashboardCardMap.get(cardKey);
    }

    protected DashboardCardManager getCardManager(int resId) {
        return getCardManager(getString(resId));
    }

    /**
     * Collects present managers in dashboard_card_order order, so resume and pause reach cards in
     * layout order; registered keys missing from that array are never included.
     */
    protected ArrayList<DashboardCardManager> getCardManagersPresent() {
        ArrayList<DashboardCardManager> list = new ArrayList<DashboardCardManager>();

        String[] cardNames = getResources().getStringArray(R.array.dashboard_card_order);
        for (String cardName : cardNames) {
            if (isCardPresent(cardName)){
                list.add(getCardManager(cardName));
            }

        }
        return list;
    }

    /**
     * Only cards that are present get the resume call; registered but absent or unlisted cards are
     * left alone.
     */
    protected void onDashboardCardsResumed(){
        for (DashboardCardManager cardManager : getCardManagersPresent()) {
            cardManager.onDashboardResumed();
        }
    }

    protected void onDashboardCardsPaused(){
        for (DashboardCardManager cardManager : getCardManagersPresent()) {
            cardManager.onDashboardPaused();
        }
    }


    /**
     * Maps a card id string from a string resource to its manager; filled in onCreate and editable
     * through putDashboardCardManager and removeDashboardCardManager before the cards are laid
     * out.
     */
    HashMap<String, DashboardCardManager> mDashboardCardMap = new HashMap<String, DashboardCardManager>();

    /**
     * Trends, latest trip, achievements and streaks always register; leaderboards depend on a
     * resource flag, while family sharing, rewards and personal insights depend on remote client
     * config booleans. Running from onCreate means the map is complete before onActivityCreated
     * builds the card views.
     */
    public void registerDashboardCardManagers(){

        mDashboardCardMap.put(getString(R.string.card_id_trends), new TrendsCardManager());
        mDashboardCardMap.put(getString(R.string.card_id_latest_trip), new LatestTripCardManager());
        if (getResources().getBoolean(R.bool.enableLeaderboards))
            mDashboardCardMap.put(getString(R.string.card_id_leaderboards), new LeaderboardCardManager());
        mDashboardCardMap.put(getString(R.string.card_id_achievements), new AchievementsCardManager());
        mDashboardCardMap.put(getString(R.string.card_id_streaks), new StreaksCardManager());

        if (DwApplication.mClientConfigManager.getBoolean(getString(R.string.mobile_config_key_group_sharing)))
            mDashboardCardMap.put(getString(R.string.card_id_family_sharing), new FamilySharingCardManager());

        if (DwApplication.mClientConfigManager.getBoolean(getString(R.string.mobile_config_key_enable_rewards)))
            mDashboardCardMap.put(getString(R.string.card_id_rewards), new RewardsCardManager());

        if (DwApplication.mClientConfigManager.getBoolean(getString(R.string.mobile_config_key_personal_insights)))
            mDashboardCardMap.put(getString(R.string.card_id_personal_insights), new PersonalInsightsCardManager());

    }


    // lets the application add or remove cards in the dashboard map
    public void putDashboardCardManager(String key, DashboardCardManager dashboardCardManager){
        if (mDashboardCardMap!=null){
            mDashboardCardMap.put(key, dashboardCardManager);
        }
    }

    public void removeDashboardCardManager(String key){

        if (mDashboardCardMap!=null){
            mDashboardCardMap.remove(key);
        }
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        mIsFleetMilesLayoutEnabled = getResources().getBoolean(R.bool.enableFleetDashboardDistanceLayout);

        mTitle = mActivity.getAppTitle();

        // Creates the score adapter and the banner views that hideWarningBanners, onResume and the
        // subscriber rely on, so it comes before everything else here.
        initializeComponents();

        configureDashboadCardManagers();

        // Gyroscope notice: on a device without one, a fresh install (no APP_WAS_UPDATED flag)
        // just marks the notice shown, while an updated app shows it once and sets the same flag.
        // Example: hasGyro false, wasUpdated true and isGyroWasShown false shows the dialog; next
        // time isGyroWasShown is true, so it is skipped.
        SharedPreferences prefs = mActivity.getSharedPreferences();
        boolean wasUpdated = prefs.getBoolean("APP_WAS_UPDATED", false);
        boolean isGyroWasShown = prefs.getBoolean(IS_GYRO_WAS_SHOWN, false);
        boolean hasGyro = mModel.getDeviceSettingsManager().hasGyro();
        if ( !hasGyro && !wasUpdated) {
            mActivity.getSharedPreferences().edit()
                    .putBoolean(IS_GYRO_WAS_SHOWN, true)
                    .apply();
        }

        if ( !hasGyro && !isGyroWasShown && wasUpdated) {
            AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
            alertDialog.setTitle(getString(R.string.gyro_news_title));
            alertDialog.setMessage(getString(R.string.gyro_news_message));
            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            alertDialog.show();

            mActivity.getSharedPreferences().edit()
                    .putBoolean(IS_GYRO_WAS_SHOWN, true)
                    .apply();
        }

        mScoreLayout = mFragmentView.findViewById(R.id.dashScoreLayout);
        // Tapping the score opens trends only when the trends card is present and not blank,
        // sending an analytics event; otherwise a dialog says there are no trends and no event is
        // sent.
        mScoreLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if ((isCardPresent(R.string.card_id_trends) && !((TrendsCardManager)getCardManager(R.string.card_id_trends)).isBlank())){
                    mActivity.showFragment("TrendsFragment");
                    DwApplication.AppAnalyticsSingleton.sendAnalytics(R.string.analytics_category_dashboard, R.string.analytics_action_tap, "Speed-O-Meter", 0);
                } else {
                    AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
                    alertDialog.setMessage(getString(R.string.dash_no_trends));
                    alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    alertDialog.show();
                }
            }
        });

        mDashboardContainer = (LinearLayout) mFragmentView.findViewById(R.id.dashboard_container);

        mFleetDashScoredDistanceTitle = (TextView) mFragmentView.findViewById(R.id.scored_distance_label);
        mFleetDashSummaryTripsTitle = (TextView) mFragmentView.findViewById(R.id.scored_trips_label);

        mScoredTripsContainer = (ViewGroup) mFragmentView.findViewById(R.id.scored_trips_container);
        mScoredDistanceContainer = (ViewGroup) mFragmentView.findViewById(R.id.scored_distance_container);
        mYouFleetToggle = (Switch) mFragmentView.findViewById(R.id.you_fleet_toggle);

        // Kept for getMessageLayout, which builds the dashboard note layout later.
        mInflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Cards are added after the fixed views are found and after configureDashboadCardManagers
        // has enabled or disabled managers.
        addVariableDashboardCards(mDashboardContainer);


        boolean isMilesPreferred = mActivity.isMilesPreferred();
        // Three layouts: fleet mode shows distance and trip counts with a miles or km label from
        // the unit preference; otherwise, if non-car trips are shown, the same two labels are
        // reused for driving and non-car trips; otherwise both containers are hidden.
        if (mIsFleetMilesLayoutEnabled) {
            mScoredDistanceContainer.setVisibility(View.VISIBLE);
            mScoredTripsContainer.setVisibility(View.VISIBLE);

            if (isMilesPreferred)
                mFleetDashScoredDistanceTitle.setText(R.string.dash_summary_miles);

            else
                mFleetDashScoredDistanceTitle.setText(R.string.dash_summary_km);

            mFleetDashSummaryTripsTitle.setText(R.string.dash_summary_trips);
        }else {
            if (mActivity.getResources().getBoolean(R.bool.showNonCarTripsOnDashboard)) {
                mFleetDashScoredDistanceTitle.setText(R.string.dash_summary_driving_trips);
                mFleetDashSummaryTripsTitle.setText(R.string.dash_summary_non_car_trips);
            }else{
                mScoredDistanceContainer.setVisibility(View.GONE);
                mScoredTripsContainer.setVisibility(View.GONE);
            }
        }

        // show rating if it has been clicked in the promotions
        if (getResources().getBoolean(R.bool.enableRateAppOnHelpScreen) && mActivity.getSharedPreferences().getLong(PREF_IN_APP_RATING_SHOWN_FROM_PROMO_DATE, 0) == 0) {
            if (mActivity.getSharedPreferences().getBoolean("PREF_PROMO_CLICKED", false)) {

                DwApplication.AppAnalyticsSingleton.logButtonPressAnalytics(mAnalyticsTitle, getString(R.string.analytics_action_rate_trigger_promo));

                RatingDialog.newInstance(mActivity).show(mActivity.getFragmentManager(), "RatingDialog");

                putSharedPreference("PREF_PROMO_CLICKED", false, TAG);

                // add date/time to shared prefs - ensure dialog is not shown multiple times
                SharedPreferences.Editor ed = mActivity.getSharedPreferences().edit();
                ed.putLong(PREF_IN_APP_RATING_SHOWN_FROM_PROMO_DATE, java.util.Calendar.getInstance().getTimeInMillis());
                ed.apply();
            }
        }

        // In semi-live dark mode the achievements and leaderboards cards are hidden if present;
        // isCardPresent guards against getCardManager returning null for unregistered ones.
        if (mActivity.getCurrentDarkMode() == DarkModeTreatments.Mode.SEMILIVE){
            CLog.v(TAG, "Hiding achievements and leaderboards in semi-live mode");
            if (isCardPresent(R.string.card_id_achievements))
                getCardManager(R.string.card_id_achievements).hide(true);

            if (isCardPresent(R.string.card_id_leaderboards))
                getCardManager(R.string.card_id_leaderboards).hide(true);

        }

    }

    /**
     * Null until onActivityCreated has looked up the container.
     */
    public LinearLayout getContainer(){
        return mDashboardContainer;
    }

    /**
     * Factory hook called from initializeComponents; each call builds a new adapter over the
     * current fragment view, so subclasses can return their own implementation.
     */
    public DashScoreAdapterIF getDashScoreAdapter(){
        return new DashScoreAdapter(mActivity, mFragmentView);
    }

    public void initializeComponents() {

        mGeocodeAdapter = new GeocodeAdapter(mActivity);

        mDashScoreAdapter = getDashScoreAdapter();

        mTagConnectionStateTextView = (TagConnectionStateTextView) mFragmentView.findViewById(R.id.dashTagConnectionStateTextView);
        mBtWarningTextView = (BluetoothWarningTextView) mFragmentView.findViewById(R.id.dashBluetoothWarningTextView);
        mGpsWarningTextView = (GpsWarningTextView) mFragmentView.findViewById(R.id.dashGpsWarningTextView);
        mDashTrialEndingTextView = (TextView) mFragmentView.findViewById(R.id.dashTrialEndingTextView);
        mBatteryWarningTextView = (BatteryWarningTextView) mFragmentView.findViewById(R.id.dashBatteryWarningTextView);
    }

    /**
     * FORCED when a refresh was requested through FORCE_REFRESH, else OK; the value drives the
     * pulls in onResume.
     */
    public Delay getDelay() {
        if (DashboardFragment.FORCE_REFRESH) {
            return Delay.FORCED;
        } else {
            return Delay.OK;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Nothing is registered or pulled for an unauthenticated user; onPause makes the same
        // check before unregistering.
        if (mModel.isAuthenticated()==false){
            CLog.v(TAG, "not authenticated");
            return;
        }

        // Read before FORCE_REFRESH is cleared below, otherwise a requested refresh would be lost.
        Delay delay = getDelay();

        onDashboardCardsResumed();


        DashboardFragment.FORCE_REFRESH = false;

        // Banners start hidden; each widget's refresh or a later bus event decides whether it
        // reappears.
        hideWarningBanners();

        // Registered before the pulls and load calls below, so the events they lead to reach the
        // subscriber.
        BusProvider.getInstance().register(mSubscriber);

        // Check the permission for location
        if (ContextCompat.checkSelfPermission(mActivity, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(mActivity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            if (!mActivity.getSharedPreferences().contains(PREF_SHOWED_REQUEST_LOCATION_PERMISSION_FRAGMENT)) {
                putSharedPreference(PREF_SHOWED_REQUEST_LOCATION_PERMISSION_FRAGMENT, true, TAG);

                if (getResources().getBoolean(R.bool.enableLocationPermissionsScreen)) {
                    mActivity.showFragment("RequestLocationPermissionFragment");
                    // Returning here skips the data pulls and banners for this resume; they run on
                    // the next one.
                    return;
                } else {
                    new AlertDialog.Builder(mActivity)
                            .setTitle(getString(R.string.gps_permission_dialog_title))
                            .setMessage(String.format(getString(R.string.gps_permission_dialog_description), getString(R.string.app_name)))
                            .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                    String[] permissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
                                    // Requested on the fragment, so the result comes to
                                    // onRequestPermissionsResult in this class.
                                    requestPermissions(permissions, 200);
                                }
                            })
                            .show();
                }
            } else if (!mActivity.getSharedPreferences().contains(PREF_HAS_REQUESTED_LOCATION_PERMISSION)) {
                // Manifest.permission.ACCESS_FINE_LOCATION requires permission.ACCESS_COARSE_LOCATION to be there as well
                putSharedPreference(PREF_HAS_REQUESTED_LOCATION_PERMISSION, true, TAG);
                String[] permissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
                // Requested on the activity, so the result goes to the activity's callback rather
                // than this fragment's.
                ActivityCompat.requestPermissions(mActivity, permissions, 200);
            }
        }

        // Uses the delay chosen above; the cached summary read next is shown straight away without
        // waiting for the pull.
        mModel.getAccountManager().pullUserSummary(delay, null);

        if (getResources().getBoolean(R.bool.enableAddFriends)) {
            mModel.getFriendManager().pullFriendRequests(delay, null);
        }




        // The cached summary goes through the same subscriber method as bus events, so the score,
        // toggle, rating and ticket logic is shared; with no summary the achievements hook and the
        // score adapter get null.
        UserSummary userSummary = mModel.getAccountManager().getUserSummary();
        mUserScore = -1;

        if (userSummary!=null) {
            mSubscriber.onUserSummaryChanged(userSummary);
        } else {
            CLog.d(TAG, "onResume userSummary is null");
            setAchievements(null);

            mDashScoreAdapter.set(null);
        }

        mTagConnectionStateTextView.refresh();
        mBtWarningTextView.refresh();
        mGpsWarningTextView.refresh();
        // Trial banner: below 0 days the back stack is popped and the expired screen shown; 0
        // shows the last-day text, 1 the singular text, 2 or 3 the plural text with the count, and
        // 4 or more hides it. Example: 3 formats the plural string with 3.
        int daysRemainingInTrial = mModel.getAccountManager().getDaysRemainingInTrial();
        if (daysRemainingInTrial<4) {
            if (daysRemainingInTrial<0) {
                mActivity.popBackStack(true);
                mActivity.showFragment("TrialExpiredFragment");
            } else {
                if (daysRemainingInTrial==1) {
                    mDashTrialEndingTextView.setText(getString(R.string.dashDaysRemainingInTrialSingular));
                } else {
                    if (daysRemainingInTrial==0) {
                        mDashTrialEndingTextView.setText(getString(R.string.dashDaysRemainingInTrialLastDay));
                    } else {
                        mDashTrialEndingTextView.setText(String.format(getString(R.string.dashDaysRemainingInTrialPlural), daysRemainingInTrial));
                    }
                }
                mDashTrialEndingTextView.setVisibility(View.VISIBLE);
            }
        } else {
            mDashTrialEndingTextView.setVisibility(View.GONE);
        }

        //check if the tag needs to be linked to a vehicle
        if (mModel.getConfiguration().getActiveDriveDetector() == DriveDetectorType.TAG &&
            !mActivity.getSharedPreferences().contains("ENABLE_TAG_SKIPPED")) {
            List<Vehicle> vehicles = mActivity.getVehicles();
            if (vehicles!=null) {
                checkTagLinkingWarning(vehicles);
            } else {

                // vehicles are not known yet; force a pull

                Log.v(TAG, "checkTagLinkingWarning: pulling vehicles");
                mModel.getVehicleTagsManager().pullVehicles(Delay.FORCED, null);
            }
        }

        // if standby, then will be displayed from event
        mModel.getServiceManager().loadStandbyEndTime();

        // The flag is written whether or not text was found, so this step runs only on the first
        // authenticated resume that gets this far.
        if (!mActivity.getSharedPreferences().contains(DASH_INTRO_POPUP_SHOWN)) {
            MarketingMaterial material = mMarketing.resolve("DASH_INTRO_POPUP");
            if ((material!=null) && (material.text!=null) && (!material.text.isEmpty())) {
                mActivity.showDialog(null, material.text, false, false);
            }
            putSharedPreference(DASH_INTRO_POPUP_SHOWN, true, TAG);
        }

        // if battery warning, then will be displayed from event
        mModel.getServiceManager().loadBatteryState();
    }

    /**
     * Decides on the tag-linking banner and prompt. Fleet users skip counting, are marked skipped
     * and get only the prompt. Otherwise vehicles with a tag address are counted; all linked (at
     * least one vehicle) shows nothing. Without the add-vehicles view, zero vehicles gives banner
     * and prompt and a partial link just the banner, e.g. 3 vehicles with 2 tags. With that view,
     * any gap defers to the latest trip.
     */
    private void checkTagLinkingWarning(List<Vehicle> vehicles) {
        // Reachable from a bus event after the fragment is detached, when resources and views are
        // not available.
        if (!isAdded()) {
            return;
        }
        if (vehicles==null) {
            CLog.v(TAG, "checkTagLinkingWarning: no information");
            return;
        }

        boolean skipChecks = mModel.getConfiguration().isFleetUser();

        boolean showBanner = false;
        boolean showDialog = false;
        if (skipChecks) {
            putSharedPreference("ENABLE_TAG_SKIPPED", true, TAG);
            showDialog = true;
        } else {
            boolean enableAddVehiclesView = getResources().getBoolean(R.bool.enableAddVehicles);
            int vehicleCount = vehicles.size();
            int tagCount = 0;
            for (Vehicle vehicle : vehicles) {
                if (vehicle.tagMacAddress!=null) {
                    tagCount++;
                }
            }

            CLog.v(TAG, "checkTagLinkingWarning vehicleCount=" + vehicleCount + " tagCount=" + tagCount);
            if (!enableAddVehiclesView) {
                if (vehicleCount > 0 && vehicleCount==tagCount) {
                    // linked
                } else if (vehicleCount==0) {
                    // no vehicles
                    showBanner = true;
                    showDialog = true;
                } else {
                    // some un-linked
                    showBanner = true;
                }
            } else {
                if (vehicleCount > 0 && vehicleCount==tagCount) {
                    //done
                } else {
                    // Asynchronous: a latest trip score of 0 or below shows banner and prompt; a
                    // positive score hides the warning and sets ENABLE_TAG_SKIPPED so the check
                    // stops from then on. The return skips the common display call.
                    mModel.getTripManager().loadMostRecentTrip(new Callback<ProcessedTripSummary>() {

                        @Override
                        public void post(ProcessedTripSummary processedTripSummary) {
                            if (processedTripSummary.score <= 0.0f) {
                                displayTagLinkingWarning(true, true);
                            } else {
                                displayTagLinkingWarning(false, false);
                                putSharedPreference("ENABLE_TAG_SKIPPED", true, TAG);
                            }
                        }
                    });
                    return;
                }
            }
        }

        displayTagLinkingWarning(showBanner, showDialog);
    }

    /**
     * The banner's click opens either the v1 tag setup or the vehicles screen, chosen by a
     * resource flag. A requested prompt is shown by simulating a click on the banner unless
     * DwApp.SKIP_ENABLE_TAG_PROMPT is set, so the banner is visible even when only the prompt was
     * asked for. With neither flag the banner is hidden and its listener removed.
     */
    protected void displayTagLinkingWarning(boolean showBanner, boolean showDialog) {
        CLog.v(TAG, "displayTagLinkingWarning showBanner=" + showBanner + " showDialog=" + showDialog);
        TextView dashLinkingRequiredTextView = (TextView) mFragmentView.findViewById(R.id.dashLinkingRequiredTextView);

        boolean useTagLinkingV1 = getResources().getBoolean(R.bool.useTagLinkingV1);
        if (showBanner || showDialog) {
            dashLinkingRequiredTextView.setOnClickListener(useTagLinkingV1 ? new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mActivity.showFragment(EnableTagV1StartFragment.TAG, EnableTagV1StartFragment.newInstance(true));
                }
            } : new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mActivity.showFragment(VehiclesFragment.TAG, VehiclesFragment.newInstance(true));
                }
            });
            dashLinkingRequiredTextView.setVisibility(View.VISIBLE);
            if (showDialog && !DwApp.SKIP_ENABLE_TAG_PROMPT) {
                dashLinkingRequiredTextView.callOnClick();
            }
        } else {
            CLog.v(TAG, "onLinkedVehicles: not showing warning");
            dashLinkingRequiredTextView.setVisibility(View.GONE);
            dashLinkingRequiredTextView.setOnClickListener(null); // now do nothing
        }
    }


    @Override
    public void onStart() {
        super.onStart();

        // Invitation sync runs on each start with family sharing on; on completion any pending
        // invitations open in a dialog fragment. The subscription is kept in
        // mInvitationsDisposable so onPause can cancel it.
        if (GroupManager.get().isFamilySharingEnabled()) {
            GroupManager.get().synch(GroupManager.SynchType.INVITATIONS, new Observer<GroupManager>() {
                @Override
                public void onSubscribe(Disposable d) {
                    mInvitationsDisposable = d;
                }

                @Override
                public void onNext(GroupManager model) {
                }

                @Override
                public void onError(Throwable t) {
                    mInvitationsDisposable = null;
                    // Errors are logged only; nothing is retried.
                    if (t instanceof Exception) {
                        CLog.e(TAG, "Error synching invitations", (Exception) t);
                    } else {
                        CLog.e(TAG, "Error synching invitations");
                    }
                }

                @Override
                public void onComplete() {
                    mInvitationsDisposable = null;
                    // after synching, check if we have any invitations to show
                    ArrayList<Invitation> invitations = GroupManager.get().getInvitations();
                    if (invitations != null && invitations.size() > 0) {
                        Bundle extras = InvitationsDialogFragment.createInvitationArgument(invitations);
                        DashboardFragment.this.mActivity.showFragment("InvitationsDialogFragment", extras);
                    }
                }
            });
        }

    }

    /**
     * Returns the dashboard note layout, inflating it and inserting it as the third child of the
     * card container when it does not exist yet or its web view is no longer in the fragment view,
     * such as after the view was rebuilt. The title is made bold only at creation.
     */
    View getMessageLayout() {
        if (mMessageLayout==null || mFragmentView.findViewById(R.id.dash_message_webview)==null) {
            mMessageLayout = mInflater.inflate(R.layout.message_layout, null);
            TextView dashMessageTextView = (TextView) mMessageLayout.findViewById(R.id.message_title);

            dashMessageTextView.setTypeface(dashMessageTextView.getTypeface(), Typeface.BOLD);
            mDashboardContainer.addView(mMessageLayout, 2);
            CLog.v(TAG, "Created message layout");
        }
        return mMessageLayout;
    }

    @Override
    public void onPause() {
        super.onPause();

        // Disposed before the authentication check, so the invitation subscription is cancelled
        // even for an unauthenticated user.
        if (mInvitationsDisposable!=null) {
            mInvitationsDisposable.dispose();
            mInvitationsDisposable = null;
        }

        if (mModel.isAuthenticated()==false){
            CLog.v(TAG, "not authenticated");
            return;
        }

        onDashboardCardsPaused();


        // Dropping the cached digit views makes setTicketDisplay look them up again after the next
        // resume.
        digitsViews=null;


        BusProvider.getInstance().unregister(mSubscriber);

        hideWarningBanners();
    }

    private void hideWarningBanners() {
        mTagConnectionStateTextView.setVisibility(View.GONE);
        mBtWarningTextView.setVisibility(View.GONE);
        mGpsWarningTextView.setVisibility(View.GONE);
        mBatteryWarningTextView.setVisibility(View.GONE);
    }

    /**
     * 0 gives today and 1 yesterday; larger counts give the date that many days back on the device
     * calendar, as a short month name and day in the default locale.
     */
    public CharSequence formatDate(int currentDaysAgo) {
        CLog.v(TAG, "formatDate daysAgo=" + currentDaysAgo);
        if (currentDaysAgo == 0) {
            return getString(R.string.today);
        } else if (currentDaysAgo == 1) {
            return getString(R.string.yesterday);
        } else {
            Calendar calendar = Calendar.getInstance();
            Date now = new Date();
            calendar.setTime(now);
            calendar.add(Calendar.DAY_OF_MONTH, -currentDaysAgo);

            Date daysAgoDate = calendar.getTime();

            final String MONTH_DAY_FORMAT_STRING = "MMM d";
            SimpleDateFormat monthDayDateFormat = new SimpleDateFormat(MONTH_DAY_FORMAT_STRING);


            String formattedDate = monthDayDateFormat.format(daysAgoDate);
            return formattedDate;
        }
    }

    /**
     * Uses the short time style of the default locale.
     */
    CharSequence formatTime(Date lastDriveDate) {
        Locale locale = Locale.getDefault();
        DateFormat df = DateFormat.getTimeInstance(DateFormat.SHORT, locale);
        return df.format(lastDriveDate);
    }

    /**
     * Counts the ticket display from start to end one step at a time on a background thread,
     * publishing each value to the UI thread. The count is spread over about five seconds, with a
     * one second pause on the first value, and the task cancels itself once the fragment is
     * detached.
     */
    class AnimateTicketChangeTask extends AsyncTask<Void, Integer, Void> {

        int mEnd;
        int mStart;
        long mSleepInterval;

        AnimateTicketChangeTask(int start, int end) {
            mStart=start;
            mEnd=end;
            // Integer division: start 0 and end 50 gives 100 ms per step, so about 1000 + 49 × 100
            // = 5900 ms in all; 20000 tickets gives 0 ms, so only the first pause applies.
            // Math.max avoids dividing by zero when start equals end.
            mSleepInterval = 5000 / Math.max(1, Math.abs(mStart-mEnd));
            CLog.v(TAG, "start=" + mStart + " end=" + mEnd + " sleep interval " + mSleepInterval );
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Counts in either direction; the loop stops when i reaches mEnd exactly, and mEnd
            // itself is published after it.
            boolean increasing = (mEnd >= mStart);
            for (int i=mStart; i!=mEnd; ) {
                publishProgress(i);
                if (isCancelled()) {
                    return null;
                }
                // start quickly
                long actualInterval = mSleepInterval;
                if (i==mStart)
                    actualInterval=1000;
                try {
                    Thread.sleep(actualInterval);
                } catch (InterruptedException e) {

                }
                if (increasing) {
                    i=i+1;
                } else {
                    i=i-1;
                }
            }
            publishProgress(mEnd);
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // Progress runs on the UI thread; after detachment the views are gone, so the task
            // cancels instead of updating them.
            if (!DashboardFragment.this.isAdded()){
                cancel(false);
                return;
            }
            setTicketDisplay(values[0]);
        }
    }

    /**
     * The last shown count is saved in preferences; an unchanged count is drawn at once, while a
     * new one is stored and animated from 0, not from the previous count, up to the new value.
     */
    void displayTickets(int tickets, ViewGroup layout) {
        int shownLast = mActivity.getSharedPreferences().getInt("USER_TICKETS_SHOWN_LAST", 0);
        if (tickets==shownLast) {
            setTicketDisplay(tickets);
        } else {
            SharedPreferences.Editor editor = mActivity.getSharedPreferences().edit();
            editor.putInt("USER_TICKETS_SHOWN_LAST", tickets);
            editor.apply();
            new AnimateTicketChangeTask(0, tickets).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Writes up to five digits into separate views, units first. Leading positions are zeroed by
     * magnitude, then the loop writes digits from the lowest up, and the do-while writes 0 for a
     * count of 0. Example: 307 zeroes the 10000 and 1000 views and writes 7, 0, 3, giving 00307;
     * 123456 shows only 23456 because n stops at 5.
     */
    void setTicketDisplay(int tickets) {
        if (digitsViews==null) {
            digitsViews = new TextView[5];
            digitsViews[0] = (TextView) mFragmentView.findViewById(R.id.tickets1);
            digitsViews[1] = (TextView) mFragmentView.findViewById(R.id.tickets10);
            digitsViews[2] = (TextView) mFragmentView.findViewById(R.id.tickets100);
            digitsViews[3] = (TextView) mFragmentView.findViewById(R.id.tickets1000);
            digitsViews[4] = (TextView) mFragmentView.findViewById(R.id.tickets10000);
        }
        if (tickets<10000) {
            digitsViews[4].setText("0");
        }
        if (tickets<1000) {
            digitsViews[3].setText("0");
        }
        if (tickets<100) {
            digitsViews[2].setText("0");
        }
        if (tickets<10) {
            digitsViews[1].setText("0");
        }
        if (tickets==0) {
            digitsViews[0].setText("0");
        }
        int n=0;
        do {
            int digit = tickets % 10;
            if ((n>=0) && (n<5)) {
                digitsViews[n].setText("" + digit);
            }
            n++;
            tickets /= 10;
        } while (tickets>0);
    }

    /**
     * Share appears only with its resource flag, and the manual record menu with the real-time
     * analytics toggle only when config exists outside release mode; the device log upload item is
     * always inflated, with its visibility set in onPrepareOptionsMenu.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        CLog.v(TAG, "onCreateOptionsMenu");
        super.onCreateOptionsMenu(menu, inflater);

        if (getResources().getBoolean(R.bool.enableShareMenuDashboard)) {
            inflater.inflate(R.menu.menu_share, menu);
        }

        if ((mConfig != null) && (!mConfig.isReleaseMode())) {
            CLog.v(TAG, "Showing manual record");

            inflater.inflate(R.menu.menu_manual_record, menu);

            // reflect the current real time analytics setting
            if (mActivity.getSharedPreferences().getBoolean("PREF_FAST_ANALYTIC_REPORTING", false)) {
                // The last item of the just-inflated manual record menu is taken as the real-time
                // analytics toggle and checked to match the saved preference.
                MenuItem item = menu.getItem(menu.size() - 1);
                item.setChecked(true);
            }
        } else {
            CLog.v(TAG, "Not showing manual record");
        }

        crashDivisor=0;
        inflater.inflate(R.menu.menu_upload_device_logs, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Share is visible only when the activity enables it and all three marketing strings
        // resolve; the menu title uses the resolved share title.
        MenuItem item = menu.findItem(R.id.menu_share);
        if (item != null) {
            item.setVisible(mActivity.isShareEnabled());
            if (mActivity.isShareEnabled()) {
                // Share stays hidden unless the marketing title, URL and text material exist.
                // onOptionsItemSelected relies on this when it reads the share strings.
                MarketingMaterial material = mMarketing.resolve("SHARE_TITLE_SCORE");
                if ((material != null) && (material.text != null)
                        && (mMarketing.resolve("SHARE_URL") != null)
                        && (mMarketing.resolve("SHARE_TEXT_SCORE") != null)) {
                    item.setTitle(material.text);
                } else {
                    item.setVisible(false);
                }
            }
        }

        // Device log upload is visible only outside release mode.
        MenuItem logItem = menu.findItem(R.id.menu_upload_device_logs);
        if (logItem!=null) {
            logItem.setVisible(!mConfig.isReleaseMode());
        }

        crashDivisor=0;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int id = item.getItemId();
        if (id==R.id.menu_manual_record) {
            mActivity.showFragment("ManualRecordFragment");
            return true;
        } else if (id == R.id.menu_realtime_analytics) {
            // Toggling saves the new state and sets the analytics dispatch period to 1 second when
            // on and 30 seconds when off.
            item.setChecked(!item.isChecked());
            putSharedPreference("PREF_FAST_ANALYTIC_REPORTING", item.isChecked(), TAG);

            if (item.isChecked()) {
                // lower the dispatch period in order to send reports earlier
                com.google.android.gms.analytics.GoogleAnalytics.getInstance(mActivity).setLocalDispatchPeriod(1);
            } else {
                com.google.android.gms.analytics.GoogleAnalytics.getInstance(mActivity).setLocalDispatchPeriod(30);
            }
        } else if (id==R.id.menu_share) {
            DwApplication.AppAnalyticsSingleton.logButtonPressAnalytics(mAnalyticsTitle, getString(R.string.analytics_action_dashboard_share));
            mActivity.share(mMarketing.resolve("SHARE_TITLE_SCORE").text, mMarketing.resolve("SHARE_URL").text, mMarketing.resolve("SHARE_TEXT_SCORE").text, mScoreLayout);

        } else if (id==R.id.menu_upload_device_logs) {
            getModel().getServiceManager().uploadDeviceLogs();

        } else if (id==R.id.menu_reset_sequences) {
            // Both sequence counters in the app's shared preferences restart at 0.
            SharedPreferences.Editor editor = Sp.get().edit();
            editor.putInt("com.talvario.drivewell.DRIVE_LIST_SEQUENCE", 0);
            editor.putInt("com.talvario.drivewell.DRIVE_LABEL_SEQUENCE", 0);
            editor.apply();
            CLog.i(TAG, "reset sequences");

        } else if (id==R.id.menu_enable_debug_log) {
            // Each developer toggle flips the configuration value and toasts the new state, worked
            // out from the old one.
            boolean verbose = getModel().getConfiguration().isLogcatVerbose();
            getModel().getConfiguration().enableVerboseLogcat(!verbose);
            CmtService.toast(getContext(), verbose ? "Disabled verbose logging" : "Enabled verbose logging", false);

        } else if (id==R.id.menu_enable_toasts) {
            boolean canToast = getModel().getConfiguration().canShowToasts();
            getModel().getConfiguration().enableToasts(!canToast);
            CmtService.toast(getContext(), canToast ? "Disabled toasts" : "Enabled toasts", false);

        } else if (id==R.id.menu_fetch_config) {
            // Schedules a config fetch job rather than fetching inline.
            ConfigFetchJobService.schedule(getContext());

        } else if (id==R.id.menu_crash_now) {
            CLog.e(TAG, "Crashed app " + 1/crashDivisor);
        }

        return super.onOptionsItemSelected(item);
    }


    /**
     * Hook called from addVariableDashboardCards when the custom card id appears in the order
     * array; it does nothing here.
     */
    public void addCustomTopCard(){

    }


    /**
     * Hook called with null from onResume when no user summary is cached; returns false here.
     */
    boolean setAchievements(Badge badge){
        return false;
    }

    /**
     * Otto bus handlers, registered only while the fragment is resumed; each updates views and
     * state of the enclosing fragment. onUserSummaryChanged is also called directly from onResume
     * with the cached summary.
     */
    private class Subscriber {


        @Subscribe
        public void onTagStateChanged(TagStateChange tagStateChange) {
            CLog.v(TAG, "onTagStateChanged " + tagStateChange);
            mTagConnectionStateTextView.refresh();
        }

        @Subscribe
        public void onDriverSchedule(DriverSchedule driverSchedule) {
            CLog.v(TAG, "onDriverSchedule " + driverSchedule);
            TextView offDutyTextView = (TextView) mFragmentView.findViewById(R.id.dashOffDutyTextView);
            // Only OFF_DUTY shows the banner; any other schedule hides it.
            offDutyTextView.setVisibility(driverSchedule==DriverSchedule.OFF_DUTY ? View.VISIBLE : View.GONE);
        }

        @Subscribe
        public void onBluetoothStateChanged(BluetoothStateChange bluetoothEvent) {
            CLog.v(TAG, "onBluetoothStateChanged " + bluetoothEvent);
            // Bluetooth changes affect both the Bluetooth warning and the tag connection state.
            mBtWarningTextView.refresh();
            mTagConnectionStateTextView.refresh();
        }

        @Subscribe
        public void onLocationProviderChanged(LocationProviderChange locationProviderEvent) {
            CLog.v(TAG, "onLocationProviderChanged " + locationProviderEvent);
            mGpsWarningTextView.refresh();
        }

        @Subscribe
        public void onWiFiStateChanged(WiFiStateChange wiFiEvent) {
            CLog.v(TAG, "onWiFiStateChanged " + wiFiEvent);

        }


        @Subscribe
        public void onUserSummaryChanged(final UserSummary userSummary) {
            CLog.v(TAG, "onUserSummaryChanged " + userSummary);
            // Cached or successful summaries update the score, the you/fleet toggle, the rating
            // check and mUserScore; the dashboard note below changes only on a fresh successful
            // response.
            if (userSummary.isCached() || userSummary.isSuccess) {
                DashboardFragment.this.mModel.getLeaderboardManager().pullLeaderboard(Delay.OK, null);

                // The score shown follows the toggle: checked shows the team, unchecked the user.
                if (DashboardFragment.this.mYouFleetToggle.isChecked()) {
                    DashboardFragment.this.mDashScoreAdapter.setTeam(userSummary.team);
                } else {
                    DashboardFragment.this.mDashScoreAdapter.set(userSummary);
                }


                // show the you/fleet toggle if the user belongs to a team
                if (userSummary.team !=null && getResources().getBoolean(R.bool.enableFleetTeamSwitch)) {
                    mYouFleetToggle.setVisibility(View.VISIBLE);

                    mYouFleetToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            if (isChecked) {
                                DashboardFragment.this.mDashScoreAdapter.setTeam(userSummary.team);
                                DashboardFragment.this.mYouFleetToggle.setTextColor(ContextCompat.getColor(DashboardFragment.this.mActivity, R.color.fleet_red));
                            } else {
                                DashboardFragment.this.mDashScoreAdapter.set(userSummary);
                                DashboardFragment.this.mYouFleetToggle.setTextColor(ContextCompat.getColor(DashboardFragment.this.mActivity, R.color.tool_bar));
                            }
                        }
                    });
                } else {
                    mYouFleetToggle.setVisibility(View.GONE);
                }


                // show app rating dialog
                if (userSummary.tripMetrics != null) {
                    boolean showInAppRating = getResources().getBoolean(R.bool.enableRateAppOnHelpScreen);
                    // Check shared prefs to see if dialog has already been shown

                    if (showInAppRating) {
                        // Badge-triggered rating runs only while the stored date is 0, and only
                        // with more than 4 trips, a userScoreKm above 40.24, and an app open count
                        // that is a positive multiple of 4. Example: 8 opens qualifies, 6 or 0
                        // does not. The latest badge date is then stored, so later checks fail.
                        if (mActivity.getSharedPreferences().getLong(PREF_IN_APP_RATING_SHOWN_FROM_BADGE_DATE, 0) == 0) {
                            int appOpenedCount = mActivity.getSharedPreferences().getInt("APP_OPEN_COUNT", 0);
                            if ((userSummary.tripMetrics.totalTrips) > 4 && (userSummary.tripMetrics.userScoreKm > 40.24) && (appOpenedCount % 4 == 0) && (appOpenedCount > 0)) {

                                DwApplication.AppAnalyticsSingleton.logButtonPressAnalytics(mAnalyticsTitle, getString(R.string.analytics_action_rate_trigger_trips_miles));

                                RatingDialog.newInstance(mActivity).show(mActivity.getFragmentManager(), "RatingDialog");
                                // store the time of the latest user badge - ensure dialog is not shown multiple times
                                SharedPreferences prefs = mActivity.getSharedPreferences();
                                SharedPreferences.Editor ed = prefs.edit();
                                ed.putLong(PREF_IN_APP_RATING_SHOWN_FROM_BADGE_DATE, userSummary.latestBadge.date.getTime());
                                ed.apply();
                            }
                        }
                    }
                } else {
                    CLog.w(TAG, "userSummary.tripMetrics is null.  Bypassing app rating dialog");
                }


                mUserScore=userSummary.score;
            }
            // Cached or failed responses leave the current note as is; an empty note hides it, and
            // any other content is rendered as HTML in the web view with JavaScript set by a
            // resource flag.
            if (userSummary.isCached() || !userSummary.isSuccess) {
                // do nothing
            } else {
                if ((userSummary.dashboardNote == null) || (userSummary.dashboardNote.contents == null) || (userSummary.dashboardNote.contents.isEmpty())) {
                    if (mMessageLayout!=null) {
                        mMessageLayout.setVisibility(View.GONE);
                    }
                } else {
                    mMessageLayout = getMessageLayout();
                    WebView webView = (WebView) mFragmentView.findViewById(R.id.dash_message_webview);
                    webView.setWebViewClient(new DwWebViewClient(mActivity));
                    boolean enableJS = mActivity.getResources().getBoolean(R.bool.javaScriptEnabled);
                    webView.getSettings().setJavaScriptEnabled(enableJS);
                    String data = userSummary.dashboardNote.contents;
                    webView.loadDataWithBaseURL(null, data, "text/html", "UTF-8", null);
                    mMessageLayout.setVisibility(View.VISIBLE);
                }
            }
            // Runs for every summary in competition mode, whether cached, successful or failed.
            if (DashboardFragment.this.mModel.getAccountManager().isCompetition()) {
                // set the ticket display based on the delivered data
                displayTickets(userSummary.tickets, mTicketsLayout);
            }

        }

        @Subscribe
        public void onFriendRequestsResponse(FriendRequestsResponse response) {
            if (!response.isSuccess)
                return;

            if ((response.requestsReceived == null) || (response.requestsReceived.size() == 0))
                return;

            if (mFriendRequestShown) // only show 1 friend request max
                return;


            mFriendRequestShown = true;

            // Shuffles the response's own list in place before taking its first entry.
            Collections.shuffle(response.requestsReceived);
            final FriendRequest request = response.requestsReceived.get(0);
            AlertDialog.Builder promptBuilder = new AlertDialog.Builder(mActivity);
            promptBuilder.setTitle(R.string.dashFriendRequestTitle);

            promptBuilder.setMessage(String.format(Locale.getDefault(), getString(R.string.dashFriendRequestBody), request.fromName));
            promptBuilder.setPositiveButton(R.string.dashFriendRequestAccept, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Accept and ignore each report analytics, with 1 or -1, and close the dialog.
                    mModel.getFriendManager().pushAcceptFriendInvite(request.inviteId, null);
                    DwApplication.AppAnalyticsSingleton.logButtonPressAnalytics(mAnalyticsTitle, getString(R.string.analytics_action_dashboard_friend_request), 1);
                    dialog.dismiss();
                }
            });
            promptBuilder.setNegativeButton(R.string.dashFriendRequestIgnore, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    mModel.getFriendManager().pushIgnoreFriendInvite(request.inviteId, null);
                    DwApplication.AppAnalyticsSingleton.logButtonPressAnalytics(mAnalyticsTitle, getString(R.string.analytics_action_dashboard_friend_request), -1);
                    dialog.dismiss();
                }
            });

            promptBuilder.show();
        }


        @Subscribe
        public void onSuspendEndDate(StandbyEndDate suspendEndDate) {
            TextView dashSuspendTextView = (TextView) mFragmentView.findViewById(R.id.dashSuspendTextView);
            if (suspendEndDate.endDate!=null) {
                LocalDate now = new LocalDate();
                DateFormat dateFormat;
                int daysDiff = Days.daysBetween(new LocalDate(suspendEndDate.endDate), now).getDays();
                if (daysDiff==0) {
                    dateFormat = DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault());
                } else {
                    dateFormat = DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault());
                }
                dashSuspendTextView.setText(String.format(getString(R.string.dashSuspendBanner), dateFormat.format(suspendEndDate.endDate)));
                dashSuspendTextView.setVisibility(View.VISIBLE);
                dashSuspendTextView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mActivity.showFragment("SettingsFragment");
                    }
                });
            } else {
                dashSuspendTextView.setVisibility(View.GONE);
            }
        }

        @Subscribe
        public void onBatteryStateChanged(BatteryState batteryState) {
            CLog.v(TAG, "onBatteryStateChanged " + batteryState);
            mBatteryWarningTextView.refresh();
        }




        @Subscribe
        public void onCompetitionModeChange(CompetitionMode competitionMode) {




        }

        @Subscribe
        public void onVehiclesResponse(Vehicles vehiclesResponse) {
            CLog.v(TAG, "onVehiclesResponse " + vehiclesResponse);
            // Failed responses change nothing.
            if (vehiclesResponse.isSuccess) {
                // A null or empty list becomes an empty list, so checkTagLinkingWarning treats it
                // as zero vehicles instead of returning early on null.
                List<Vehicle> vehicles = vehiclesResponse.vehicles!=null && vehiclesResponse.vehicles.size()!=0 ? vehiclesResponse.vehicles : new ArrayList<Vehicle>();
                if (mModel.getConfiguration().getActiveDriveDetector() == DriveDetectorType.TAG &&
                        !mActivity.getSharedPreferences().contains("ENABLE_TAG_SKIPPED")) {
                    checkTagLinkingWarning(vehicles);
                }
            }
        }
    }

}
