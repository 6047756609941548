/*
 * Base class for the app's screens. It inflates a layout chosen by the subclass, and once the host
 * DwApp activity exists it wires up the model, the configuration and the marketing manager, and
 * may ask for fine location permission. onResume and onPause bracket each visible period. onResume
 * picks the action bar title, the current fragment and the up arrow, starts screen analytics and
 * registers on the event bus; onPause logs the time on screen and unregisters. The remaining
 * methods are helpers subclasses call after those lifecycle steps: text views, toasts,
 * preferences, network checks, marketing strings and menu defaults.
 */
package com.talvario.drivewell.app;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.appsee.Appsee;
import com.talvario.drivewell.R;
import com.talvario.drivewell.api.Configuration;
import com.talvario.drivewell.model.Model;
import com.talvario.drivewell.model.bus.BusProvider;
import com.talvario.drivewell.model.types.MarketingMaterial;
import com.talvario.drivewell.model.types.Profile;
import com.talvario.drivewell.service.CLog;
import com.google.android.gms.analytics.GoogleAnalytics;

import java.util.HashMap;
import java.util.Map;

public abstract class DwFragment extends Fragment {
    String TAG = "DwFragment";
    public static final String PREF_FAST_ANALYTIC_REPORTING = "PREF_FAST_ANALYTIC_REPORTING";
    protected DwApp mActivity;
    protected Model mModel;
    protected Configuration mConfig;

    protected View mFragmentView;
    /**
     * Subclasses must set this before onCreateView runs, because it is inflated as-is there.
     */
    protected int mLayoutResId;
    protected boolean mShowMenuManualRecord = false;
    protected boolean mShowMenuEditTrips = false;
    /**
     * Zero means the fragment has no title of its own: onResume treats it like the tab titles, and
     * setFragmentTitle skips it.
     */
    protected int mTitleResId = 0;
    protected CharSequence mTitle = "";
    /**
     * Tracks bus registration so register and unregister each run only once per resume and pause
     * pair.
     */
    boolean mIsBusRegistered = false;
    public String mAnalyticsTitle;
    String mCoachMarkTag = null;
    /**
     * Keyed by drawable resource id; holds the padded bitmaps built by getCenteredIcon for this
     * fragment instance.
     */
    Map<Integer, Bitmap> mIconCache = new HashMap<>();
    protected MarketingMaterialsManager mMarketing;
    /**
     * Set in onResume and read in onPause to report, in milliseconds, how long the screen was
     * shown.
     */
    protected long mCurrentTime;


