/*
 * Base activity for a navigation-drawer app. In onCreate it builds the toolbar, the drawer and a
 * Model, and it then forwards each lifecycle call to that Model. Every screen change goes through
 * showFragment, which replaces the single container view and manages the back stack by tag.
 * Subclasses supply the drawer items, the menu, the configurations, the notification helper and
 * getNewFragment, which turns a tag into a new Fragment. The launch intent decides between a timed
 * splash screen and the first screen, and the first screen depends on whether the Model is
 * authenticated. A location-services client connects on start and resume and disconnects on stop;
 * failures go to a resolution request or an error dialog, whose dismissal comes back over the
 * event bus.
 */
package com.talvario.drivewell.ui.abstractdrawerapp;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.SSLCertificateSocketFactory;
import android.net.SSLSessionCache;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.FileProvider;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talvario.drivewell.api.ServiceConfiguration;
import com.talvario.drivewell.model.AppModel;
import com.talvario.drivewell.model.Model;
import com.talvario.drivewell.model.bus.BusProvider;
import com.talvario.drivewell.model.push.NotificationHelper;
import com.talvario.drivewell.model.types.ModelConfiguration;
import com.talvario.drivewell.service.CLog;
import com.talvario.drivewell.ui.abstractdrawerapp.drawer.NavigationDrawerItem;
import com.talvario.drivewell.ui.abstractdrawerapp.types.KeyPress;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.squareup.otto.Subscribe;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

import za.co.veltavo.insure.drivingapp.R;

/**
 * Abstract so that each concrete app supplies its own content. The activity is also the listener
 * for drawer selections and for the success and failure callbacks of mGpClient.
 */
public abstract class AbstractDrawerActivity extends AppCompatActivity
        implements
            NavigationDrawerFragment.NavigationDrawerCallbacks,
            GoogleApiClient.ConnectionCallbacks,
            GoogleApiClient.OnConnectionFailedListener {

    private static final String TAG = "AbstractDrawerActivity";

    public static final String BACK_BUTTON_PRESSED = "com.talvario.drivewell.BACK_BUTTON_PRESSED";
    /**
     * Tag of the home screen. isTopLevelFragment and selectDashboard compare against the same
     * literal, so changing only this constant would make the dashboard become a back-stack entry.
     */
    public static final String DASHBOARD_TAG = "DashboardFragment";

    /**
     * Last fragment handed to a committed replace in showFragment. Back-stack pops do not update
     * it, and onDestroy clears it.
     */
    protected Fragment mCurrentFragment;
    /**
     * Fragment managing the behaviors, interactions and presentation of the navigation drawer.
     */
    NavigationDrawerFragment mNavigationDrawerFragment;

    /**
     * Used to store the last screen title. For use in {@link #restoreActionBar()}.
     */
    private CharSequence mFragmentTitle;
    /**
     * Starts as the activity title in onCreate and changes only through setAppTitle.
     */
    private CharSequence mAppTitle;

    /**
     * Created for each activity in onCreate and driven through every lifecycle callback. It is
     * null after onDestroy, so getModel returns null from then on.
     */
    Model mModel;
    NotificationHelper mNotificationHelper;
    TextView mToolbarTitle;
    Toolbar mToolbar;
    /**
     * Copied from sAppId in onCreate and used only to tell activity instances apart in log lines.
     */
    int mAppId = 0;
    Handler mHandler;
    /**
     * Tag of a screen to open on top of the dashboard once the user is authenticated. It is set
     * from an intent extra and cleared after showFirstFragment uses it.
     */
    String mWarpToFragment = null;
    /**
     * When this is true and a warp tag is set, the warp fragment receives a FBCONNECT argument of
     * true.
     */
    boolean showFBLoginDialog = false;
    /**
     * When false, onBackPressed posts KeyPress.BACK_BUTTON on the bus instead of navigating.
     */
    boolean mIsBackButtonEnabled = true;
    /**
     * Keeps bus register and unregister paired between onStart and onStop, so the activity is
     * never registered twice.
     */
    boolean mIsBusRegistered = false;
    /**
     * True between onResume and onPause. While it is false, showFragment and showFirstFragment do
     * nothing.
     */
    boolean mIsForeground = false;
    /**
     * Set in showFirstFragment, so later resumes of a launched activity skip the splash.
     */
    boolean mIsSplashShown = false;
    /**
     * True only when the most recently handled intent had ACTION_MAIN; it selects the splash path
     * in onResume.
     */
    boolean mIsLaunched = false;

    /**
     * Shared by all instances and incremented once per onCreate, so successive activities log ids
     * 0, 1, 2 and so on.
     */
    static int sAppId = 0;

    private static final String GP_DIALOG_ERROR = "dialog_error";
    /**
     * The same request code goes to startResolutionForResult and to the error dialog.
     */
    private static final int GP_REQUEST_RESOLVE_ERROR = 1001;

    GoogleApiClient mGpClient;
    /**
     * Stops resolutions or error dialogs from stacking up. In this class it is cleared only by
     * onDialogDismissed.
     */
    boolean mGpResolvingError = false;
    ErrorDialogFragment mGpsDialogFragment;
    /**
     * Changed only by the three connection callbacks; it starts as CONNECTING.
     */
    GooglePlayServicesState mGooglePlayServicesState = GooglePlayServicesState.CONNECTING;

    enum GooglePlayServicesState {
        CONNECTING,
        CONNECTED,
        SUSPENDED,
        FAILED,
    }

    /**
     * Order matters here. The drawer fragment gets its menu id and items before setUp binds it to
     * the drawer layout. The Model must exist before onResume queries it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each instance takes the current counter value and then advances it for the next one.
        mAppId = sAppId;
        sAppId++;
        setContentView(R.layout.activity_main);

        mToolbar = (Toolbar)
                findViewById(R.id.toolbar);

        mToolbarTitle = (TextView) mToolbar.findViewById(R.id.toolbar_title);
        setSupportActionBar(mToolbar);

        mHandler = new Handler();
        // Both titles start as the activity's own title; onSectionAttached later replaces only the
        // fragment title.
        mAppTitle = mFragmentTitle = getTitle();

        // The subclass hooks run inside this onCreate, so they must not depend on fields that a
        // subclass sets after calling super.onCreate. The bundle lets the Model restore what
        // onSaveInstanceState stored.
        mModel = new AppModel(getApplicationContext(), getModelConfiguration(), getServiceConfiguration());
        mModel.onCreate(savedInstanceState);

        // The drawer fragment is declared in the layout set just above, so it can be found right
        // away. The cast assumes that id holds a NavigationDrawerFragment.
        mNavigationDrawerFragment = (NavigationDrawerFragment)
                getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);

        mNavigationDrawerFragment.setGlobalMenuResId(getMainMenuResId());
        mNavigationDrawerFragment.setDrawerItems(getDrawerItems());

        mNavigationDrawerFragment.setUp(
                R.id.navigation_drawer,
                (DrawerLayout) findViewById(R.id.drawer_layout));

		// HTTPS connections share an SSL session cache, with a 60 s handshake timeout
        HttpsURLConnection.setDefaultSSLSocketFactory(SSLCertificateSocketFactory.getDefault(60*1000,
                new SSLSessionCache(getApplicationContext())));

        // handleIntent sets mIsLaunched and the warp target here, before the first onResume reads
        // them.
        Intent intent = getIntent();
        if (intent != null) {
            CLog.d(TAG, "onCreate " + mAppId + ": has intent, data="+intent.getDataString() );
            handleIntent(intent);
        } else {
            CLog.d(TAG, "onCreate " + mAppId + ": null intent" );
        }

        mNavigationDrawerFragment.invalidateAdapter();

        // Subclass hook, called with this activity as the context.
        mNotificationHelper = getNotificationHelper(this);

        // Built here but connected in onStart and onResume. This activity receives both the
        // success and the failure callbacks.
        mGpClient = new GoogleApiClient.Builder(this)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
    }

    /**
     * handleIntent first resets mIsLaunched, so unless the new intent is a MAIN intent the next
     * onResume takes the non-splash path.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        CLog.d(TAG,"onNewIntent: intent = " + intent.getDataString());
        CLog.d(TAG,"Intent received from custom URL scheme");
        handleIntent(intent);
    }

    protected void handleIntent(Intent intent) {
        // Reset first, so any intent without ACTION_MAIN leads onResume to the back-stack check
        // rather than to the splash.
        mIsLaunched = false;
        if (intent.getAction() != null && Intent.ACTION_MAIN.equals(intent.getAction())) {
            // launched directly from launcher
            CLog.v(TAG, "handleIntent MAIN action");
            mIsLaunched = true;
        }
		// mWarpToFragment is left unchanged when the intent has no such extra
        if (intent.hasExtra("com.talvario.drivewell.WARP_TO_FRAGMENT_ACTION")) {
            mWarpToFragment = intent.getStringExtra("com.talvario.drivewell.WARP_TO_FRAGMENT_ACTION");
            CLog.v(TAG, "set warpToFragment=" + mWarpToFragment);
        }
        // The flag is replaced only when the extra is present, so a value from an earlier intent
        // survives later intents that lack it.
        if (intent.hasExtra("com.talvario.drivewell.NOTIFICATION_OPEN_FB_DIALOG")) {
            showFBLoginDialog = intent.getBooleanExtra("com.talvario.drivewell.NOTIFICATION_OPEN_FB_DIALOG", false);
        }
    }

    /**
     * The handler is created in onCreate on the main thread, so work posted to it runs on the UI
     * thread.
     */
    public Handler getHandler() {
        return mHandler;
    }

    @Override
    protected void onResume() {
        super.onResume();
        CLog.v(TAG, "onResume " + mAppId);
        mModel.onResume();
        mIsForeground = true;

        CLog.v(TAG, "onResume isLaunched="+mIsLaunched);

        // A launched activity shows the splash once with the drawer locked, and WaitForSplashTask
        // calls showFirstFragment after the delay. Otherwise an empty back stack leads to
        // showFirstFragment again. The back stack is also empty while a top-level screen is
        // showing.
        if (mIsLaunched) {
            if (!mIsSplashShown) {
                CLog.v(TAG, "onResume showing Splash");
                lockDrawer();
                showFragment("SplashFragment");

                // When the Model is not authenticated and the package name matches one specific
                // value, the splash stays for 3000 ms instead of 1000 ms.
                int duration = 1000; // [ms] before the first fragment is shown
                if(!getModel().isAuthenticated() && getPackageName().equals("com.libertymutual.auto.tbyb")) {
                    duration = 3000;
                }

                // If the activity pauses before the delay ends, showFirstFragment sees
                // mIsForeground false and returns. mIsSplashShown then stays false, so the next
                // resume shows the splash again.
                mHandler.postDelayed(new WaitForSplashTask(),duration);
            } else {
                CLog.v(TAG, "onResume not showing Splash");
            }
        } else {
            int backStackCount = getSupportFragmentManager().getBackStackEntryCount();
            CLog.v(TAG, "onResume backStackCount="+backStackCount);
            if (backStackCount==0) {
                showFirstFragment();
            }
        }

        // Connection is skipped on one emulator build product, detected through Build.PRODUCT.
        if (!"Genymotion".equals(Build.PRODUCT)) {
            mGpClient.connect();
        } else {
            CLog.v(TAG, "Genymotion so not trying Google Play Services");
        }
    }

    /**
     * Unauthenticated users get the welcome screen; others get the dashboard and then the warp
     * target, if one is set. The warp target is consumed so it opens only once. The two guards
     * stop a delayed splash callback from committing a transaction after pause or while finishing.
     */
    public void showFirstFragment() {
        CLog.v(TAG, "showFirstFragment");
        if (!mIsForeground) {
            CLog.w(TAG, "showFirstFragment but not foreground");
        } else if (isFinishing()) {
            CLog.w(TAG, "showFirstFragment but isFinishing");
        } else {
            mIsSplashShown = true;
            if (!mModel.isAuthenticated()) {
                CLog.w(TAG, "onResume userID is null");
                showFragment("WelcomeFragment");
            } else {
                showFragment(DASHBOARD_TAG);

                if (mWarpToFragment != null) {
                    CLog.v(TAG, "warping to fragment " + mWarpToFragment);
                    // The flag only adds the FBCONNECT argument; it is not reset here.
                    if (showFBLoginDialog) {
                        Bundle args = new Bundle();
                        args.putBoolean("FBCONNECT", true);
                        showFragment(mWarpToFragment, args);
                    } else {
                        showFragment(mWarpToFragment);
                    }
                    mWarpToFragment = null;
                }
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        CLog.v(TAG, "onPause " + mAppId);

        mModel.onPause();
        // Clearing this makes later showFragment calls do nothing until the next onResume.
        mIsForeground = false;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The Model writes into the same bundle that onCreate later passes back to
        // mModel.onCreate.
        mModel.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        CLog.v(TAG, "onDestroy " + mAppId);

		// release references held by this activity
        mGpClient = null;
        mCurrentFragment = null;

        mModel.onDestroy();
        mModel = null;
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        CLog.v(TAG, "onTrimMemory " + level);
        // Passes the system's memory level on to the Model unchanged.
        mModel.onTrimMemory(level);
    }

    /**
     * This method and the three after it only delegate to the drawer fragment.
     */
    public void lockDrawer() {
        mNavigationDrawerFragment.lockDrawer();
    }

    public void unlockDrawer() {
        mNavigationDrawerFragment.unlockDrawer();
    }

    public void hideActionBar() {
        mNavigationDrawerFragment.hideActionBar();
    }

    public void showActionBar() {
        mNavigationDrawerFragment.showActionBar();
    }

    /**
     * Converts 32 dp to pixels for the current display. At a density of 2.0 the toolbar title gets
     * a 64 px left margin.
     */
    public void showTitleMargin() {
        final int scale = 32; // dp
        int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, scale, getResources().getDisplayMetrics());
        // Assumes the title's parent is a FrameLayout; the cast throws otherwise.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)mToolbarTitle.getLayoutParams();
        params.setMargins(margin, 0,0,0);
        // Setting the params again makes the view request a new layout, so the margin change takes
        // effect.
        mToolbar.findViewById(R.id.toolbar_title).setLayoutParams(params);
    }

    /**
     * Undoes showTitleMargin by zeroing every margin, not only the left one.
     */
    public void hideTitleMargin() {
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)mToolbarTitle.getLayoutParams();
        params.setMargins(0, 0, 0, 0 );
        mToolbar.findViewById(R.id.toolbar_title).setLayoutParams(params);
    }

    /**
     * The three tags listed here clear the back stack and are shown without an entry. Any other
     * tag becomes a back-stack entry named by that tag. A null tag throws here.
     */
    boolean isTopLevelFragment(String tag) {
        return (tag.equals("DashboardFragment") || tag.equals("SplashFragment") ||
                tag.equals("WelcomeFragment"));
    }

    /**
     * Hook for subclasses: returning true means the tag was handled without a fragment. The base
     * version handles nothing.
     */
    public boolean showTargetView(String tag) {
        return false;
    }

    /**
     * Example: the back stack holds "Profile", "Settings" and "Help", and "Settings" is requested.
     * The fragment is found, and the pop with flag 0 removes only the "Help" entry. The existing
     * "Settings" fragment is reused instead of a new one being created.
     */
    public void showFragment(String tag) {
        if (isFinishing()) {
            CLog.w(TAG, "showFragment but isFinishing");
            return;
        }

        // Only tags with the TARGET_VIEW_ prefix are offered to showTargetView here. If it
        // declines, they go on through the normal fragment path.
        if (tag.startsWith("TARGET_VIEW_") && showTargetView(tag)) {
            CLog.v(TAG, "showed target view for tag " + tag);
            return;
        }

        FragmentManager fm = getSupportFragmentManager();
        int backStackCount = fm.getBackStackEntryCount();
        CLog.v(TAG, "showFragment backStackCount=" + backStackCount + " tag=" + tag);
        // for top level fragments, clear the backstack, otherwise look for the fragment in the
        // backstack and pop to it, if it does not exist, load it from scratch
        if (!isTopLevelFragment(tag)) {
            Fragment fragmentFound = fm.findFragmentByTag(tag);
            if (fragmentFound != null) {
                // Pop the backstack to the same fragment, such that ones created after (on top) are discarded
                fm.popBackStack(tag, 0);
                CLog.v(TAG, "Popped backstack to tag=" + tag);
                return;
            }
        } else {
            // clear entire back stack
            fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            CLog.v(TAG, "Popped backstack inclusive");
        }
        // getNewFragment may return null; the overload below then logs the case and shows nothing.
        showFragment(tag, getNewFragment(tag));
    }

    /**
     * Commits a replace of the container. The transaction name is the tag, which popBackStack(tag,
     * 0) and onBackPressed later read back. Requests made outside the foreground are dropped, not
     * queued. This keeps commits between onResume and onPause, since a commit after the state is
     * saved throws.
     */
    public void showFragment(String tag, Fragment f) {
        if (isFinishing()) {
            CLog.w(TAG, "showFragment f but isFinishing");
            return;
        }

        if (!mIsForeground) {
            CLog.v(TAG, "showFragment - app not visible");
        } else if (f == null) {
            CLog.e(TAG, "showFragment cannot show null fragment");
        } else {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            // Only logs; the replace below still targets R.id.container.
            if (findViewById(R.id.container) == null) {
                CLog.e( TAG , "Container is null.");
            }
            transaction.replace(R.id.container, f, tag);
            if (isTopLevelFragment(tag)) {
                CLog.v(TAG, "not adding to backstack");
            } else {
                CLog.v(TAG, "adding to backstack");
                transaction.addToBackStack(tag);
            }
            transaction.commit();
            mCurrentFragment = f;

            CLog.v(TAG, "showFragment " + tag);
        }
    }
    /**
     * true empties the whole back stack, and false removes only the top entry. Both pops are
     * asynchronous and take effect when the fragment manager next runs its pending operations.
     */
    public void popBackStack(boolean inclusive) {
        FragmentManager fm = getSupportFragmentManager();
        if (inclusive) {
            fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        } else {
            fm.popBackStack();
        }
    }


    /**
     * Each concrete app maps a drawer position to its own screen.
     */
    @Override
    public abstract void onNavigationDrawerItemSelected(int position);

    public void onSectionAttached(int titleResId) {
        // A zero id means no title and becomes an empty string, since getString(0) would throw.
        if (titleResId == 0) {
            mFragmentTitle = "";
            CLog.w(TAG, "onSectionAttached titleResId was 0");
        } else {
            mFragmentTitle = getString(titleResId);
        }
        CLog.v(TAG, "onSectionAttached title=" + mFragmentTitle);
        restoreActionBar();
    }

    /**
     * Resets standard navigation and writes the last fragment title into the custom toolbar text
     * view.
     */
    public void restoreActionBar() {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        setActionBarTitle(mFragmentTitle);
        CLog.v(TAG, "restoreActionBar title=" + mFragmentTitle);
    }

    /**
     * Lets a screen take over the back key; see onBackPressed.
     */
    public void setBackButtonEnabled(boolean enabled) {
        mIsBackButtonEnabled = enabled;
    }

    @Override
    public void onBackPressed() {

        /**
         *1. Handle back button in fragments
         *2. Handle back button in drawers
         *3  Show dashboard if backstack isn't empty, else finish()
         */
        if (!mIsBackButtonEnabled) {
            // Bus subscribers receive the key press, so the current screen decides what back means
            // while navigation is disabled.
            CLog.v(TAG, "onBackPressed but disabled");
            BusProvider.getInstance().post(KeyPress.BACK_BUTTON);

        } else if (mNavigationDrawerFragment.isDrawerOpen()) {
            mNavigationDrawerFragment.closeDrawer();
        } else if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            FragmentManager fm = getSupportFragmentManager();
            fm.popBackStack();

            for (int i = 0; i < fm.getBackStackEntryCount(); i++) {
            }

            // Example: the stack holds entries A, B and C. The pop above is still pending, so
            // count is 3 and index 1, B, is selected, which matches the screen left once C is
            // gone. With a single entry, the dashboard is selected instead.
            int count = fm.getBackStackEntryCount();
            if (count > 1) {
                FragmentManager.BackStackEntry heree = fm.getBackStackEntryAt(count - 2);
                String fragmentName = heree.getName();
                // Entry names are the tags given to addToBackStack, so the drawer receives a
                // fragment tag.
                mNavigationDrawerFragment.selectItem(fragmentName);
            } else {
                selectDashboard();
            }
        } else {
            // With nothing to pop and no drawer open, the default behaviour finishes the activity.
            super.onBackPressed();
        }
    }

    public void selectDashboard() {
        mNavigationDrawerFragment.selectItem("DashboardFragment");
    }

    /**
     * Registering on the bus lets onDialogDismissed receive dialog events, but only between
     * onStart and onStop.
     */
    @Override
    protected void onStart() {
        super.onStart();
        CLog.v(TAG, "onStart " + mAppId);
        mModel.onStart();
        mGpClient.connect();
        
        if (!mIsBusRegistered) {
            BusProvider.getInstance().register(this);
            mIsBusRegistered = true;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        CLog.v(TAG, "onStop " + mAppId);
        mModel.onStop();
        if (mIsBusRegistered) {
            BusProvider.getInstance().unregister(this);
            mIsBusRegistered = false;
        }
        // After this no connection callbacks arrive until the next connect.
        mGpClient.disconnect();
    }

    // Next-level utils

    public void toast(String TAG, String s, int duration) {
        // The TAG parameter shadows the class constant, so the log line carries the caller's tag.
        CLog.i(TAG, "toast: " + s);
        Toast.makeText(this, s, duration).show();
    }

    public Model getModel() {
        return mModel;
    }

    public NotificationHelper getNotificationHelper() {
        return mNotificationHelper;
    }

    /**
     * Stores the title without touching the toolbar; restoreActionBar shows it later.
     */
    void setFragmentTitle(CharSequence title) {
        mFragmentTitle = title;

        CLog.v(TAG, "setFragmentTitle title=" + mFragmentTitle);
    }

    /**
     * Looks up the toolbar title by id on every call instead of using mToolbarTitle. It throws if
     * the layout lacks either view.
     */
    public void setActionBarTitle(CharSequence title) {
        CLog.v(TAG, "setActionBarTitle title=" + mFragmentTitle);

            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            TextView textView = (TextView) toolbar.findViewById(R.id.toolbar_title);
            textView.setText(title);
    }

    // calls showFragment, but allows extra configuration of fragment (through passing in a bundle)
    public void showFragment(final String tag, Bundle bundle) {
        if (isFinishing()) {
            CLog.w(TAG, "showFragment but isFinishing");
            return;
        }

        // Every tag is offered to showTargetView here, not only those with the TARGET_VIEW_
        // prefix.
        if (showTargetView(tag)) {
            CLog.v(TAG, "showed target view for tag " + tag);
            return;
        }

        FragmentManager fm = getSupportFragmentManager();
        int backStackCount = fm.getBackStackEntryCount();
        CLog.v(TAG, "showFragment backStackCount=" + backStackCount + " tag=" + tag);
        // for top level fragments, clear the backstack, otherwise look for the fragment in the
        // backstack and pop to it, if it does not exist, load it from scratch
        if (!isTopLevelFragment(tag)) {
            Fragment fragmentFound = fm.findFragmentByTag(tag);
            // When the tag is already on the back stack, the bundle is dropped and the existing
            // fragment keeps its old arguments.
            if (fragmentFound != null) {
                // Pop the backstack to the same fragment, such that ones created after (on top) are discarded
                fm.popBackStack(tag, 0);
                CLog.v(TAG, "Popped backstack to tag=" + tag);
                return;
            }
        } else {
            // clear entire back stack
            fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            CLog.v(TAG, "Popped backstack inclusive");
        }

        Fragment fragment = getNewFragment(tag);
        // setArguments must run before the fragment is added, so it comes before the transaction.
        if (bundle != null) {
            CLog.v(TAG,"Adding bundle to " + tag);
            fragment.setArguments(bundle);
        }
        showFragment(tag, fragment);
    }

    /**
     * The short overloads resolve ids with getText, which keeps styled text. Where no backButton
     * is given, they pass false on to the CharSequence version.
     */
    public void showDialog(CharSequence title, int textResId, boolean isTransparent) {
        showDialog(title, getText(textResId), isTransparent, false);
    }

    public void showDialog(int titleResId, int textResId, boolean isTransparent) {
        showDialog(getText(titleResId), textResId, isTransparent, false);
    }

    public void showDialog(CharSequence title, int textResId, boolean isTransparent, boolean backButton) {
        showDialog(title, getText(textResId), isTransparent, backButton);
    }

    public void showDialog(int titleResId, int textResId, boolean isTransparent, boolean backButton) {
        showDialog(getText(titleResId), textResId, isTransparent, backButton);
    }

    /**
     * isTransparent only controls whether a touch outside closes the dialog. With backButton true,
     * OK also runs onBackPressed and applies the same rules as the back key.
     */
    public void showDialog(CharSequence title, CharSequence message, boolean isTransparent, final boolean backButton) {

        AlertDialog.Builder b = new AlertDialog.Builder(this);
        b.setTitle(title).setMessage(message)
                .setPositiveButton(com.talvario.drivewell.model.R.string.OK, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if(backButton)
                        onBackPressed();
                    }
                });
        AlertDialog dialog = b.create();
        dialog.setCanceledOnTouchOutside(isTransparent);
        dialog.show();
    }

    /**
     * Posted with a delay from onResume. It is an inner class so that it can call
     * showFirstFragment on this activity.
     */
    class WaitForSplashTask implements Runnable {
        @Override
        public void run() {
            showFirstFragment();
        }
    }

    /**
     * Reads getDrawerItems again, for when the subclass list has changed since onCreate.
     */
    public void setupDrawer() {
        mNavigationDrawerFragment.setDrawerItems(getDrawerItems());
        mNavigationDrawerFragment.invalidateAdapter();
    }

    public boolean isForeground() {
        return mIsForeground;
    }

    public DrawerLayout getDrawerLayout() {
        return mNavigationDrawerFragment.getDrawerLayout();
    }

    @Override
    public void onConnected(Bundle bundle) {
        CLog.d(TAG, "PHONE_ONLY onConnected");
        if (mGpsDialogFragment != null) {
            mGpsDialogFragment.dismiss();
        }
        mGooglePlayServicesState = GooglePlayServicesState.CONNECTED;
    }

    @Override
    public void onConnectionSuspended(int cause) {
        CLog.d(TAG, "PHONE_ONLY onConnectionSuspended");
        mGooglePlayServicesState = GooglePlayServicesState.SUSPENDED;
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        CLog.i(TAG, "PHONE_ONLY onConnectionFailed result=" + result.toString());

        mGooglePlayServicesState = GooglePlayServicesState.FAILED;

        if (!mGpResolvingError) {
            if (result.hasResolution()) {
                try {
                    mGpResolvingError = true;
                    result.startResolutionForResult(this, GP_REQUEST_RESOLVE_ERROR);
                } catch (IntentSender.SendIntentException e) {
                    // There was an error with the resolution intent. Try again.
                    mGpClient.connect();
                }
            } else {
                showErrorDialog(result.getErrorCode());
                mGpResolvingError = true;
            }
        }
    }

    /**
     * The fragment is kept in mGpsDialogFragment so that onConnected can dismiss it. The error
     * code travels in the arguments, which survive recreation of the fragment.
     */
    private void showErrorDialog(int errorCode) {
        // Create an instance of the dialog fragment and show it
        mGpsDialogFragment = new ErrorDialogFragment();

        // Pass the error that should be displayed
        Bundle args = new Bundle();
        args.putInt(GP_DIALOG_ERROR, errorCode);
        mGpsDialogFragment.setArguments(args);
        mGpsDialogFragment.show(getSupportFragmentManager(), "errordialog");
    }

    /**
     * Otto delivers the event by its parameter type, and ErrorDialogFragment posts itself on
     * dismiss. Delivery happens only while this activity is registered.
     */
    @Subscribe
    public void onDialogDismissed(ErrorDialogFragment dialog) {
        mGpResolvingError = false;
    }

    /* A fragment to display an error dialog */
    public static class ErrorDialogFragment extends DialogFragment {
        /**
         * Static, so the framework can recreate it without an activity instance. The dialog itself
         * comes from GoogleApiAvailability for the stored error code.
         */
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Get the error code and retrieve the appropriate dialog
            int errorCode = this.getArguments().getInt(GP_DIALOG_ERROR);
            return GoogleApiAvailability.getInstance().getErrorDialog(
                    getActivity(), errorCode, GP_REQUEST_RESOLVE_ERROR);
        }

        /**
         * Posts itself as the event object, so the activity's subscriber matches on its type.
         */
        @Override
        public void onDismiss(DialogInterface dialog) {
            // tell the activity through the bus that the dialog is gone
            BusProvider.getInstance().post(this);
        }
    }

    /**
     * Replaces the Calligraphy default only when the asset exists; a missing file leaves the
     * earlier default in place.
     */
    public void setAppFont(String fontPath) {
        if(hasAsset(fontPath)) {
            CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                    .setDefaultFontPath(fontPath)
                    .build());
        } else {
            CLog.w(TAG, "'" + fontPath + "' not found in assets folder, using default font");
        }
    }

    /**
     * Example: "fonts/app.ttf" splits at the last slash into the directory "fonts" and the name
     * "app.ttf", and that directory's listing is searched for the name. A name without a slash is
     * looked for at the top level of the assets.
     */
    public boolean hasAsset(String fileName) {
        boolean hasAsset = false;
        try {
            String dirPath = "";
            if (fileName.contains("/")) {
                int index = fileName.lastIndexOf("/");
                dirPath = fileName.substring(0, index);
                fileName = fileName.substring(index + 1);
            }
            hasAsset = Arrays.asList(getResources().getAssets().list(dirPath)).contains(fileName);
        } catch(IOException e) {
            // A directory that cannot be listed counts as not present.
            CLog.e(TAG, "Could not open assets folder");
        }
        return hasAsset;
    }

    /**
     * Wrapping the base context lets Calligraphy apply the configured font to views inflated in
     * this activity.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    /**
     * A focused view supplies the window token; with nothing focused the method does nothing.
     */
    public void hideSoftKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (getCurrentFocus() != null) {
            imm.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), 0);
        }
    }

    public void setAppTitle(CharSequence title) {
        mAppTitle = title;
    }

    public CharSequence getAppTitle() {
        return mAppTitle;
    }

    public CharSequence getFragmentTitle() {
        return mFragmentTitle;
    }

    public void share(String chooserTitle, String link, String text) {
        // Captures the whole window before sharing.
        share(chooserTitle, link, text, takeActivityScreenshot());
    }

    public void share(String chooserTitle, String link, String text, View view) {
        // A null view falls back to capturing the whole window.
        share(chooserTitle, link, text, view == null ? takeActivityScreenshot() : takeViewScreenshot(view));
    }

    public void shareWithNoScreenshot(String chooserTitle, String link, String text) {
        Intent intent = new Intent();
        intent.setType("text/plain");
        intent.setAction(Intent.ACTION_SEND);
        // Text and link are joined with a newline into one plain-text extra.
        intent.putExtra(Intent.EXTRA_TEXT, text + "\n" + link);
        startActivity(Intent.createChooser(intent, chooserTitle));
    }

    public void share(String chooserTitle, String link, String text, Bitmap bitmap) {
        // A null bitmap from a failed capture makes compress throw inside saveScreenshot, whose
        // catch returns null, so that case also ends in the text-only path.
        Uri uri = saveScreenshot(bitmap);
        if (uri == null) {
            shareWithNoScreenshot(chooserTitle, link, text);
            return;
        }
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        // Lets the receiving app read the content URI. The MIME type comes from the provider that
        // issued the URI.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.putExtra(Intent.EXTRA_TEXT, text + "\n" + link);
        intent.setType(getContentResolver().getType(uri));
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        startActivity(Intent.createChooser(intent, chooserTitle));
    }

    // writes the bitmap as a PNG into the cache and returns a content URI for it, or null on failure
    public Uri saveScreenshot(Bitmap bitmap) {
        FileOutputStream stream = null;
        File file;
        try {
            // Files go under a cache subdirectory. The FileProvider authority must be the package
            // name plus ".fileprovider", and its paths must cover this directory.
            File imagesDir = new File(getCacheDir(), "images");
            imagesDir.mkdirs();
            Calendar now = Calendar.getInstance();
            // The name joins year, day of month, 12-hour hour, minute and second with no
            // separators or padding; for example, hour 3, minute 7 and second 9 give "379".
            file = new File(imagesDir,
                    "screenshot_" + now.get(Calendar.YEAR) + now.get(Calendar.DAY_OF_MONTH) + now.get(Calendar.HOUR)
                    + now.get(Calendar.MINUTE) + now.get(Calendar.SECOND) + ".png");
            stream = new FileOutputStream(file);
            // The quality value has no effect for PNG, which is lossless.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        } catch (Exception e) {
            CLog.e(TAG, e.toString());
            return null;
        } finally {
            CLog.v(TAG, "Screenshot saved");
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    CLog.e(TAG, e.toString());
                }
            }
        }
        // Reached only after the write succeeded. share grants read access to this URI.
        return FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", file);
    }

    /**
     * Returns null if the content view is missing, by catching the resulting NullPointerException.
     */
    public Bitmap takeActivityScreenshot() {
        View rootView;
        try {
            // getRootView climbs from the content view to the top of the window's view tree, so
            // the capture covers more than the content area.
            rootView = findViewById(android.R.id.content).getRootView();
        } catch (NullPointerException e) {
            CLog.e(TAG, "Failed to capture screenshot: " + e.toString());
            return null;
        }
        return takeViewScreenshot(rootView);
    }

    public Bitmap takeViewScreenshot(View view) {
        CLog.v(TAG, "Taking Screenshot");
        // The bitmap matches the view's current size, at 4 bytes per pixel; 1080 by 1920 pixels
        // needs 8,294,400 bytes. A view that has not been laid out has a width or height of 0, and
        // createBitmap throws for that.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * Override this and return a list of drawer items to be displayed in the App. You may specify
     * sections and subsections within the list.
     *
     * @return The list of {@link NavigationDrawerItem}s to be displayed in the app.
     */
    public abstract List<NavigationDrawerItem> getDrawerItems();

    /**
     * Override this and return the configuration for the Model of this App.
     *
     * @return The {@link ModelConfiguration} for the App's Model.
     */
    protected abstract ModelConfiguration getModelConfiguration();

    /**
     * Override this and return the service configuration for this App.
     *
     * @return The {@link ServiceConfiguration} for the App.
     */
    protected abstract ServiceConfiguration getServiceConfiguration();

    /**
     * Override this and return a menu resource ID for inflation that contains entries to be
     * displayed for the Main or Global menu for an App.
     *
     * @return The Menu resource ID to be inflated and displayed in this App.
     */
    public abstract int getMainMenuResId();

    /**
     * Override this and return a new {@link Fragment} to be shown within this app for the
     * specified tag.
     *
     * @param tag The unique tag associated with a nav-drawer item whose ID is the same as the tag.
     * @return The {@link Fragment} to be shown within the app.
     * @see NavigationDrawerFragment
     */
    public abstract Fragment getNewFragment(String tag);

    /**
     * Called once in onCreate with this activity. Its result is what the no-argument
     * getNotificationHelper returns.
     */
    protected abstract NotificationHelper getNotificationHelper(Context context);
}