    /**
     * Called to have the fragment instantiate its user interface view.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        CLog.v(TAG, "onCreateView");
        mFragmentView = inflater.inflate(mLayoutResId, container, false);

        return mFragmentView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The host must be a DwApp, or this cast throws. The helpers that use mActivity, mModel or
        // mMarketing only work after this method has run.
        mActivity = (DwApp) getActivity();

        mModel = mActivity.getModel();
        mConfig = mModel.getConfiguration();
        DwApplication app =  (DwApplication) mActivity.getApplication();

        Intent intent = mActivity.getIntent();
        String action = intent.getStringExtra("com.talvario.extra.REQUEST_GPS_PERMISSION");

        // The extra's value must equal its own key name, ignoring case, to trigger the request.
        // Removing it from the activity's intent first means a later fragment, or this one
        // re-created, reads null and does not ask again.
        if ("com.talvario.extra.REQUEST_GPS_PERMISSION".equalsIgnoreCase(action)) {
            intent.removeExtra("com.talvario.extra.REQUEST_GPS_PERMISSION");

            String[] perms = new String[]{ Manifest.permission.ACCESS_FINE_LOCATION};
            // Must match the request code checked in onRequestPermissionsResult.
            int requestCode = 200;
            requestPermissions(perms, requestCode);
        }
        // When this stored flag is on, Google Analytics dispatches queued hits every second
        // instead of at its default period.
        if (mActivity.getSharedPreferences().getBoolean(PREF_FAST_ANALYTIC_REPORTING, false)) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(mActivity);
            analytics.setLocalDispatchPeriod(1);
        }

        mMarketing = MarketingMaterialsManager.get(mActivity);
    }

    @Override
    public void onResume() {
        super.onResume();
        // For these ids (zero, the app names and the menu titles), the fragment tagged
        // "TabFragment" becomes current if it exists, and the up arrow is hidden. Any other title
        // id is shown in the action bar, this fragment becomes current, and the up arrow is
        // enabled.
        if (mTitleResId == 0 || mTitleResId == R.string.app_name || mTitleResId == R.string.app_name_beta ||
                mTitleResId == R.string.menu_dashboard || mTitleResId == R.string.menu_trip_list || mTitleResId == R.string.menu_rewards ||
                mTitleResId == R.string.menu_profile || mTitleResId == R.string.menu_more || mTitleResId == R.string.menu_leaderboard
                || mTitleResId == R.string.menu_welcome) {
            DwFragment tabFragment = (DwFragment) getFragmentManager().findFragmentByTag("TabFragment");
            if (tabFragment != null) {
                mActivity.setCurrentFragment(tabFragment);
            }
            mActivity.setDisplayHomeAsUpEnabled(false);
        } else {
            setFragmentTitle(mTitleResId);
            mActivity.setCurrentFragment(this);
            mActivity.setDisplayHomeAsUpEnabled(true);
        }

        // Start of the visible period, measured in onPause.
        mCurrentTime = System.currentTimeMillis();
        if (mActivity.isAppseeEnabled()) {
            Appsee.startScreen(mAnalyticsTitle);
        }
        DwApplication.AppAnalyticsSingleton.logScreenAppearance(mAnalyticsTitle);
        // Registered only while resumed, so bus events reach the fragment only between onResume
        // and onPause.
        if (!mIsBusRegistered) {
            BusProvider.getInstance().register(this);
            mIsBusRegistered = true;
            CLog.d(TAG, "DwFragment bus registered");
        }

    }

    public void resetTitle(){
        setFragmentTitle(mTitleResId);
    }




    @Override
    public void onPause() {
        super.onPause();
        // Example: resumed at 10,000 ms and paused at 13,500 ms reports 3,500 ms for the screen.
        long elapsed = System.currentTimeMillis() - mCurrentTime;
        DwApplication.AppAnalyticsSingleton.logScreenDisappeared(mAnalyticsTitle, elapsed);

        if (mIsBusRegistered) {
            BusProvider.getInstance().unregister(this);
            mIsBusRegistered = false;
        }
    }

    public Model getModel() {
        return mModel;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only one permission was requested, so the first grant result decides. An empty result
        // array, which a cancelled request gives, sends nothing. A grant is announced as a local
        // broadcast so that in-process receivers can react.
        if (requestCode == 200 &&
                grantResults.length > 0  && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

            CLog.v(TAG, "onRequestPermissionsResult broadcast ACTION_GPS_PERMISSION_GRANTED");
            Intent intent = new Intent("com.talvario.action.ACTION_GPS_PERMISSION_GRANTED");
            LocalBroadcastManager manager = LocalBroadcastManager.getInstance(mActivity);
            manager.sendBroadcast(intent);
        }
    }


    protected void setFragmentTitle(int resId) {
        // A zero id is skipped, so the current action bar title stays.
        if (resId != 0) {
            mActivity.setActionBarTitle(getString(resId));
        }
    }

    protected void setFragmentTitle(String title) {
        mActivity.setActionBarTitle(title);
    }

    protected void setTextView(int resId, int valueResId) {
        setTextView(resId, getString(valueResId));
    }


    protected void setTextView(int resId, String value) {
        // Each missing piece (null text, no inflated view, no view with that id) is logged, and
        // the call then does nothing instead of throwing.
        if (value == null) {
            CLog.d(TAG, "value is null");
            return;
        }

        if (mFragmentView == null) {
            CLog.w(TAG, "fragmentView is null");
            return;
        }

        TextView view = (TextView) mFragmentView.findViewById(resId);
        if (view == null) {
            CLog.d(TAG, "View is null");
            return;
        }
        view.setText(value);
    }

    public boolean getSwitchValue(int resId) {
        // Needs onCreateView to have run first. An id with no matching view reads as unchecked.
        Switch view = (Switch) mFragmentView.findViewById(resId);
        if (view == null) {
            return false;
        } else {
            return view.isChecked();
        }

    }

    protected void toast(String tag, int resId, int duration) {
        toast(tag, getString(resId), duration);
    }

    protected void toast(String tag, String message, int duration) {
        CLog.i(tag, "toast: " + message);
        // isAdded guards against getActivity being null once the fragment is detached; the message
        // is logged either way.
        if (isAdded()) {
            Toast.makeText(getActivity(), message, duration).show();
        } else {
            CLog.w(TAG, "toast: no activity");
        }
    }

    public void hideSoftKeyboard() {
        mActivity.hideSoftKeyboard();
    }


    // draws the icon into the top half of a bitmap twice its height, cached per resource
    public Bitmap getCenteredIcon(int imgRes) {
        // Example: a 24x24 icon yields a 24x48 bitmap whose lower 24 rows stay transparent. Later
        // calls with the same id return that same bitmap.
        if (mIconCache.containsKey(imgRes) == false) {
            Bitmap b = BitmapFactory.decodeResource(getResources(), imgRes);
            int w = b.getWidth();
            int h = b.getHeight();
            int largerDim = h * 2;
            Bitmap bout = Bitmap.createBitmap(w, largerDim,
                    Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bout);
            canvas.drawBitmap(b, 0, 0, null);
            mIconCache.put(imgRes, bout);
        }
        return mIconCache.get(imgRes);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call, onCreateOptionsMenu below would not be invoked for the fragment.
        setHasOptionsMenu(true);        
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // No item ids are handled here, so every selection goes to the superclass.
        switch (item.getItemId()) {
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }
    protected void onSyncClick() {
        userRequestedSync();
    }

    protected void userRequestedSync() {
        // stub
        CLog.v(TAG, "userRequestedSync not implemented");
    }

    protected void onHelpClick() {
        // Only logs in this class; no coach mark is shown.
        if (mCoachMarkTag != null) {
            CLog.w(TAG, "Shoud show coach mark tag");
        } else {
            CLog.w(TAG, "Help shown with null coach mark tag");
        }
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        CLog.v(TAG, "onCreateOptionsMenu");
        super.onCreateOptionsMenu(menu, inflater);
        // Clears whatever the activity or earlier fragments added, so each subclass builds its
        // menu from empty after calling super.
        menu.clear();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onDestroyOptionsMenu() {
        super.onDestroyOptionsMenu();
    }

    public boolean onBackPressed() {
        return false;
    }
    
    public void putSharedPreference(String key, boolean value, String tag)
    {
        SharedPreferences prefs = mActivity.getSharedPreferences();
        SharedPreferences.Editor prefsEdit = prefs.edit();
        prefsEdit.putBoolean(key, value);
        // apply writes to disk asynchronously, while the new value is visible in memory at once.
        // The tag only labels the log line.
        prefsEdit.apply();
       
        CLog.v(tag, "put k=" + key + " v=" + value);
    }

    protected boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) mActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network this is null, which counts as unavailable.
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null &&
                activeNetwork.isConnected();
    }

    protected String getMarketingString(String key, int id) {
        // A resolved marketing entry overrides the bundled string resource. mMarketing is set in
        // onActivityCreated, so call this only after that.
        MarketingMaterial mm = mMarketing.resolve(key);
        if (mm != null) {
            return mm.text;
        }
        return getString(id);
    }

    protected Bundle getProfileBundle(Profile profile, String nextWizardPageName) {
        // Readers of this bundle must use the same "profile" and "nextPageName" keys.
        Bundle args = new Bundle();
        args.putParcelable("profile", profile);
        args.putString("nextPageName", nextWizardPageName);
        return args;
    }
}
